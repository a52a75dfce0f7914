/*
 * Records who saw a message and when (at). user may be a UserModel, a bare id String, or a Gson
 * LinkedTreeMap from generic deserialization. getUser and getUserId smooth over these forms.
 * Equality and hashing use at plus the user id, so the same reader at the same time matches
 * whatever form user takes.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.internal.LinkedTreeMap;

public class SeenByModel implements Parcelable {

	public long at;
	public Object user;

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SeenByModel) {
			SeenByModel model = (SeenByModel) obj;
			// Two entries whose user is of no recognized type both yield "undefined", so they are
			// equal when their at values match.
			return at == model.at && getUserId().equals(model.getUserId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		String id = getUserId();
		// Hashes at the way Long.hashCode does, then combines that with the id's hash; a null id
		// counts as 0. This is consistent with equals, which compares the same two values.
		return 31 * (int) (at ^ (at >>> 32)) + (id != null ? id.hashCode() : 0);
	}

	/**
	 * A LinkedTreeMap is converted once and stored back in user, so later calls return that same
	 * UserModel. For a String id or anything else, a new default stub is built on every call, user
	 * is left unchanged, and the stub does not carry the String id.
	 */
	public UserModel getUser() {
		if (user instanceof UserModel) {
			return (UserModel) user;
		}
		else if (user instanceof LinkedTreeMap) {
			user = UserModel.parseFromLinkedTree((LinkedTreeMap)user);
			return (UserModel) user;
		}
		else {
			UserModel stub = new UserModel();
			stub.setDefaultValue();
			return stub;
		}
	}


	public String getUserId() {
		if (user instanceof UserModel) {
			UserModel model = (UserModel) user;
			return model._id;
		}
		else if (user instanceof String) {
			return (String) user;
		}
		else if (user instanceof LinkedTreeMap) {
			LinkedTreeMap linkedTreeMap = (LinkedTreeMap) user;
			return (String) linkedTreeMap.get("_id");
		}
		else {
			// For example, a null user gives "undefined".
			return "undefined";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.at);
		// A map is converted through getUser, which also replaces user. A String id is copied into
		// a default stub so it survives the round trip. Any other value writes a default stub.
		if (user instanceof UserModel || user instanceof LinkedTreeMap) {
			dest.writeParcelable(getUser(), 0);
		}
		else {
			UserModel stub = new UserModel();
			stub.setDefaultValue();
			if (user instanceof String) {
				stub._id = (String) user;
			}
			dest.writeParcelable(stub, 0);
		}
	}

	public SeenByModel() {
	}

	private SeenByModel(Parcel in) {
		this.at = in.readLong();
		// writeToParcel always writes a UserModel, so after a round trip user holds a UserModel
		// rather than a String or map.
		this.user = in.readParcelable(User.class.getClassLoader());
	}

	public static final Parcelable.Creator<SeenByModel> CREATOR = new Parcelable.Creator<SeenByModel>() {
		@Override
		public SeenByModel createFromParcel(Parcel source) {
			return new SeenByModel(source);
		}

		@Override
		public SeenByModel[] newArray(int size) {
			return new SeenByModel[size];
		}
	};
}
