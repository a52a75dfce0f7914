/*
 * Pairs a userId with a long at value, compares entries by both, and can be sent through an
 * Android Parcel; the attached user object stays local to the instance.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DeliveredToModel implements Parcelable {

    public long at;
    public String userId;
    public UserModel user;

    public DeliveredToModel() {
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so a subclass instance can be equal to this one. Both at and userId
        // must match, and user is ignored.
        boolean result = false;
        if (o instanceof DeliveredToModel) {
            DeliveredToModel other = (DeliveredToModel) o;
            // A null userId matches only another null userId.
            if (this.at == other.at && (this.userId == null ? other.userId == null : this.userId.equals(other.userId))) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only at and userId go into the Parcel, so user is null after unparcelling. The private
        // Parcel constructor must read them back in this same order.
        dest.writeLong(this.at);
        dest.writeString(this.userId);
    }

    private DeliveredToModel(Parcel in) {
        this.at = in.readLong();
        this.userId = in.readString();
    }

    public static final Parcelable.Creator<DeliveredToModel> CREATOR = new Parcelable.Creator<DeliveredToModel>() {
        @Override
        public DeliveredToModel createFromParcel(Parcel source) {
            return new DeliveredToModel(source);
        }

        @Override
        public DeliveredToModel[] newArray(int size) {
            return new DeliveredToModel[size];
        }
    };
}
