/*
 * Pairs a file path with its description text and carries both through a Parcel as two strings.
 * The Parcel constructor must read path then description, the same order writeToParcel writes
 * them, or the two values swap.
 */
package com.ralvaza.kamapp.gallery.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PathAndDescription implements Parcelable {
    public String path;
    public String description;

    public PathAndDescription(String path, String description) {
        this.path = path;
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeString(this.description);
    }

    /**
     * Leaves both fields null for the caller to fill in.
     */
    public PathAndDescription() {
    }

    protected PathAndDescription(Parcel in) {
        this.path = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<PathAndDescription> CREATOR = new Parcelable.Creator<PathAndDescription>() {
        @Override
        public PathAndDescription createFromParcel(Parcel source) {
            return new PathAndDescription(source);
        }

        @Override
        public PathAndDescription[] newArray(int size) {
            return new PathAndDescription[size];
        }
    };
}
