/*
 * Condensed copy of a chat message being replied to. The constructor takes ids, the sender's phone
 * number, type, text, file details and coordinates from a Message, skipping parts that are absent.
 * getText turns the copy into a one-line preview, either by decrypting the text lazily and caching
 * it, or by falling back to localized labels chosen by type and mime type. When parceled,
 * contactModel and the cached plaintext are left out.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

public class ReplyMessage implements Parcelable {

	public String _id;
	public String userId;
	public String phoneNumber;
	public int type;
	public String message;
	public String thumbId;
	public String mimeType;
	public double lat;
	public double lng;
	public float duration;
	/**
	 * Transient and not written to the Parcel, so it is null on an instance rebuilt from one.
	 */
	public transient ContactModel contactModel;
	/**
	 * Filled on the first getDecryptedMessage call. It is not parceled, so a rebuilt instance
	 * decrypts again.
	 */
	private transient String decryptedMessage = null;

	public ReplyMessage() {
	}

	/**
	 * Every nested part is null-checked before it is read. If the file or location is missing,
	 * mimeType and thumbId stay null and lat, lng and duration stay at 0.
	 */
	public ReplyMessage(Message message) {
		_id = message._id;
		userId = message.userID;
		if(message.user != null)
			phoneNumber = message.user.phoneNumber;
		type = message.type;
		this.message = message.message;
		if(message.file != null) {
			if(message.file.file != null) {
				mimeType = message.file.file.mimeType;
				duration = message.file.file.duration;
			}
			if(message.file.thumb != null)
				thumbId = message.file.thumb.id;
		}
		if(message.location != null) {
			lat = message.location.lat;
			lng = message.location.lng;
		}
		contactModel = message.contactModel;
	}

	/**
	 * The first call decrypts through the Cryptor singleton and caches the result. Later calls
	 * return the cache even if message has changed since. If decryption yields null, nothing is
	 * cached and the next call decrypts again.
	 */
	public String getDecryptedMessage() {
		if (decryptedMessage != null)
			return decryptedMessage;

		decryptedMessage = Cryptor.getInstance().decryptString(message);

		return decryptedMessage;
	}

	/**
	 * Non-empty text always wins over type. For type 2 the mime type is tested as image, then
	 * video, then audio, with a document label as the fallback. Video and audio insert
	 * Utils.formatMediaDuration(duration) into their format string. Type 3 gives the location
	 * label, and any other type gives an empty string.
	 */
	public String getText() {
		if(!TextUtils.isEmpty(message))
			return getDecryptedMessage();
		else if(type == 2) {
			if(Utils.isMimeTypeImage(mimeType)) {
				return KamappApplication.getAppContext().getString(R.string.photo);
			} else if(Utils.isMimeTypeVideo(mimeType)) {
				return String.format(KamappApplication.getAppContext().getString(R.string.video_with_time),
						Utils.formatMediaDuration(duration));
			} else if(Utils.isMimeTypeAudio(mimeType)) {
				return String.format(KamappApplication.getAppContext().getString(R.string.voice_with_time),
						Utils.formatMediaDuration(duration));
			} else {
				return KamappApplication.getAppContext().getString(R.string.last_message_document);
			}
		} else if(type == 3) {
			return KamappApplication.getAppContext().getString(R.string.location);
		} else {
			return "";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor. The transient contactModel and
		// decryptedMessage are not written.
		dest.writeString(this._id);
		dest.writeString(this.userId);
		dest.writeString(this.phoneNumber);
		dest.writeInt(this.type);
		dest.writeString(this.message);
		dest.writeString(this.thumbId);
		dest.writeString(this.mimeType);
		dest.writeDouble(this.lat);
		dest.writeDouble(this.lng);
		dest.writeFloat(this.duration);
	}

	protected ReplyMessage(Parcel in) {
		this._id = in.readString();
		this.userId = in.readString();
		this.phoneNumber = in.readString();
		this.type = in.readInt();
		this.message = in.readString();
		this.thumbId = in.readString();
		this.mimeType = in.readString();
		this.lat = in.readDouble();
		this.lng = in.readDouble();
		this.duration = in.readFloat();
	}

	public static final Parcelable.Creator<ReplyMessage> CREATOR = new Parcelable.Creator<ReplyMessage>() {
		@Override
		public ReplyMessage createFromParcel(Parcel source) {
			return new ReplyMessage(source);
		}

		@Override
		public ReplyMessage[] newArray(int size) {
			return new ReplyMessage[size];
		}
	};
}
