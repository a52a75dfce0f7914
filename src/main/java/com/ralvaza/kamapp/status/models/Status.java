/*
 * Holds one status update of image, video or text kind, told apart by type. Server fields such as
 * _id and fileId sit beside local fields such as localFileId and localPath, which a status still
 * being sent relies on. equals compares by _id when both sides have one and otherwise by
 * localFileId, so a placeholder can still match before it has an _id. Parceling writes and reads
 * the fields in one fixed order, so writeToParcel and the Parcel constructor must change together.
 * isSelected and displayName are not parceled.
 */
package com.ralvaza.kamapp.status.models;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.FileModelDetails;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Status extends BaseModel implements Parcelable {

    /**
     * Same values as the StatusPost constants, so a type copied into a StatusPost keeps its
     * meaning.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;

    /**
     * Delivery states stored in the status field; both placeholder factories start at
     * STATUS_SENDING.
     */
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_SENT = 3;

    public String _id;
    public int type;

    public String fileId;
    public FileModelDetails file;
    public String text;
    public long created;

    public int font;
    public int backgroundColor;

    public String phoneNumber;
    public String userId;

    public String thumbnailId;

    public StatusPrivacy privacy;

    public List<StatusSeen> seenBy;

    /**
     * Holds one of the STATUS_ delivery values, not the content type.
     */
    public int status;
    public boolean seen;

    public String localFileId;
    public String localPath;
    public String localThumbPath;

    /**
     * These are transient and are not written by writeToParcel, so an unparceled copy has them
     * reset to false and null.
     */
    public transient boolean isSelected = false;
    public transient String displayName;

    public Status() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Status status = (Status) o;
        // When either side lacks an _id, the two are equal only if both carry the same non-null
        // localFileId. Two statuses with neither id are never equal.
        if (_id != null && status._id != null) {
            return _id.equals(status._id);
        } else {
            return localFileId != null && status.localFileId != null && localFileId.equals(status.localFileId);
        }
    }

    /**
     * Anything under a minute old gives the just_now string. Older times go through DateUtils as
     * an abbreviated relative span with seconds as the smallest unit. For example, a status
     * created 90 seconds ago gets a relative span rather than just_now.
     */
    public String getFormattedTime() {
        long now = System.currentTimeMillis();
        if ((now - created) < DateUtils.MINUTE_IN_MILLIS)
            return KamappApplication.getAppContext().getString(R.string.just_now);
        return DateUtils.getRelativeTimeSpanString(created, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * Builds a text-status placeholder whose identity is a random 32-character localFileId until
     * an _id exists. It reads the current user's _id, so a user must be loaded.
     */
    public static Status getPlaceholderStatus(int type, String text, int backgroundColor, int font) {
        Status placeholder = new Status();
        placeholder.localFileId = Utils.generateRandomString(32);
        placeholder.created = System.currentTimeMillis();
        placeholder.userId = UserSingleton.getInstance().getUser()._id;
        placeholder.type = type;
        placeholder.text = text;
        placeholder.backgroundColor = backgroundColor;
        placeholder.font = font;
        placeholder.status = STATUS_SENDING;
        return placeholder;
    }

    /**
     * Media variant: stores the local thumbnail path in place of font and background colour.
     */
    public static Status getPlaceholderStatus(int type, String text, String localPath) {
        Status placeholder = new Status();
        placeholder.localFileId = Utils.generateRandomString(32);
        placeholder.created = System.currentTimeMillis();
        placeholder.userId = UserSingleton.getInstance().getUser()._id;
        placeholder.type = type;
        placeholder.text = text;
        placeholder.localThumbPath = localPath;
        placeholder.status = STATUS_SENDING;
        return placeholder;
    }

    /**
     * Produces "[dd/MM, HH:mm] name: text" in the default locale. If formatting throws, the
     * timestamp part is printed as "null".
     */
    public String getFormattedText(String userName) {
        String timeStamp = null;
        try {
            Timestamp stamp = new Timestamp(created);
            Date date = new Date(stamp.getTime());
            timeStamp = new SimpleDateFormat("[dd/MM, HH:mm]", Locale.getDefault()).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("%s %s: %s", timeStamp, userName, text);
    }

    /**
     * Copies resource ids out of the typed array, using 0 for entries that are not resources, and
     * recycles the array before returning.
     */
    public int[] getFontArray(Context context) {
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.statusFontResources);
        int[] fontArray = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++)
            fontArray[i] = typedArray.getResourceId(i, 0);
        typedArray.recycle();
        return fontArray;
    }

    public String[] getColorArray(Context context) {
        return context.getResources().getStringArray(R.array.statusBackgroundColors);
    }

    /**
     * A null seenBy list counts as zero viewers.
     */
    public int getSeenByNumber() {
        if (seenBy != null)
            return seenBy.size();
        else return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected Status(Parcel in) {
        _id = in.readString();
        type = in.readInt();
        created = in.readLong();
        fileId = in.readString();
        file = in.readParcelable(FileModelDetails.class.getClassLoader());
        text = in.readString();
        phoneNumber = in.readString();
        backgroundColor = in.readInt();
        font = in.readInt();
        userId = in.readString();
        thumbnailId = in.readString();
        privacy = in.readParcelable(StatusPrivacy.class.getClassLoader());
        seenBy = in.createTypedArrayList(StatusSeen.CREATOR);
        status = in.readInt();
        // seen travels as one byte, 1 for true and 0 for false.
        seen = in.readByte() != 0;
        localFileId = in.readString();
        localPath = in.readString();
        localThumbPath = in.readString();
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeInt(type);
        dest.writeLong(created);
        dest.writeString(fileId);
        dest.writeParcelable(file, flags);
        dest.writeString(text);
        dest.writeString(phoneNumber);
        dest.writeInt(backgroundColor);
        dest.writeInt(font);
        dest.writeString(userId);
        dest.writeString(thumbnailId);
        dest.writeParcelable(privacy, flags);
        dest.writeTypedList(seenBy);
        dest.writeInt(status);
        dest.writeByte((byte) (seen ? 1 : 0));
        dest.writeString(localFileId);
        dest.writeString(localPath);
        dest.writeString(localThumbPath);
    }
}
