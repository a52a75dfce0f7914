/*
 * Carries one user's online flag and last-seen time, and can travel inside Intents or Bundles as a
 * Parcelable.
 */
package com.ralvaza.kamapp.models.socket_models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Socket "onlineStatus": a user went online (1) or offline (0); lastSeen in ms.
 */
public class OnlineStatus implements Parcelable {

    public String userId;
    public int onlineStatus;
    public long lastSeen;

    /**
     * Leaves userId null and both numbers 0 until the fields are set.
     */
    public OnlineStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(this.onlineStatus);
        dest.writeLong(this.lastSeen);
    }

    /**
     * Reads in exactly the order writeToParcel writes (string, int, long); changing one order
     * without the other mixes up the values.
     */
    protected OnlineStatus(Parcel in) {
        this.userId = in.readString();
        this.onlineStatus = in.readInt();
        this.lastSeen = in.readLong();
    }

    public static final Creator<OnlineStatus> CREATOR = new Creator<OnlineStatus>() {
        @Override
        public OnlineStatus createFromParcel(Parcel source) {
            return new OnlineStatus(source);
        }

        @Override
        public OnlineStatus[] newArray(int size) {
            return new OnlineStatus[size];
        }
    };
}
