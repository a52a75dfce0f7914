/*
 * Groups gallery files under a name and keeps one file separately as latestFile, carrying
 * everything through a Parcel. The Parcel constructor reads name, latestFile and then the file
 * list in the order writeToParcel writes them. The list goes through typed-list calls built with
 * GalleryFile.CREATOR, while latestFile is parcelled as its own Parcelable.
 */
package com.ralvaza.kamapp.gallery.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Class representing group of images/videos.
 */
public class GalleryFolder implements Parcelable {
    public String name;
    public GalleryFile latestFile;
    public List<GalleryFile> files;

    public GalleryFolder(String name, GalleryFile latestFile, List<GalleryFile> files) {
        this.name = name;
        this.latestFile = latestFile;
        this.files = files;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeParcelable(this.latestFile, flags);
        // writeTypedList pairs with createTypedArrayList and GalleryFile.CREATOR in the Parcel
        // constructor.
        dest.writeTypedList(this.files);
    }

    protected GalleryFolder(Parcel in) {
        this.name = in.readString();
        this.latestFile = in.readParcelable(GalleryFile.class.getClassLoader());
        this.files = in.createTypedArrayList(GalleryFile.CREATOR);
    }

    public static final Parcelable.Creator<GalleryFolder> CREATOR = new Parcelable.Creator<GalleryFolder>() {
        @Override
        public GalleryFolder createFromParcel(Parcel source) {
            return new GalleryFolder(source);
        }

        @Override
        public GalleryFolder[] newArray(int size) {
            return new GalleryFolder[size];
        }
    };

    /**
     * Leaves name, latestFile and files null until the caller sets them.
     */
    public GalleryFolder() {}
}
