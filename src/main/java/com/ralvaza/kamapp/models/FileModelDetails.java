/*
 * Describes one file by id, name, size, MIME type and a float duration, and can be sent through a
 * Parcel.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FileModelDetails implements Parcelable {

    public String id;
    public String name;
    /**
     * Kept as a String, not a number, so callers must parse it before doing any arithmetic.
     */
    public String size;
    public String mimeType;
    public float duration;

    public FileModelDetails() {
    }

    /**
     * Leaves duration out.
     */
    @Override
    public String toString() {
        return "UploadFileModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", size='" + size + '\'' +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The five fields go out in a fixed order that the protected Parcel constructor reads back
        // the same way. Adding a field means changing both places at the same spot.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.size);
        dest.writeString(this.mimeType);
        dest.writeFloat(this.duration);
    }


    protected FileModelDetails(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.size = in.readString();
        this.mimeType = in.readString();
        this.duration = in.readFloat();
    }

    public static final Parcelable.Creator<FileModelDetails> CREATOR = new Parcelable.Creator<FileModelDetails>() {
        @Override
        public FileModelDetails createFromParcel(Parcel source) {
            return new FileModelDetails(source);
        }

        @Override
        public FileModelDetails[] newArray(int size) {
            return new FileModelDetails[size];
        }
    };
}
