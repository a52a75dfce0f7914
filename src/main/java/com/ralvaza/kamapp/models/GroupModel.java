/*
 * Describes a group with its metadata, avatar, member id list and optional member objects, and
 * sends it through a Parcel along with the code and time fields inherited from BaseModel.
 * writeToParcel and the private Parcel constructor must stay in step, with the same fields, types
 * and order, because Parcel reads are positional. Both lists are written behind a presence byte so
 * that null survives the trip.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GroupModel extends BaseModel implements Parcelable {
    public String _id;
    public String name;
    public String description;
    public String organizationId;
    public long created;
    /**
     * A separate value, not computed from users or userModels.
     */
    public int usersCount;
    public AvatarModel avatar;
    public List<String> users;
    public List<UserModel> userModels;

    @Override
    public String toString() {
        return "GroupModel{" +
                "_id='" + _id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", organizationId='" + organizationId + '\'' +
                ", created=" + created +
                ", usersCount=" + usersCount +
                ", avatar=" + avatar +
                ", users=" + users +
                ", userModels=" + userModels +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.organizationId);
        dest.writeLong(this.created);
        dest.writeInt(this.usersCount);
        // Written with flags 0 and read back with AvatarModel's class loader.
        dest.writeParcelable(this.avatar, 0);
        // The marker byte 0x00 or 0x01 tells the reader whether a list follows. Example: users
        // null writes only 0x00 and comes back null, while an empty list writes 0x01 and then the
        // list, and comes back as an empty ArrayList.
        if (this.users == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.users);
        }
        if (this.userModels == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.userModels);
        }
        // The inherited code and time are written last and must be read last.
        dest.writeInt(this.code);
        dest.writeLong(this.time);
    }

    public GroupModel() {
    }

    private GroupModel(Parcel in) {
        this._id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.organizationId = in.readString();
        this.created = in.readLong();
        this.usersCount = in.readInt();
        this.avatar = in.readParcelable(AvatarModel.class.getClassLoader());
        // Any byte other than 0x01 counts as no list, so the field is set to null and nothing more
        // is read for it.
        if (in.readByte() == 0x01) {
            this.users = new ArrayList<>();
            // readList fills a fresh ArrayList, using String's class loader to resolve the
            // elements.
            in.readList(this.users, String.class.getClassLoader());
        } else {
            this.users = null;
        }
        if (in.readByte() == 0x01) {
            this.userModels = new ArrayList<>();
            // Elements are resolved with UserModel's class loader so the member objects are
            // rebuilt as that class.
            in.readList(this.userModels, UserModel.class.getClassLoader());
        } else {
            this.userModels = null;
        }
        this.code = in.readInt();
        this.time = in.readLong();
    }

    public static final Parcelable.Creator<GroupModel> CREATOR = new Parcelable.Creator<GroupModel>() {
        @Override
        public GroupModel createFromParcel(Parcel source) {
            return new GroupModel(source);
        }

        @Override
        public GroupModel[] newArray(int size) {
            return new GroupModel[size];
        }
    };
}
