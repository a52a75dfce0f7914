/*
 * A drawing made of one colored path, stored as a SerializablePath so it can be written to a
 * Parcel after the base fields. Its change time is stamped when it is constructed with a color and
 * a path. Neither setDrawingPath nor the Parcel constructor sets it.
 */
package com.ralvaza.kamapp.gallery.drawing;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralvaza.kamapp.gallery.models.SerializablePath;

public class LineDrawing extends Drawing {

    private SerializablePath drawingPath;

    public LineDrawing(int color, SerializablePath path) {
        super(color);
        this.drawingPath = path;
        latestChangeTimestamp = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.drawingPath, flags);
    }

    protected LineDrawing(Parcel in) {
        super(in);
        // This must stay after super(in) to match writeToParcel, which writes the base fields
        // before the path.
        this.drawingPath = in.readParcelable(SerializablePath.class.getClassLoader());
    }

    public static final Parcelable.Creator<LineDrawing> CREATOR = new Parcelable.Creator<LineDrawing>() {
        @Override
        public LineDrawing createFromParcel(Parcel source) {
            return new LineDrawing(source);
        }

        @Override
        public LineDrawing[] newArray(int size) {
            return new LineDrawing[size];
        }
    };

    public Path getDrawingPath() {
        // A null stored path, e.g. one passed as null to the constructor, gives null rather than
        // an empty Path.
        if (drawingPath != null) {
            return drawingPath.getPath();
        }
        return null;
    }

    public void setDrawingPath(SerializablePath path) {
        this.drawingPath = path;
    }

}
