/*
 * A PhotoView that sends every touch, plus an extra drawing pass, to a DrawingManager, so drawings
 * are painted over the shown image. On the first draw after creation, or after
 * invalidateClippingBounds, it measures where the image sits on screen and passes those bounds to
 * the manager and to the outside listener. Setters for colour, mode, text drawings, undo and the
 * active file go straight to the manager. The manager's change callbacks come back through this
 * view and are relayed to the listener given to setListener.
 */
package com.ralvaza.kamapp.gallery.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.ralvaza.kamapp.gallery.drawing.Drawing;
import com.ralvaza.kamapp.gallery.drawing.DrawingManager;
import com.ralvaza.kamapp.gallery.drawing.TextDrawing;
import com.ralvaza.kamapp.gallery.models.GalleryFile;

import java.util.List;

public class EditablePhotoView extends PhotoView implements DrawingManager.OnDrawingsChangedListener {

    private DrawingManager drawingManager;
    private RectF clippingBounds;
    /**
     * Stays false until onDraw fills clippingBounds; invalidateClippingBounds clears it so the
     * next draw recomputes the bounds from the current drawable and image matrix.
     */
    private boolean clippingBoundsSet = false;
    private GalleryFile currentFile;
    private DrawingManager.OnDrawingsChangedListener listener;

    public EditablePhotoView(Context context) {
        super(context);
        init(context, null, -1);
    }

    public EditablePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public EditablePhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        drawingManager = new DrawingManager(context, this, this);
        // Allocated once and then refilled in place by getImageBounds, so the manager and listener
        // get the same RectF instance each time.
        clippingBounds = new RectF();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go only to the drawing manager; super.onTouchEvent is never called, so
        // PhotoView's own gesture handling is not reached from this method.
        return drawingManager.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bounds are taken inside onDraw, after super.onDraw has drawn the image with its matrix;
        // invalidate() requests one more frame so the manager draws using the new bounds.
        if (!clippingBoundsSet) {
            clippingBoundsSet = true;
            getImageBounds(this, clippingBounds);
            drawingManager.setClippingBounds(clippingBounds);
            if (listener != null) {
                listener.onClippingBoundsChanged(clippingBounds);
            }
            invalidate();
        }

        // Drawings are painted after the image, so they appear on top of it.
        drawingManager.onDraw(canvas);

    }

    public int getCurrentColor() {
        return drawingManager.getCurrentColor();
    }

    public void setCurrentColor(int currentColor) {
        drawingManager.setCurrentColor(currentColor);
    }

    public int getDrawingMode() {
        return drawingManager.getDrawingMode();
    }

    public void setDrawingMode(int drawingMode) {
        drawingManager.setDrawingMode(drawingMode);
    }

    public void addTextDrawing(String text) {
        drawingManager.addTextDrawing(text);
    }

    public void editTextDrawing(TextDrawing textDrawing) {
        drawingManager.editTextDrawing(textDrawing);
    }

    public void deleteTextDrawing(TextDrawing textDrawing) {
        drawingManager.deleteTextDrawing(textDrawing);
    }

    /**
     * Maps the drawable's bounds through the image matrix to get the image's on-screen rectangle.
     * Example: bounds (0,0,1000,500) with scale 0.5 and translation (40,100) become
     * (40,100,540,350). With no drawable, rectF is left as it was.
     */
    public void getImageBounds(ImageView imageView, RectF rectF) {
        Drawable imageDrawable = imageView.getDrawable();
        if (imageDrawable != null) {
            Matrix imageMatrix = imageView.getImageMatrix();
            rectF.set(new RectF(imageDrawable.getBounds()));
            imageMatrix.mapRect(rectF);
        }
    }

    public void setCurrentFile(GalleryFile currentFile) {
        this.currentFile = currentFile;
        // The manager is told about the new file on every call, and the file is also kept here.
        drawingManager.setActiveFile(currentFile);
    }

    public void setListener(DrawingManager.OnDrawingsChangedListener listener) {
        this.listener = listener;
    }

    public void invalidateClippingBounds() {
        clippingBoundsSet = false;
    }

    public void onUndo() {
        drawingManager.onUndo();
    }

    /**
     * Left empty; this view reports clipping bounds to its listener itself, from onDraw.
     */
    @Override
    public void onClippingBoundsChanged(RectF clippingBounds) {
    }

    /**
     * This and each callback below passes the manager's event to the outside listener when one is
     * set and drops it otherwise.
     */
    @Override
    public void onDrawingsChanged(List<Drawing> drawings) {
        if (listener != null) {
            listener.onDrawingsChanged(drawings);
        }
    }

    @Override
    public void onDrawingSelectionChanged(boolean cancelMode) {
        if (listener != null) {
            listener.onDrawingSelectionChanged(cancelMode);
        }
    }

    @Override
    public void onTextDrawingEdit(TextDrawing textDrawing) {
        if (listener != null) {
            listener.onTextDrawingEdit(textDrawing);
        }
    }

    @Override
    public void onTextDrawingMoved(TextDrawing textDrawing, float dx, float dy) {
        if (listener != null) {
            listener.onTextDrawingMoved(textDrawing, dx, dy);
        }
    }

    @Override
    public void onLineDrawing(boolean lineDrawing) {
        if (listener != null) {
            listener.onLineDrawing(lineDrawing);
        }
    }
}
