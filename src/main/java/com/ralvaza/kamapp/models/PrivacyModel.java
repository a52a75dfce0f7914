/*
 * Holds a user's privacy settings and carries them across Android components as a Parcelable. The
 * settings are integer levels for last seen, profile photo and about, a long read-receipt value
 * and a StatusPrivacy object. getDefault gives the starting settings.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvaza.kamapp.status.models.StatusPrivacy;

public class PrivacyModel implements Parcelable {
	public static final int PRIVACY_EVERYBODY = 1;
	public static final long PRIVACY_READ_RECEIPTS = -1;

	public int lastSeen;
	public int profilePhoto;
	public int about;
	public long readReceipt;
	public StatusPrivacy status;

	public PrivacyModel(){}

	/**
	 * Leaves status null.
	 */
	public PrivacyModel(int lastSeen, int profilePhoto, int about, long readReceipt) {
		this.lastSeen = lastSeen;
		this.profilePhoto = profilePhoto;
		this.about = about;
		this.readReceipt = readReceipt;
	}

	/**
	 * Returns a fresh instance each time. The three int levels are PRIVACY_EVERYBODY (1),
	 * readReceipt is PRIVACY_READ_RECEIPTS (-1) and status is null.
	 */
	public static PrivacyModel getDefault() {
		return new PrivacyModel(PRIVACY_EVERYBODY, PRIVACY_EVERYBODY,
				PRIVACY_EVERYBODY, PRIVACY_READ_RECEIPTS);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.lastSeen);
		dest.writeInt(this.profilePhoto);
		dest.writeInt(this.about);
		dest.writeLong(this.readReceipt);
		// status is written last as a nested Parcelable. The Parcel constructor reads it back with
		// StatusPrivacy's class loader, so the order int, int, int, long, Parcelable must match on
		// both sides.
		dest.writeParcelable(this.status, flags);
	}

	protected PrivacyModel(Parcel in) {
		this.lastSeen = in.readInt();
		this.profilePhoto = in.readInt();
		this.about = in.readInt();
		this.readReceipt = in.readLong();
		this.status = in.readParcelable(StatusPrivacy.class.getClassLoader());
	}

	public static final Parcelable.Creator<PrivacyModel> CREATOR = new Parcelable.Creator<PrivacyModel>() {
		@Override
		public PrivacyModel createFromParcel(Parcel source) {
			return new PrivacyModel(source);
		}

		@Override
		public PrivacyModel[] newArray(int size) {
			return new PrivacyModel[size];
		}
	};
}
