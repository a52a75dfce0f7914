/*
 * Links a userId and a messageId with a created time and may carry the Message itself. It travels
 * through a Parcel along with the code and time fields inherited from BaseModel.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FavoriteModel extends BaseModel implements Parcelable {
    public String _id;
    public String userId;
    public String messageId;
    public long created;
    public Message messageModel;

    @Override
    public String toString() {
        return "FavoriteModel{" +
                "_id='" + _id + '\'' +
                ", userId='" + userId + '\'' +
                ", messageId='" + messageId + '\'' +
                ", created=" + created +
                ", messageModel=" + messageModel +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order and types here must match the private Parcel constructor exactly. A
        // reordered or missing call shifts every later read.
        dest.writeString(this._id);
        dest.writeString(this.userId);
        dest.writeString(this.messageId);
        dest.writeLong(this.created);
        // Written as a Parcelable with flags 0, and read back with Message's class loader so the
        // concrete class can be rebuilt.
        dest.writeParcelable(this.messageModel, 0);
        // code and time come from BaseModel and are written last, so they are also read last.
        dest.writeInt(this.code);
        dest.writeLong(this.time);
    }

    public FavoriteModel() {
    }

    private FavoriteModel(Parcel in) {
        this._id = in.readString();
        this.userId = in.readString();
        this.messageId = in.readString();
        this.created = in.readLong();
        this.messageModel = in.readParcelable(Message.class.getClassLoader());
        this.code = in.readInt();
        this.time = in.readLong();
    }

    public static final Parcelable.Creator<FavoriteModel> CREATOR = new Parcelable.Creator<FavoriteModel>() {
        @Override
        public FavoriteModel createFromParcel(Parcel source) {
            return new FavoriteModel(source);
        }

        @Override
        public FavoriteModel[] newArray(int size) {
            return new FavoriteModel[size];
        }
    };
}
