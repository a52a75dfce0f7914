/*
 * Parcelable list entry that can stand for a user, a room or a group, so it carries the union of
 * their fields. The parse methods copy the matching subset into a UserModel, RoomModel or
 * GroupModel. writeToParcel and the private Parcel constructor must keep the same field order,
 * ending with the inherited code and time.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for User list of contacts
 */
public class UserGroupRoomModel extends BaseModel implements Parcelable {
    public String _id;
    public String name;
    public String owner;
    public String description;
    public String phoneNumber;
    public long created;
    public long modified;
    public int type;
    public AvatarModel avatar;
    public int onlineStatus;

    /**
     * transient keeps this selection flag out of Java serialization and Gson. It is also not
     * parcelled, so a copy rebuilt from a parcel starts as false.
     */
    public transient boolean isSelected = false;

    public UserGroupRoomModel() {
    }

    @Override
    public String toString() {
        return "UserGroupRoomModel{" +
                "_id='" + _id + '\'' +
                ", name='" + name + '\'' +
                ", owner='" + owner + '\'' +
                ", description='" + description + '\'' +
                ", created=" + created +
                ", modified=" + modified +
                ", type=" + type +
                ", avatar=" + avatar +
                ", onlineStatus=" + onlineStatus +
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
        dest.writeString(this.owner);
        dest.writeString(this.description);
        dest.writeString(this.phoneNumber);
        dest.writeLong(this.created);
        dest.writeLong(this.modified);
        dest.writeInt(this.type);
        // Flags 0 are passed to the avatar's own writeToParcel; a null avatar is written as a null
        // marker and read back as null.
        dest.writeParcelable(this.avatar, 0);
        dest.writeInt(this.onlineStatus);
        dest.writeInt(this.code);
        dest.writeLong(this.time);
    }

    private UserGroupRoomModel(Parcel in) {
        this._id = in.readString();
        this.name = in.readString();
        this.owner = in.readString();
        this.description = in.readString();
        this.phoneNumber = in.readString();
        this.created = in.readLong();
        this.modified = in.readLong();
        this.type = in.readInt();
        this.avatar = in.readParcelable(AvatarModel.class.getClassLoader());
        this.onlineStatus = in.readInt();
        this.code = in.readInt();
        this.time = in.readLong();
    }

    public static final Parcelable.Creator<UserGroupRoomModel> CREATOR = new Parcelable.Creator<UserGroupRoomModel>() {
        @Override
        public UserGroupRoomModel createFromParcel(Parcel source) {
            return new UserGroupRoomModel(source);
        }

        @Override
        public UserGroupRoomModel[] newArray(int size) {
            return new UserGroupRoomModel[size];
        }
    };

    /**
     * Copies only the fields that a UserModel shares with this entry and also sets userid to _id.
     * owner, phoneNumber and type are dropped, and the avatar object is shared by reference, not
     * copied.
     */
    public UserModel parseUserModel(){
        UserModel userModel = new UserModel();
        userModel._id = this._id;
        userModel.name = this.name;
        userModel.description = this.description;
        userModel.created = this.created;
        userModel.avatar = this.avatar;
        userModel.onlineStatus = this.onlineStatus;
        userModel.userid = this._id;

        return userModel;
    }

    /**
     * Unlike the user and group conversions, this one carries owner across; onlineStatus,
     * phoneNumber and type are not copied.
     */
    public RoomModel parseRoomModel(){
        RoomModel roomModel = new RoomModel();
        roomModel._id = this._id;
        roomModel.name = this.name;
        roomModel.owner = this.owner;
        roomModel.description = this.description;
        roomModel.created = this.created;
        roomModel.avatar = this.avatar;

        return roomModel;
    }

    /**
     * Copies id, name, description, created and the shared avatar reference; owner and
     * onlineStatus are not carried over.
     */
    public GroupModel parseGroupModel(){
        GroupModel groupModel = new GroupModel();
        groupModel._id = this._id;
        groupModel.name = this.name;
        groupModel.description = this.description;
        groupModel.created = this.created;
        groupModel.avatar = this.avatar;

        return groupModel;
    }
}
