/*
 * Phone entry that can be passed between Android components as a Parcel, with identity resting on
 * the raw number alone. The public constructor leaves isKamapp false. The Parcel constructor
 * restores all four fields in the order writeToParcel wrote them, and CREATOR builds instances
 * through it.
 */
package com.ralvaza.kamapp.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvaza.kamapp.models.BaseModel;

public class PhoneModel extends BaseModel implements Parcelable {

	public String number;

	public String formattedNumber;

	public boolean isKamapp;

	public String type;

	public PhoneModel(String number, String formattedNumber, String type) {
		this.number = number;
		this.formattedNumber = formattedNumber;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PhoneModel that = (PhoneModel) o;

		// Only number decides equality, so two entries with the same number but different
		// formatting or type compare equal, and two null numbers also match.
		return number != null ? number.equals(that.number) : that.number == null;
	}

	@Override
	public int hashCode() {
		return number != null ? number.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.number);
		dest.writeString(this.formattedNumber);
		// The boolean travels as a byte, 1 or 0, and the Parcel constructor must read the fields
		// back in this same order.
		dest.writeByte(this.isKamapp ? (byte) 1 : (byte) 0);
		dest.writeString(this.type);
	}

	protected PhoneModel(Parcel in) {
		this.number = in.readString();
		this.formattedNumber = in.readString();
		this.isKamapp = in.readByte() != 0;
		this.type = in.readString();
	}

	public static final Creator<PhoneModel> CREATOR = new Creator<PhoneModel>() {
		@Override
		public PhoneModel createFromParcel(Parcel source) {
			return new PhoneModel(source);
		}

		@Override
		public PhoneModel[] newArray(int size) {
			return new PhoneModel[size];
		}
	};
}
