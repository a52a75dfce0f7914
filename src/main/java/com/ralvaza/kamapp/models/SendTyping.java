/*
 * Typing indicator for a user in a room, carrying the user id, a type, the room id and the user
 * name between Android components as a Parcelable. Equality and hashing use only userID and
 * roomID. Two events for the same user and room are therefore equal whatever their type or
 * userName, and a set or map holds at most one entry per user-room pair.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SendTyping implements Parcelable{
    public String userID;
    public int type;
    public String roomID;
    public String userName;

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected SendTyping(Parcel in) {
        userID = in.readString();
        type = in.readInt();
        roomID = in.readString();
        userName = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass means an instance of a subclass is never equal to a SendTyping.
        if (o == null || getClass() != o.getClass()) return false;

        SendTyping that = (SendTyping) o;

        // Null-safe: two null userIDs count as equal, and so do two null roomIDs at 812.
        if (userID != null ? !userID.equals(that.userID) : that.userID != null) return false;
        return roomID != null ? roomID.equals(that.roomID) : that.roomID == null;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. For example, userID null and roomID "r" give 31 * 0
        // + "r".hashCode().
        int result = userID != null ? userID.hashCode() : 0;
        result = 31 * result + (roomID != null ? roomID.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(userID);
        dest.writeInt(type);
        dest.writeString(roomID);
        dest.writeString(userName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SendTyping> CREATOR = new Creator<SendTyping>() {
        @Override
        public SendTyping createFromParcel(Parcel in) {
            return new SendTyping(in);
        }

        @Override
        public SendTyping[] newArray(int size) {
            return new SendTyping[size];
        }
    };
}
