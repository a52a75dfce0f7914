/*
 * Carries a latitude and longitude between screens as a Parcelable: writeToParcel writes lat then
 * lng as doubles, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position of a location message (type 3).
 */
public class LocationModel implements Parcelable {

    public double lat;
    public double lng;

    public LocationModel() {
    }

    public LocationModel(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
    }

    /**
     * Reads in the order writeToParcel wrote; both values are doubles, so swapping the two reads
     * would silently exchange latitude and longitude.
     */
    protected LocationModel(Parcel in) {
        this.lat = in.readDouble();
        this.lng = in.readDouble();
    }

    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel source) {
            return new LocationModel(source);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };
}
