/*
 * One call-log entry: the other user, whether this side started the call, its start time, status
 * and type codes, duration, and a new-missed-call flag. It is Parcelable and formats its start
 * time for display.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class CallLogModel extends BaseModel implements Parcelable {
    public String _id;
    public UserModel targetUser;
    public boolean isMeInitiator;
    public long timeOfCall;
    public int callStatus;
    public int callType;
    public long callDuration;
    public boolean isNewMissedCall;

    @Override
    public String toString() {
        return "CallLogModel{" +
                "_id='" + _id + '\'' +
                ", targetUser=" + targetUser +
                ", isMeInitiator=" + isMeInitiator +
                ", timeOfCall=" + timeOfCall +
                ", callStatus=" + callStatus +
                ", callType=" + callType +
                ", callDuration=" + callDuration +
                ", isNewMissedCall=" + isNewMissedCall +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the read order in CallLogModel(Parcel). The inherited code and time are not
        // written, so after a parcel round trip they are 0.
        dest.writeString(this._id);
        dest.writeParcelable(this.targetUser, flags);
        // Booleans are stored as 1 or 0 bytes and read back as nonzero.
        dest.writeByte(this.isMeInitiator ? (byte) 1 : (byte) 0);
        dest.writeLong(this.timeOfCall);
        dest.writeInt(this.callStatus);
        dest.writeInt(this.callType);
        dest.writeLong(this.callDuration);
        dest.writeByte(this.isNewMissedCall ? (byte) 1 : (byte) 0);
    }

    public CallLogModel() {
    }

    protected CallLogModel(Parcel in) {
        this._id = in.readString();
        this.targetUser = in.readParcelable(UserModel.class.getClassLoader());
        this.isMeInitiator = in.readByte() != 0;
        this.timeOfCall = in.readLong();
        this.callStatus = in.readInt();
        this.callType = in.readInt();
        this.callDuration = in.readLong();
        this.isNewMissedCall = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CallLogModel> CREATOR = new Parcelable.Creator<CallLogModel>() {
        @Override
        public CallLogModel createFromParcel(Parcel source) {
            return new CallLogModel(source);
        }

        @Override
        public CallLogModel[] newArray(int size) {
            return new CallLogModel[size];
        }
    };

    /**
     * Reads timeOfCall as epoch milliseconds in the default time zone and formats it as 24-hour
     * "HH:mm"; a call at a quarter past two in the afternoon gives "14:15".
     */
    public String getCallTime() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timeOfCall);
        return DateFormat.format("HH:mm", calendar).toString();
    }
}
