/*
 * Abstract fragment base for media pages. Each page must report a file id. The editing hooks do
 * nothing by default, and color and drawing mode default to -1, so pages without editing can
 * ignore them.
 */
package com.ralvaza.kamapp.gallery.fragments;

import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.gallery.drawing.TextDrawing;
import com.ralvaza.kamapp.gallery.models.GalleryFile;

public abstract class BaseMediaPagerFragment extends BaseFragment {

    protected GalleryFile file;

    public abstract String getFileId();

    public int getEditColor() {
        return -1;
    }

    public void setEditColor(int color) {
    }

    public void setDrawingMode(int drawingMode) {
    }

    public int getDrawingMode() {
        return -1;
    }

    public void addTextDrawing(String text) {
    }

    public void editTextDrawing(TextDrawing drawing) {
    }

    public void onUndo() {
    }

    public void startPreview() {
    }

    /**
     * Callbacks a page sends to its host when drawings, clipping bounds, text editing, line
     * drawing or zoom state change.
     */
    public interface OnDrawingChangeListener {
        void onDrawingSelectionChanged(boolean isSelected);
        void onClippingBoundsChanged(GalleryFile file);
        void onDrawingListChanged(GalleryFile file);
        void onTextDrawingEdit(TextDrawing drawing);
        void onLineDrawing(boolean isLineDrawing);
        void onZoomStateChange(boolean isZoomed);
    }
}
