/*
 * Parcelable model for a named sticker category with a title picture and a list of stickers.
 * writeToParcel and the private Parcel constructor must handle fields in the same order: name,
 * mainTitlePic, a presence byte, the list, then the inherited code and time.
 */
package com.ralvaza.kamapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StickerCategory extends BaseModel implements Parcelable{
    public String name;
    public String mainTitlePic;
    public List<Sticker> list;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.mainTitlePic);
        // A flag byte goes before the list so the reader can tell a null list (0) from a present
        // one (1), which may be empty.
        if (list == null){
            dest.writeByte((byte) 0);
        }else{
            dest.writeByte((byte) 1);
            dest.writeList(this.list);
        }
        dest.writeInt(this.code);
        dest.writeLong(this.time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public StickerCategory() {
    }

    private StickerCategory(Parcel in) {
        this.name = in.readString();
        this.mainTitlePic = in.readString();
        // Any byte other than 1 leaves list null, so the flag written by writeToParcel decides
        // between the two cases.
        if (in.readByte() == 1){
            this.list = new ArrayList<>();
            in.readList(this.list, SeenByModel.class.getClassLoader());
        }else{
            this.list = null;
        }
        this.code = in.readInt();
        this.time = in.readLong();
    }

    public static final Creator<StickerCategory> CREATOR = new Creator<StickerCategory>() {
        @Override
        public StickerCategory createFromParcel(Parcel source) {
            return new StickerCategory(source);
        }

        @Override
        public StickerCategory[] newArray(int size) {
            return new StickerCategory[size];
        }
    };
}
