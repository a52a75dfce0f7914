/*
 * Carries the failure reason of an outgoing call as a single int that is parceled and unparceled
 * through CREATOR.
 */
package com.ralvaza.kamapp.models.call_models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Socket "call_failed": 1 offline or unreachable, 2 busy, 3 rejected.
 */
public class CallFailedModel implements Parcelable {

    public int failedType;

    public CallFailedModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.failedType);
    }

    /**
     * Reads back the only value writeToParcel writes, so the parcel holds just this one int.
     */
    protected CallFailedModel(Parcel in) {
        this.failedType = in.readInt();
    }

    public static final Creator<CallFailedModel> CREATOR = new Creator<CallFailedModel>() {
        @Override
        public CallFailedModel createFromParcel(Parcel source) {
            return new CallFailedModel(source);
        }

        @Override
        public CallFailedModel[] newArray(int size) {
            return new CallFailedModel[size];
        }
    };
}
