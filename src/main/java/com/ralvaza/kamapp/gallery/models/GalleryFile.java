/*
 * Holds one gallery image or video with its paths, size, timing and a list of overlay edits, and
 * carries it between Android components as a Parcel. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together.
 * drawOverlayToCanvas scales the line and text drawings in editList from clipping-bounds space
 * onto a canvas, and undoLastChange removes the newest line drawing. Items sort newest first by
 * dateAdded and count as equal when their paths match.
 */
package com.ralvaza.kamapp.gallery.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.drawing.Drawing;
import com.ralvaza.kamapp.gallery.drawing.LineDrawing;
import com.ralvaza.kamapp.gallery.drawing.TextDrawing;

import java.io.File;
import java.util.ArrayList;

/**
 * Class representing an image or a video.
 */

public class GalleryFile implements Parcelable, Comparable<GalleryFile> {

    /**
     * Types of file.
     */
    public enum Type {
        IMAGE, VIDEO
    }

    public String _id;
    public String path;
    public String thumbPath;
    public String overlayFilePath;
    public Type fileType;
    public String description;
    public boolean isSelected;
    public long duration;
    public long startTime;
    /**
     * The three field constructors never set this, so it stays -1 there, while the copy and Parcel
     * constructors overwrite it.
     */
    public long endTime = -1;
    public int originalWidth;
    public int originalHeight;
    public long dateAdded;
    /**
     * Raw list: undoLastChange and drawOverlayToCanvas test each entry with instanceof and skip
     * anything that is not a matching Drawing subtype.
     */
    public ArrayList editList;
    public int pickedColor;
    /**
     * drawOverlayToCanvas takes its scale from this box's width or height and uses left and top as
     * the origin for text positions.
     */
    public RectF clippingBounds;


    /**
     * Reads in the same sequence writeToParcel writes; a field added to one method must be added
     * at the same position in the other.
     */
    protected GalleryFile(Parcel in) {
        this._id = in.readString();
        this.path = in.readString();
        this.thumbPath = in.readString();
        this.overlayFilePath = in.readString();
        int tmpFileType = in.readInt();
        // A -1 written for a null fileType maps back to null; any other value indexes
        // Type.values(), so reordering the enum constants changes how old parcels decode.
        this.fileType = tmpFileType == -1 ? null : GalleryFile.Type.values()[tmpFileType];
        this.description = in.readString();
        this.isSelected = in.readByte() != 0;
        this.duration = in.readLong();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.originalWidth = in.readInt();
        this.originalHeight = in.readInt();
        this.dateAdded = in.readLong();
        // The Drawing class loader is passed so the list entries written by writeList can be
        // rebuilt as their drawing classes.
        editList = in.readArrayList(Drawing.class.getClassLoader());
        this.pickedColor = in.readInt();
        this.clippingBounds = in.readParcelable(RectF.class.getClassLoader());
    }

    /**
     * editList becomes a new ArrayList holding the same element references, so the Drawing objects
     * themselves are shared with the source.
     */
    public GalleryFile(GalleryFile other) {
        this._id = other._id;
        this.path = other.path;
        this.thumbPath = other.thumbPath;
        this.overlayFilePath = other.overlayFilePath;
        this.fileType = other.fileType;
        this.description = other.description;
        this.isSelected = other.isSelected;
        this.duration = other.duration;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.originalWidth = other.originalWidth;
        this.originalHeight = other.originalHeight;
        this.dateAdded = other.dateAdded;
        this.pickedColor = other.pickedColor;
        // The copy gets its own RectF, so later changes to one object's bounds do not touch the
        // other.
        this.clippingBounds = new RectF(other.clippingBounds);
        if (other.editList != null)
            this.editList = new ArrayList(other.editList);
    }

    /**
     * Fields not passed in keep Java defaults: strings, editList and clippingBounds stay null, and
     * endTime stays -1.
     */
    public GalleryFile(String path, Type type,  String id, long duration, int originalWidth,
                       int originalHeight, long dateAdded) {
        _id = id;
        this.path = path;
        this.fileType = type;
        this.duration = duration;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.dateAdded = dateAdded;
    }

    /**
     * Without dimensions, originalWidth and originalHeight stay 0.
     */
    public GalleryFile(String path, Type type,  String id, long duration, long dateAdded) {
        _id = id;
        this.path = path;
        this.fileType = type;
        this.duration = duration;
        this.dateAdded = dateAdded;
    }

    public GalleryFile(String path, Type type, String id, long dateAdded) {
        _id = id;
        this.path = path;
        this.fileType = type;
        this.dateAdded = dateAdded;
    }

    public static final Creator<GalleryFile> CREATOR = new Creator<GalleryFile>() {
        @Override
        public GalleryFile createFromParcel(Parcel in) {
            return new GalleryFile(in);
        }

        @Override
        public GalleryFile[] newArray(int size) {
            return new GalleryFile[size];
        }
    };

    /**
     * An explicit thumbPath wins; otherwise a cached file named by _id is used only if it exists
     * on disk, and null means neither is available.
     */
    public String getThumbPath() {
        String res = null;

        if (!TextUtils.isEmpty(thumbPath))
            return thumbPath;
        else {
            res = GalleryActivity.getGalleryCachePath() + "/" + _id;
            File f = new File(res);
            if (f.exists())
                return res;
        }

        return null;
    }

