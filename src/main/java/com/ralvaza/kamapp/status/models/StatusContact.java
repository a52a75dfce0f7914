/*
 * Groups one contact's status updates with the contact's name, userId, phone number and a mute
 * flag. hasUnseenStatusUpdates and getStartPosition scan the status list to decide whether
 * anything is unseen and where viewing should begin. Equality depends only on userId. The list is
 * parceled through Status.CREATOR, while startPosition is transient and not parceled.
 */
package com.ralvaza.kamapp.status.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.List;

public class StatusContact implements Parcelable {

    public String name;
    public boolean statusUpdatesMuted;
    public String userId;
    public String phoneNumber;

    public List<Status> status;

    public transient int startPosition = 0;

    public StatusContact() {
    }

    public StatusContact(String name, List<Status> status) {
        this.name = name;
        this.status = status;
    }

    public boolean hasUnseenStatusUpdates() {
        // Returns true at the first unseen status; an empty list yields false.
        for (Status status : status) {
            if (!status.seen) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the index of the oldest unseen status. For example, with created times 100 seen, 200
     * unseen and 150 unseen, it returns 2. If every status is seen, the loop changes nothing and
     * the earlier startPosition, 0 at first, is returned. indexOf relies on Status.equals, so the
     * first equal entry decides the index.
     */
    public int getStartPosition() {
        long timeStamp = Long.MAX_VALUE;
        for (Status status : status) {
            if (!status.seen && status.created < timeStamp) {
                timeStamp = status.created;
                startPosition = this.status.indexOf(status);
            }
        }
        return startPosition < 0 ? 0 : startPosition;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof StatusContact) {
            // Two contacts with the same userId are equal whatever their names or statuses.
            return userId.equals(((StatusContact) obj).userId);
        } else {
            return false;
        }
    }

    protected StatusContact(Parcel in) {
        name = in.readString();
        statusUpdatesMuted = in.readByte() != 0;
        userId = in.readString();
        phoneNumber = in.readString();
        status = in.createTypedArrayList(Status.CREATOR);
    }

    public static final Creator<StatusContact> CREATOR = new Creator<StatusContact>() {
        @Override
        public StatusContact createFromParcel(Parcel in) {
            return new StatusContact(in);
        }

        @Override
        public StatusContact[] newArray(int size) {
            return new StatusContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (statusUpdatesMuted ? 1 : 0));
        dest.writeString(userId);
        dest.writeString(phoneNumber);
        dest.writeTypedList(status);
    }
}
