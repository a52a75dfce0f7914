/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper, not served):
 * shows a bitmap fitted to the view with a crop frame the user moves (drag inside) or resizes (drag
 * an edge or corner), turns the bitmap by quarter turns and cuts out the framed part.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** When the thirds lines inside the frame are drawn. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final Matrix imageMatrix = new Matrix();
    /** Crop frame in bitmap pixels. */
    private final RectF cropRect = new RectF();
    private final RectF viewRect = new RectF();
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private float scale = 1f;
    private int touchMode;
    private float lastX;
    private float lastY;
    private final float touchSlop;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        linePaint.setColor(Color.argb(170, 255, 255, 255));
        dimPaint.setColor(Color.argb(150, 0, 0, 0));
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Turns the image clockwise by degrees (a multiple of 90); the frame goes back to the whole image. */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 90 != 0) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** The framed part of the (turned) image, or null without an image. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(cropRect.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(cropRect.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private void updateMatrix() {
        imageMatrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, null);
        imageMatrix.mapRect(viewRect, cropRect);
        canvas.drawRect(0, 0, getWidth(), viewRect.top, dimPaint);
        canvas.drawRect(0, viewRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, viewRect.top, viewRect.left, viewRect.bottom, dimPaint);
        canvas.drawRect(viewRect.right, viewRect.top, getWidth(), viewRect.bottom, dimPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touchMode != 0)) {
            for (int i = 1; i < 3; i++) {
                float x = viewRect.left + viewRect.width() * i / 3f;
                float y = viewRect.top + viewRect.height() * i / 3f;
                canvas.drawLine(x, viewRect.top, x, viewRect.bottom, linePaint);
                canvas.drawLine(viewRect.left, y, viewRect.right, y, linePaint);
            }
        }
        canvas.drawRect(viewRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateMatrix();
                imageMatrix.mapRect(viewRect, cropRect);
                touchMode = edgesAt(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return touchMode != 0;
            case MotionEvent.ACTION_MOVE:
                if (touchMode != 0) {
                    moveBy((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private int edgesAt(float x, float y) {
        if (x < viewRect.left - touchSlop || x > viewRect.right + touchSlop
                || y < viewRect.top - touchSlop || y > viewRect.bottom + touchSlop) {
            return 0;
        }
        int edges = 0;
        if (Math.abs(x - viewRect.left) < touchSlop) edges |= LEFT;
        else if (Math.abs(x - viewRect.right) < touchSlop) edges |= RIGHT;
        if (Math.abs(y - viewRect.top) < touchSlop) edges |= TOP;
        else if (Math.abs(y - viewRect.bottom) < touchSlop) edges |= BOTTOM;
        return edges != 0 ? edges : (viewRect.contains(x, y) ? MOVE : 0);
    }

    /** Moves or resizes the frame by dx, dy bitmap pixels, keeping it inside the image and at least a slop wide. */
    private void moveBy(float dx, float dy) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float min = Math.min(Math.min(w, h), 2 * touchSlop / scale);
        if (touchMode == MOVE) {
            dx = Math.max(-cropRect.left, Math.min(w - cropRect.right, dx));
            dy = Math.max(-cropRect.top, Math.min(h - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
            return;
        }
        if ((touchMode & LEFT) != 0) cropRect.left = Math.max(0, Math.min(cropRect.right - min, cropRect.left + dx));
        if ((touchMode & RIGHT) != 0) cropRect.right = Math.min(w, Math.max(cropRect.left + min, cropRect.right + dx));
        if ((touchMode & TOP) != 0) cropRect.top = Math.max(0, Math.min(cropRect.bottom - min, cropRect.top + dy));
        if ((touchMode & BOTTOM) != 0) cropRect.bottom = Math.min(h, Math.max(cropRect.top + min, cropRect.bottom + dy));
    }
}