    /**
     * Finds the drawing with the largest getLatestChangeTimestamp; the strict greater-than keeps
     * the first of equal timestamps, so for 5, 9, 9 the first 9 is picked. It is removed only when
     * it is a LineDrawing.
     */
    public void undoLastChange() {
        Drawing lastDrawingToModify = null;
        long maxTime = Long.MIN_VALUE;

        if (editList == null || editList.isEmpty())
            return;

        for (Object obj : editList) {
            if (!(obj instanceof Drawing))
                continue;
            Drawing drawing = (Drawing) obj;
            long currentChangeTimestamp = drawing.getLatestChangeTimestamp();
            if (currentChangeTimestamp > maxTime) {
                lastDrawingToModify = drawing;
                maxTime = currentChangeTimestamp;
            }
        }

        if (lastDrawingToModify instanceof LineDrawing) {
            editList.remove(lastDrawingToModify);
        } else if (lastDrawingToModify instanceof  TextDrawing) {

        }
    }

    /**
     * Truncates to int and returns 0 without bounds; for left 10.5 and right 110.2 the width 99.7
     * becomes 99.
     */
    public int getClippingWidth() {
        if (clippingBounds != null)
            return (int)(clippingBounds.right - clippingBounds.left);
        return 0;
    }

    public int getClippingHeight() {
        if (clippingBounds != null)
            return (int)(clippingBounds.bottom - clippingBounds.top);
        return 0;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * k maps clipping-bounds units to canvas pixels using the canvas's longer side; a 1080x1920
     * canvas with clipping height 960 gives k = 2.
     */
    public void drawOverlayToCanvas(Canvas canvas, Paint drawingPaint, Paint textPaint, int textSize) {
        float k;

        if (canvas.getWidth() > canvas.getHeight())
            k = canvas.getWidth() / (float)getClippingWidth();
        else
            k = canvas.getHeight() / (float)getClippingHeight();

        if (editList == null)
            return;

        // The caller's stroke width is saved so it can be put back after the loop; the colours and
        // text size set below stay changed.
        float baseStrokeWidth = drawingPaint.getStrokeWidth();

        // For each item in edit list:
        for (Object obj : editList) {
            // If item is drawing:
            if (obj instanceof LineDrawing) {
                // Draw it.
                drawingPaint.setColor(((Drawing) obj).getColor());
                drawingPaint.setStrokeWidth(baseStrokeWidth*k);
                Matrix transformMatrix = new Matrix();
                // The stored path is copied first, so scaling here never alters the drawing's own
                // path.
                Path newPath = new Path(((LineDrawing) obj).getDrawingPath());
                // Line paths are only scaled about the origin by k, with no shift by
                // clippingBounds, unlike text below.
                transformMatrix.setScale(k, k);
                newPath.transform(transformMatrix);
                canvas.drawPath(newPath, drawingPaint);
            } else if (obj instanceof TextDrawing) {
                TextDrawing textDrawing = (TextDrawing) obj;
                textPaint.setColor(((Drawing) obj).getColor());
                // Text bounds are measured at the unscaled size, then the paint is set to the
                // scaled size for the actual draw.
                textPaint.setTextSize(textSize*textDrawing.getScale());
                Rect textBounds = new Rect();
                textPaint.getTextBounds(textDrawing.getText(), 0, textDrawing.getText().length(), textBounds);
                textPaint.setTextSize(textSize*textDrawing.getScale()*k);
                float drawTextX = textDrawing.centerX() - clippingBounds.left;
                // drawText places the baseline at y, so half the measured height is added; with
                // centerY 200, top 50 and height 20 this gives 160, drawn at 320 when k is 2.
                float drawTextY = textDrawing.centerY() - clippingBounds.top + textBounds.height()/2.0f;
                float centerX = (textDrawing.centerX() - clippingBounds.left);
                float centerY = (textDrawing.centerY() - clippingBounds.top);
                // save and restore keep the rotation limited to this one text item.
                canvas.save();
                canvas.rotate(textDrawing.getRotation(), centerX*k, centerY*k);
                canvas.drawText(textDrawing.getText(), drawTextX*k, drawTextY*k, textPaint);
                canvas.restore();
            }
        }
        drawingPaint.setStrokeWidth(baseStrokeWidth);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.path);
        dest.writeString(this.thumbPath);
        dest.writeString(this.overlayFilePath);
        // A null fileType is written as -1 so the reader can tell it apart from ordinal 0.
        dest.writeInt(this.fileType == null ? -1 : this.fileType.ordinal());
        dest.writeString(this.description);
        dest.writeByte(this.isSelected ? (byte) 1:(byte) 0);
        dest.writeLong(this.duration);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.originalWidth);
        dest.writeInt(this.originalHeight);
        dest.writeLong(this.dateAdded);
        dest.writeList(editList);
        dest.writeInt(this.pickedColor);
        // Written last, so the Parcel constructor must read it last.
        dest.writeParcelable(this.clippingBounds, flags);
    }

    @Override
    public int compareTo(@NonNull GalleryFile obj) {
        // Negating the comparison sorts newer dateAdded first: for 100 against 200 the result is
        // 1, so 100 comes after 200.
        return -Long.compare(dateAdded, obj.dateAdded);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality depends only on path, so two copies with different edits or ids still compare
        // equal.
        if (obj instanceof GalleryFile)
            return ((GalleryFile) obj).path.equals(path);

        return false;
    }
}
