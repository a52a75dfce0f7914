/*
 * Each draw rebuilds one shared Path from the view's current size. It first serves as a clip over
 * the full bounds while the superclass draws the image. If a border is set, the same Path is then
 * reused for a stroke inset by half its width. The saved canvas state is restored before the
 * border is drawn, so the clip no longer applies to the stroke.
 */
package com.ralvaza.kamapp.view.roundimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView clipped to rounded corners (setCornerRadius, in pixels) or to an oval (setOval), with
 * an optional border of setBorderWidth pixels in setBorderColor drawn along the same shape.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cornerRadius;
    private float borderWidth;
    private boolean oval;

    public RoundedImageView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(float width) {
        this.borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * Oval wins over cornerRadius when both are set, and a radius of 0 gives a plain rectangle.
     */
    private void shape(Path path, RectF rect) {
        path.reset();
        if (oval) path.addOval(rect, Path.Direction.CW);
        else path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        shape(clip, bounds);
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        if (borderWidth > 0) {
            float half = borderWidth / 2f;
            // A stroke straddles its path, so insetting by half the width keeps the whole line
            // inside the view. For example, width 4 on a 100×100 view strokes along 2..98 and
            // paints 0..100.
            bounds.inset(half, half);
            shape(clip, bounds);
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawPath(clip, borderPaint);
        }
    }
}
