/*
 * Optional extras attached to a message: link data, status, a reply, call data and the hasApp
 * flag. They can be passed between Android components as a Parcelable or turned into JSON with
 * Gson.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ralvaza.kamapp.status.models.Status;

public class Attributes implements Parcelable {
    public ParsedUrlData linkData;
    public Status statusData;
    public ReplyMessage replyMessageData;
    public boolean hasApp;
    public CallLogModel callData;

    public Attributes() {
    }

    @Override
    public String toString() {
        // Leaves out replyMessageData and callData.
        return "Attributes{" +
                "linkData=" + linkData +
                ", statusData=" + statusData +
                ", hasApp=" + hasApp +
                '}';
    }

    /**
     * Returns "" instead of throwing when Gson serialization fails.
     */
    public String parseToString() {
        String result = "";
        try {
            result = new Gson().toJson(this);
        } catch (Exception ignore) {
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Attributes(Parcel): four parcelables and
        // then the hasApp byte. Changing one side alone makes fields misread.
        dest.writeParcelable(this.linkData, flags);
        dest.writeParcelable(this.statusData, flags);
        dest.writeParcelable(this.replyMessageData, flags);
        dest.writeParcelable(this.callData, flags);
        dest.writeByte(this.hasApp ? (byte) 1 : (byte) 0);
    }


    /**
     * Each nested value is read with its own class's loader, so the parcel can rebuild that type.
     */
    protected Attributes(Parcel in) {
        this.linkData = in.readParcelable(ParsedUrlData.class.getClassLoader());
        this.statusData = in.readParcelable(Status.class.getClassLoader());
        this.replyMessageData = in.readParcelable(ReplyMessage.class.getClassLoader());
        this.callData = in.readParcelable(CallLogModel.class.getClassLoader());
        this.hasApp = in.readByte() != 0;
    }

    public static final Creator<Attributes> CREATOR = new Creator<Attributes>() {
        @Override
        public Attributes createFromParcel(Parcel source) {
            return new Attributes(source);
        }

        @Override
        public Attributes[] newArray(int size) {
            return new Attributes[size];
        }
    };
}
