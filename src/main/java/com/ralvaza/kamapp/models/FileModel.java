/*
 * Pairs the details of a file with the details of its thumbnail and sends both through a Parcel.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FileModel implements Parcelable {

    public FileModelDetails file;
    public FileModelDetails thumb;

    public FileModel() {
    }

    @Override
    public String toString() {
        return "UploadFile{" +
                "file=" + file +
                ", thumb=" + thumb +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue puts a type tag before each object, so either field may be null. readValue
        // then restores it as null.
        dest.writeValue(this.file);
        dest.writeValue(this.thumb);
    }

    protected FileModel(Parcel in) {
        // readValue returns Object, so the result is cast back. Using FileModelDetails' class
        // loader lets the Parcelable tag be resolved to that class.
        this.file = (FileModelDetails) in.readValue(FileModelDetails.class.getClassLoader());
        this.thumb = (FileModelDetails) in.readValue(FileModelDetails.class.getClassLoader());
    }

    public static final Parcelable.Creator<FileModel> CREATOR = new Parcelable.Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel source) {
            return new FileModel(source);
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };
}
