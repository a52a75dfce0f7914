/*
 * Describes a sticker that can be parceled between screens and compared by url alone, so
 * collections treat two Sticker objects with the same url as one, whatever their _id, name or
 * timesClicked.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sticker of a StickerCategory. url is absolute; timesClicked is counted locally for the
 * "recent" category. Two stickers are the same when their url is.
 */
public class Sticker implements Parcelable {

    public String _id;
    public String name;
    public String url;
    public int timesClicked;

    public Sticker() {
    }

    @Override
    public boolean equals(Object obj) {
        // Only url is compared, so a copy with a higher timesClicked still matches the original in
        // a list lookup; a null url matches no sticker.
        return obj instanceof Sticker && url != null && url.equals(((Sticker) obj).url);
    }

    @Override
    public int hashCode() {
        // Built from url alone to agree with equals; a null url hashes to 0.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these four values back in this same order.
        dest.writeString(this._id);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeInt(this.timesClicked);
    }

    protected Sticker(Parcel in) {
        this._id = in.readString();
        this.name = in.readString();
        this.url = in.readString();
        this.timesClicked = in.readInt();
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
