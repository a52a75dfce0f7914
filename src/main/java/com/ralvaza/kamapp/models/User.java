/*
 * Holds a chat participant and the room of the conversation, and passes them through intents as
 * four strings, written and read in the order userID, name, avatarURL, roomID.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The sender of a chat message as the chat screens use it: who (userID, name, avatarURL) and in
 * which conversation (roomID).
 */
public class User implements Parcelable {

    /**
     * Message.fillMessageForSend copies userID and roomID into an outgoing message, and
     * Message.isFromUser compares userID with the message's sender id.
     */
    public String userID;
    public String name;
    public String avatarURL;
    public String roomID;

    public User() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userID);
        dest.writeString(this.name);
        dest.writeString(this.avatarURL);
        dest.writeString(this.roomID);
    }

    protected User(Parcel in) {
        this.userID = in.readString();
        this.name = in.readString();
        this.avatarURL = in.readString();
        this.roomID = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
