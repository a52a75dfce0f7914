/*
 * Parcelable result of a single-file upload, wrapping one FileModel in data; data is the only
 * field written to the parcel.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Upload a file result Model.
 */
public class UploadFileResult extends BaseModel implements Parcelable {
    public FileModel data;

    public UploadFileResult() {
    }

    @Override
    public String toString() {
        return "UploadFileResult{" +
                "data=" + data +
                '}';
    }

    /**
     * readValue reads back the type tag that writeValue stores, so a null data comes back as null
     * and a non-null one is rebuilt with FileModel's class loader.
     */
    protected UploadFileResult(Parcel in) {
        data = (FileModel) in.readValue(FileModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(data);
    }

    public static final Parcelable.Creator<UploadFileResult> CREATOR = new Parcelable.Creator<UploadFileResult>() {
        @Override
        public UploadFileResult createFromParcel(Parcel source) {
            return new UploadFileResult(source);
        }

        @Override
        public UploadFileResult[] newArray(int size) {
            return new UploadFileResult[size];
        }
    };
}
