/*
 * Holds a text label that can be moved, scaled and rotated. Its box is kept as
 * left/top/right/bottom, with a scale factor about the box center and a rotation in degrees.
 * getRotatedPoints turns these values into four corners, and isPointInDrawing uses those corners
 * for hit testing. The constructor and setText store full snapshots in a map keyed by time in
 * milliseconds. removeChange drops one snapshot and restores the newest one left. Parcel support
 * writes the Drawing fields first, then the text fields, and leaves the history out.
 */
package com.ralvaza.kamapp.gallery.drawing;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TextDrawing extends Drawing {

    private String text;
    private float scale;
    private float rotation;
    private float left;
    private float top;
    private float right;
    private float bottom;
    /**
     * Snapshots keyed by capture time in milliseconds. Two snapshots taken in the same millisecond
     * share a key, so the later one replaces the earlier.
     */
    private Map<Long, TextDrawing> changeHistory;

    /**
     * Leaves changeHistory and rotatedPoints null; addHistoryEntry and getRotatedPoints create
     * them when first needed. getTextDrawing builds its snapshots through this constructor.
     */
    public TextDrawing() {
    }

    public TextDrawing(int color, String text, float left, float top, float right, float bottom) {
        super(color);
        this.text = text;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        scale = 1;
        rotation = 0;
        // The corner fields are initialised before this body runs, so the array wraps four live
        // PointF objects that getRotatedPoints later overwrites.
        rotatedPoints = new PointF[] {topLeft, topRight, bottomRight, bottomLeft};
        changeHistory = new HashMap<>();
        // The first snapshot records the initial state, so undo can go back to it.
        addHistoryEntry();
    }

    public String getText() {
        return text;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Only the constructor and setText record a snapshot. offset, scale, rotateBy, setBounds and
     * setRotation change fields without one, so addHistoryEntry has to be called for those changes
     * to be undoable.
     */
    public void setText(String text) {
        this.text = text;
        addHistoryEntry();
    }

    /**
     * Example: with a scaled density of 2, 56sp becomes 112 px, and at scale 1.5 the result is
     * 168.
     */
    public float getTextSize(Context context) {
        if (context == null) return -1;
        // 56sp converted to whole pixels, then scaled
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56f, context.getResources().getDisplayMetrics()) * getScale();
    }

    /**
     * Rotates the drawing by the specified angle, keeping the rotation within [0, 360).
     *
     * @param angle the angle
     */
    public void rotateBy(float angle) {
        // Java's % keeps the sign of the dividend. 350 + 20 gives 370 % 360 = 10, while 10 - 40
        // gives -30, which the next step lifts to 330.
        rotation += angle;
        rotation = rotation % 360;
        if (rotation < 0) rotation += 360;
    }

    public void offset(float dx, float dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
     * Multiplies rather than replaces, so two calls with 2 give a scale of 4. The bounds stay
     * unscaled; scaling is applied about the center in getPoints and getRotatedPoints.
     */
    public void scale(float s) {
        scale *= s;
    }

    public void setBounds(float l, float t, float r, float b) {
        left = l;
        right = r;
        top = t;
        bottom = b;
    }

    /**
     * Returns the x-coordinate of the center of the rectangle represented by this TextDrawing.
     *
     * @return x-coordinate of the center of this rectangle
     */
    public float centerX() {
        // Uses the unscaled bounds; scale and rotation are both applied around this point.
        return getLeft() + (getRight() - getLeft()) / 2;
    }

    /**
     * Returns the y-coordinate of the center of the rectangle represented by this TextDrawing.
     *
     * @return y-coordinate of the center of this rectangle
     */
    public float centerY() {
        return getTop() + (getBottom() - getTop()) / 2;
    }

    public boolean isPointInDrawing(float x, float y) {
        // project the point onto the two sides of the rotated rectangle meeting at the bottom-left corner
        PointF[] points = getRotatedPoints();
        PointF leftTop = points[0];
        PointF rightTop = points[1];
        PointF rightBottom = points[2];
        PointF leftBottom = points[3];

        float AB[] = new float[] {rightBottom.x - leftBottom.x, rightBottom.y - leftBottom.y};
        float AD[] = new float[] {leftTop.x - leftBottom.x, leftTop.y - leftBottom.y};
        float AM[] = new float[] {x - leftBottom.x, y - leftBottom.y};

        double AM_dot_AB = (AM[0] * AB[0]) + (AM[1] * AB[1]);
        double AB_dot_AB = (AB[0] * AB[0]) + (AB[1] *AB[1]);
        double AM_dot_AD = (AM[0] * AD[0]) + (AM[1] * AD[1]);
        double AD_dot_AD = (AD[0] * AD[0]) + (AD[1] * AD[1]);

        // Example: an unrotated box from 0 to 10 at scale 1 has bottom-left (0,10), AB (10,0) and
        // AD (0,-10). Point (5,5) gives AM (5,-5), and both dot products are 50, inside 0..100, so
        // it hits. Points exactly on an edge fail the strict comparisons.
        return 0 < AM_dot_AB && AM_dot_AB < AB_dot_AB && 0 < AM_dot_AD && AM_dot_AD < AD_dot_AD;
    }

    private PointF gePoint(float x, float y) {
        return new PointF(x, y);
    }

    /**
     * Same rotation as rotatePoint, but returns a new array instead of writing into a PointF.
     */
    private float[] rotateVector(float[] point, float angle) {
        float x = (point[0] - centerX());
        float y = (point[1] - centerY());
        float xx = (float) (Math.cos(Math.toRadians(angle)) * x - Math.sin(Math.toRadians(angle)) * y);
        float yy = (float) (Math.sin(Math.toRadians(angle)) * x + Math.cos(Math.toRadians(angle)) * y);
        return new float[]{xx + centerX(), yy + centerY()};
    }

    /**
     * Rotates (x, y) by angle degrees around the box center and writes the result into point. With
     * y pointing down on screen, positive angles turn clockwise.
     */
    private void rotatePoint(PointF point, float x, float y, float angle) {
        float rx = (x - centerX());
        float ry = (y - centerY());
        float xx = (float) (Math.cos(Math.toRadians(angle)) * rx - Math.sin(Math.toRadians(angle)) * ry);
        float yy = (float) (Math.sin(Math.toRadians(angle)) * rx + Math.cos(Math.toRadians(angle)) * ry);
        point.set(xx + centerX(), yy + centerY());
    }

    /**
     * Corners scaled about the center but not rotated, as new objects on each call. Example: left
     * 0, right 10 and scale 2 put the left edge at 5 - 5*2 = -5 and the right edge at 15.
     */
    public PointF[] getPoints() {
        PointF topLeft = gePoint(centerX() - (centerX() - getLeft()) * getScale(), centerY() - (centerY() - getTop()) * getScale());
        PointF topRight = gePoint(centerX() + (getRight() - centerX()) * getScale(), centerY() - (centerY() - getTop()) * getScale());
        PointF bottomLeft = gePoint(centerX() - (centerX() - getLeft()) * getScale(), centerY() + (getBottom() - centerY()) * getScale());
        PointF bottomRight = gePoint(centerX() + (getRight() - centerX()) * getScale(), centerY() + (getBottom() - centerY()) * getScale());

        return new PointF[] {topLeft, topRight, bottomRight, bottomLeft};
    }

    /**
     * Reused corner objects. Each getRotatedPoints call overwrites them, so a caller holding the
     * returned array sees its contents change.
     */
    private PointF topLeft = new PointF();
    private PointF topRight = new PointF();
    private PointF bottomRight = new PointF();
    private PointF bottomLeft = new PointF();
    private PointF[] rotatedPoints;

    public PointF[] getRotatedPoints() {
        // Instances from the no-arg or Parcel constructor reach this point with a null array.
        if (rotatedPoints == null) rotatedPoints = new PointF[] {topLeft, topRight, bottomRight, bottomLeft};

        rotatePoint(topLeft, centerX() - (centerX() - getLeft()) * getScale(), centerY() - (centerY() - getTop()) * getScale(), getRotation());
        rotatePoint(topRight, centerX() + (getRight() - centerX()) * getScale(), centerY() - (centerY() - getTop()) * getScale(), getRotation());
        rotatePoint(bottomRight, centerX() + (getRight() - centerX()) * getScale(), centerY() + (getBottom() - centerY()) * getScale(), getRotation());
        rotatePoint(bottomLeft, centerX() - (centerX() - getLeft()) * getScale(), centerY() + (getBottom() - centerY()) * getScale(), getRotation());

        return rotatedPoints;
    }

    /**
     * Returns true when the history is empty afterwards. An unknown key or -1 changes nothing.
     * When entries remain, every field is restored from the newest one; when none remain, the
     * current values stay.
     */
    public boolean removeChange(long historyEntry) {
        if (changeHistory == null || !changeHistory.containsKey(historyEntry) || historyEntry == -1)
            return changeHistory != null && changeHistory.isEmpty();
        changeHistory.remove(historyEntry);
        TextDrawing lastEntry = changeHistory.get(getLatestChangeTimestamp());
        if (lastEntry != null) {
            text = lastEntry.text;
            left = lastEntry.left;
            top = lastEntry.top;
            right = lastEntry.right;
            bottom = lastEntry.bottom;
            scale = lastEntry.scale;
            rotation = lastEntry.rotation;
        }
        return changeHistory != null && changeHistory.isEmpty();
    }

    /**
     * Creates the map when absent, as for instances from the no-arg or Parcel constructor.
     */
    public void addHistoryEntry() {
        if (changeHistory == null) changeHistory = new HashMap<>();
        TextDrawing t = getTextDrawing(this);
        // The snapshot's inherited timestamp doubles as its map key.
        t.latestChangeTimestamp = System.currentTimeMillis();
        changeHistory.put(t.latestChangeTimestamp, t);
    }

    /**
     * Copies only the fields declared in this class, not the history, so the snapshot's own
     * changeHistory stays null.
     */
    public static TextDrawing getTextDrawing(TextDrawing src) {
        TextDrawing t = new TextDrawing();
        t.text = src.text;
        t.left = src.left;
        t.top = src.top;
        t.right = src.right;
        t.bottom = src.bottom;
        t.scale = src.scale;
        t.rotation = src.rotation;
        return t;
    }

    @Override
    public long getLatestChangeTimestamp() {
        // Newest key wins. An empty map falls back to the latestChangeTimestamp field.
        // A null map also falls back to the field.
        if (changeHistory == null) return latestChangeTimestamp;
        long max = Long.MIN_VALUE;
        Set<Long> listOfKeys = changeHistory.keySet();
        for (Long l : listOfKeys)
            if (l > max) max = l;
        return max != Long.MIN_VALUE ? max : latestChangeTimestamp;
    }

    /**
     * Reads in exactly the order writeToParcel writes. History and corner points are not restored.
     */
    protected TextDrawing(Parcel in) {
        super(in);
        text = in.readString();
        left = in.readFloat();
        top = in.readFloat();
        right = in.readFloat();
        bottom = in.readFloat();
        scale = in.readFloat();
        rotation = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeFloat(scale);
        dest.writeFloat(rotation);
    }

    public static final Parcelable.Creator<TextDrawing> CREATOR = new Parcelable.Creator<TextDrawing>() {
        @Override
        public TextDrawing createFromParcel(Parcel in) {
            return new TextDrawing(in);
        }

        @Override
        public TextDrawing[] newArray(int size) {
            return new TextDrawing[size];
        }
    };
}
