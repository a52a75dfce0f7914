package com.ralvaza.kamapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame with a ring of segments around its child (the status avatar): one segment per status,
 * separated by gaps of borderEmptySpaceAngle degrees, starting at the top and going clockwise.
 * Each segment's colour follows its state in the status array: 0 seen (borderColor), 1 failed
 * (borderColorFailed), 2 new (borderColorNew). The child is inset by the border width plus
 * borderSpacing. A count of 0 draws no ring; a count of 1 draws a full circle.
 */
public class DashStrokeFrameLayout extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int borderColor, borderColorNew, borderColorFailed;
    private float borderWidth, borderSpacing, borderEmptySpaceAngle;
    private int segmentCount;
    private int[] segmentStatus = new int[0];

    public DashStrokeFrameLayout(Context context) {
        super(context);
        init();
    }

    public DashStrokeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setBorderColorNew(int color) {
        borderColorNew = color;
        invalidate();
    }

    public void setBorderColorFailed(int color) {
        borderColorFailed = color;
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        updateInset();
    }

    public void setBorderSpacing(float spacing) {
        borderSpacing = spacing;
        updateInset();
    }

    public void setBorderEmptySpaceAngle(float angle) {
        borderEmptySpaceAngle = angle;
        invalidate();
    }

    public void setBorderSegmentCount(int count) {
        segmentCount = count;
        invalidate();
    }

    public void setBorderSegmentStatusArray(int[] statusArray) {
        segmentStatus = statusArray == null ? new int[0] : statusArray;
        invalidate();
    }

    private void updateInset() {
        int inset = Math.round(borderWidth + borderSpacing);
        setPadding(inset, inset, inset, inset);
        invalidate();
    }

    private int colorOf(int segment) {
        int state = segment < segmentStatus.length ? segmentStatus[segment] : 0;
        if (state == 1) return borderColorFailed;
        if (state == 2) return borderColorNew;
        return borderColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (segmentCount <= 0 || borderWidth <= 0) return;
        float half = borderWidth / 2f;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setStrokeWidth(borderWidth);
        if (segmentCount == 1) {
            paint.setColor(colorOf(0));
            canvas.drawOval(oval, paint);
            return;
        }
        float sweep = (360f - segmentCount * borderEmptySpaceAngle) / segmentCount;
        float start = -90f + borderEmptySpaceAngle / 2f;
        for (int i = 0; i < segmentCount; i++) {
            paint.setColor(colorOf(i));
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep + borderEmptySpaceAngle;
        }
    }
}
