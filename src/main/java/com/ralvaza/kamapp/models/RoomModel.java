/*
 * Data for a chat room that travels between Android components as a Parcelable. It holds the id,
 * name, description, owner id and optional owner model, creation time, avatar, member ids and
 * member models, and member count. writeToParcel and the Parcel constructor must stay in step
 * field by field, including code and time inherited from BaseModel.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RoomModel extends BaseModel implements Parcelable {
	public String _id;
	public String name;
	public String description;
	public String owner;
	public UserModel ownerModel;
	public long created;

	public AvatarModel avatar;

	public List<UserModel> userModels;
	public List<String> users;

	public int usersCount;

	@Override
	public String toString()
	{
		return "RoomModel{" +
		       "_id='" + _id + '\'' +
		       ", name='" + name + '\'' +
		       ", description='" + description + '\'' +
		       ", owner='" + owner + '\'' +
		       ", owner_model=" + ownerModel +
		       ", created=" + created +
		       ", avatar=" + avatar +
		       ", user_models=" + userModels +
		       ", users=" + users +
		       ", usersCount=" + usersCount +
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
		dest.writeString(this.owner);
		dest.writeParcelable(this.ownerModel, flags);
		dest.writeLong(this.created);
		dest.writeParcelable(this.avatar, 0);

		// A marker byte before each list keeps null apart from empty. 0 means null and no list
		// follows; 1 means a list follows. An empty list therefore comes back empty, not null.
		if(userModels == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(this.userModels);
		}

		if(users == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(users);
		}
		// code and time come from BaseModel and are written after the lists. The constructor reads
		// them in the same position.
		dest.writeInt(this.usersCount);
		dest.writeInt(this.code);
		dest.writeLong(this.time);
	}

	public RoomModel() {
	}

	private RoomModel(Parcel in) {
		this._id = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.owner = in.readString();
		this.ownerModel = in.readParcelable(UserModel.class.getClassLoader());
		this.created = in.readLong();
		this.avatar = in.readParcelable(AvatarModel.class.getClassLoader());

		// Reads the marker written by writeToParcel. Any value other than 1 leaves the list null.
		if(in.readByte() == 1) {
			this.userModels = new ArrayList<>();
			in.readList(this.userModels, UserModel.class.getClassLoader());
		} else {
			this.userModels = null;
		}

		if(in.readByte() == 1) {
			this.users = new ArrayList<>();
			in.readList(this.users, String.class.getClassLoader());
		} else {
			this.users = null;
		}
		// Must follow both list blocks, matching the write order.
		this.usersCount = in.readInt();
		this.code = in.readInt();
		this.time = in.readLong();
	}

	public static final Parcelable.Creator<RoomModel> CREATOR = new Parcelable.Creator<RoomModel>() {
		@Override
		public RoomModel createFromParcel(Parcel source) {
			return new RoomModel(source);
		}

		@Override
		public RoomModel[] newArray(int size) {
			return new RoomModel[size];
		}
	};
}
