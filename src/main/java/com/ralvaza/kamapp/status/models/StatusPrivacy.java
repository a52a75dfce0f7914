/*
 * Privacy settings parceled along with a Status: a list of user ids and an int status.
 * writeToParcel and the Parcel constructor use the same order, the list first then the int. A null
 * list is read back as null by createStringArrayList.
 */
package com.ralvaza.kamapp.status.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StatusPrivacy implements Parcelable {
    public List<String> users;
    public int status;

    public StatusPrivacy() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeStringList(users);
        dest.writeInt(status);
    }

    protected StatusPrivacy(Parcel in) {
        users = in.createStringArrayList();
        status = in.readInt();
    }

    public static final Creator<StatusPrivacy> CREATOR = new Creator<StatusPrivacy>() {
        @Override
        public StatusPrivacy createFromParcel(Parcel source) {
            return new StatusPrivacy(source);
        }

        @Override
        public StatusPrivacy[] newArray(int size) {
            return new StatusPrivacy[size];
        }
    };
}
