/*
 * Parcelable result of a multi-file upload, holding a list of FileModel in data; data is the only
 * field written to the parcel.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Upload some files result Model
 */
public class UploadMultipleFilesResult extends BaseModel implements Parcelable {
    public List<FileModel> data;

    public UploadMultipleFilesResult() {
    }

    @Override
    public String toString() {
        return "UploadFileResult{" +
                "data=" + data +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes a count and then each element, and writes a count of -1 for a null
        // list.
        dest.writeTypedList(data);
    }

    protected UploadMultipleFilesResult(Parcel in) {
        // createTypedArrayList rebuilds each element through FileModel.CREATOR and returns null
        // when it reads a count of -1, so it mirrors writeToParcel.
        data = in.createTypedArrayList(FileModel.CREATOR);
    }

    public static final Parcelable.Creator<UploadMultipleFilesResult> CREATOR = new Parcelable.Creator<UploadMultipleFilesResult>() {
        @Override
        public UploadMultipleFilesResult createFromParcel(Parcel source) {
            return new UploadMultipleFilesResult(source);
        }

        @Override
        public UploadMultipleFilesResult[] newArray(int size) {
            return new UploadMultipleFilesResult[size];
        }
    };
}
