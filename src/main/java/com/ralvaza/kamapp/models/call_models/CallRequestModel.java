/*
 * Carries an incoming call request, the calling user and the media type, between components as a
 * Parcelable; the user is written first and the int second, and the Parcel constructor reads them
 * in that order.
 */
package com.ralvaza.kamapp.models.call_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvaza.kamapp.models.UserModel;

/**
 * Socket "call_request": the caller and the media type (2 video, else voice).
 */
public class CallRequestModel implements Parcelable {

    public UserModel user;
    /**
     * Only 2 selects video; any other value, including the default 0, means a voice call.
     */
    public int mediaType;

    public CallRequestModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.mediaType);
    }

    protected CallRequestModel(Parcel in) {
        // A null user was written as a null marker and comes back as null.
        this.user = in.readParcelable(UserModel.class.getClassLoader());
        this.mediaType = in.readInt();
    }

    public static final Creator<CallRequestModel> CREATOR = new Creator<CallRequestModel>() {
        @Override
        public CallRequestModel createFromParcel(Parcel source) {
            return new CallRequestModel(source);
        }

        @Override
        public CallRequestModel[] newArray(int size) {
            return new CallRequestModel[size];
        }
    };
}
