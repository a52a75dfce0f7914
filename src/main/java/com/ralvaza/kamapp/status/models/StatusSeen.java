/*
 * One viewer of a status: user id, name, phone number and the time seen, parceled as part of
 * Status.seenBy. getFormattedTime turns that time into just_now under a minute and an abbreviated
 * relative span otherwise, the same way Status formats its creation time. contactModel is
 * transient and not parceled, so an unparceled copy has it null.
 */
package com.ralvaza.kamapp.status.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactModel;

public class StatusSeen implements Parcelable {

    public String userID;
    public String userName;
    public String phoneNumber;
    public long time;

    public transient ContactModel contactModel;

    public StatusSeen() {
    }

    /**
     * For example, a time 30 seconds ago returns the just_now string, while one 2 hours ago goes
     * to DateUtils with seconds as the smallest unit.
     */
    public String getFormattedTime() {
        long now = System.currentTimeMillis();
        if ((now - time) < DateUtils.MINUTE_IN_MILLIS)
            return KamappApplication.getAppContext().getString(R.string.just_now);
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userID);
        dest.writeString(userName);
        dest.writeString(phoneNumber);
        dest.writeLong(time);
    }

    /**
     * Field order mirrors writeToParcel.
     */
    protected StatusSeen(Parcel in) {
        userID = in.readString();
        userName = in.readString();
        phoneNumber = in.readString();
        time = in.readLong();
    }

    public static final Creator<StatusSeen> CREATOR = new Creator<StatusSeen>() {
        @Override
        public StatusSeen createFromParcel(Parcel source) {
            return new StatusSeen(source);
        }

        @Override
        public StatusSeen[] newArray(int size) {
            return new StatusSeen[size];
        }
    };
}
