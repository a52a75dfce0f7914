/*
 * Avatar with a thumbnail and a full picture, plus the inherited code and time. It is Parcelable,
 * and equality looks at the two images only.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AvatarModel extends BaseModel implements Parcelable {
    public ImageAvatarModel thumbnail;
    public ImageAvatarModel picture;

    @Override
    public String toString() {
        return "AvatarModel{" +
                "thumbnail=" + thumbnail +
                ", picture=" + picture +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.thumbnail, flags);
        dest.writeParcelable(this.picture, flags);
        // The inherited code and time follow the images and are read back in the same order.
        dest.writeInt(this.code);
        dest.writeLong(this.time);
    }

    public AvatarModel() {
    }

    /**
     * Used only by CREATOR to rebuild an instance from a parcel.
     */
    private AvatarModel(Parcel in) {
        this.thumbnail = in.readParcelable(ImageAvatarModel.class.getClassLoader());
        this.picture = in.readParcelable(ImageAvatarModel.class.getClassLoader());
        this.code = in.readInt();
        this.time = in.readLong();
    }

    public static final Parcelable.Creator<AvatarModel> CREATOR = new Parcelable.Creator<AvatarModel>() {
        @Override
        public AvatarModel createFromParcel(Parcel source) {
            return new AvatarModel(source);
        }

        @Override
        public AvatarModel[] newArray(int size) {
            return new AvatarModel[size];
        }
    };

    /**
     * Ignores code and time, so avatars with the same images compare equal whatever those fields
     * hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AvatarModel that = (AvatarModel) o;

        if (thumbnail != null ? !thumbnail.equals(that.thumbnail) : that.thumbnail != null)
            return false;
        return picture != null ? picture.equals(that.picture) : that.picture == null;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, as 31 * hash(thumbnail) + hash(picture) with null
        // counting as 0; both null gives 0.
        int result = thumbnail != null ? thumbnail.hashCode() : 0;
        result = 31 * result + (picture != null ? picture.hashCode() : 0);
        return result;
    }
}
