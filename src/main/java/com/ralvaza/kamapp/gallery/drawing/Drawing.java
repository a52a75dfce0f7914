/*
 * Holds the color, visibility and last-change time shared by drawing objects. Only the first two
 * go to a Parcel, read back in the same order: color as an int, then visibility as one byte.
 * latestChangeTimestamp is not parcelled, so a restored drawing reads 0 unless a subclass sets it.
 */
package com.ralvaza.kamapp.gallery.drawing;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Drawing implements Parcelable {

    protected int color;
    protected boolean visible;
    protected long latestChangeTimestamp;

    /**
     * Leaves color at 0 and visible false; only the color constructor makes a drawing visible.
     */
    public Drawing() {
    }

    public Drawing(int color) {
        this.color = color;
        this.visible = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.color);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
    }

    protected Drawing(Parcel in) {
        this.color = in.readInt();
        this.visible = in.readByte() != 0;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getLatestChangeTimestamp() {
        return latestChangeTimestamp;
    }

}
