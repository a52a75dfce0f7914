/*
 * Holds metadata for an uploaded avatar image and lets it pass between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must write and read the same fields
 * in the same order, including code and time inherited from BaseModel. CREATOR hands that
 * constructor to the platform. Equality depends on nameOnServer alone.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageAvatarModel extends BaseModel implements Parcelable {

    public String originalName;
    public long size;
    public String mimeType;
    public String nameOnServer;

    @Override
    public String toString() {
        return "ImageAvatarModel{" +
                "originalName='" + originalName + '\'' +
                ", size=" + size +
                ", mimeType='" + mimeType + '\'' +
                ", nameOnServer='" + nameOnServer + '\'' +
                '}';
    }

    public ImageAvatarModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(originalName);
        parcel.writeLong(size);
        parcel.writeString(mimeType);
        parcel.writeString(nameOnServer);
        parcel.writeInt(code);
        parcel.writeLong(time);
    }

    private ImageAvatarModel(Parcel parcel) {
        originalName = parcel.readString();
        size = parcel.readLong();
        mimeType = parcel.readString();
        nameOnServer = parcel.readString();
        code = parcel.readInt();
        time = parcel.readLong();
    }

    public static final Parcelable.Creator<ImageAvatarModel> CREATOR = new Parcelable.Creator<ImageAvatarModel>() {
        @Override
        public ImageAvatarModel createFromParcel(Parcel parcel) {
            return new ImageAvatarModel(parcel);
        }

        @Override
        public ImageAvatarModel[] newArray(int i) {
            return new ImageAvatarModel[i];
        }
    };


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageAvatarModel that = (ImageAvatarModel) o;

        // Two avatars with the same server name are equal even if their size or mimeType differ.
        // Two null names also count as equal, which matches hashCode returning 0 for null.
        return nameOnServer != null ? nameOnServer.equals(that.nameOnServer) : that.nameOnServer == null;
    }

    @Override
    public int hashCode() {
        return nameOnServer != null ? nameOnServer.hashCode() : 0;
    }

}
