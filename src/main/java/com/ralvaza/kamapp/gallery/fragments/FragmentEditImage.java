/*
 * Shows one gallery image in a zoomable EditablePhotoView and relays editing between the view and
 * the host. newInstance stores the file in the arguments, and onCreateView reads it back.
 * onCreateView then configures zoom from 1 to 5 and wires a drawing listener that copies drawings
 * and clipping bounds into the file and forwards events. Last, it loads the image with Glide.
 * drawingListener is set only when the activity is a MediaEditorActivity and is cleared on detach,
 * so each forward checks it for null. The public editing methods delegate to photoView and do
 * nothing before the view exists.
 */
package com.ralvaza.kamapp.gallery.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.MediaEditorActivity;
import com.ralvaza.kamapp.gallery.drawing.Drawing;
import com.ralvaza.kamapp.gallery.drawing.DrawingManager;
import com.ralvaza.kamapp.gallery.drawing.TextDrawing;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.views.EditablePhotoView;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentEditImage extends BaseMediaPagerFragment {

    private String mScaledPath;
    private GalleryFile file;
    private EditablePhotoView photoView;
    private OnDrawingChangeListener drawingListener;
    private ImageView ivDeleteDrawing;
    private TextDrawing drawingToDelete;
    private String fileName;

    public static FragmentEditImage newInstance(GalleryFile file) {
        FragmentEditImage frag = new FragmentEditImage();
        Bundle args = new Bundle();
        // The key must match the one read in onCreateView.
        args.putParcelable("FILE", file);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_image, container, false);
        file = getArguments().getParcelable("FILE");
        ivDeleteDrawing = view.findViewById(R.id.ivDeleteDrawing);
        photoView = view.findViewById(R.id.photoView);
        photoView.setMaximumScale(5f);
        photoView.setMinimumScale(1f);
        photoView.setZoomable(true);
        photoView.setCurrentFile(file);
        photoView.setListener(new DrawingManager.OnDrawingsChangedListener() {
            @Override
            public void onDrawingsChanged(List<Drawing> drawings) {
                // Copies the list, so later changes to the view's list do not alter file.editList.
                file.editList = new ArrayList<>(drawings);
                if (drawingListener == null) return;
                drawingListener.onDrawingListChanged(file);
            }

            @Override
            public void onDrawingSelectionChanged(boolean selected) {
                if (drawingListener != null) {
                    drawingListener.onDrawingSelectionChanged(selected);
                    // The delete icon is shown only while a drawing is selected and a host is
                    // listening.
                    ivDeleteDrawing.setVisibility(selected ? View.VISIBLE : View.GONE);
                }
                // Text that was moved over the delete icon is deleted once the selection is lost.
                if (!selected && drawingToDelete != null) photoView.deleteTextDrawing(drawingToDelete);
            }

            @Override
            public void onTextDrawingEdit(TextDrawing drawing) {
                if (drawingListener != null) drawingListener.onTextDrawingEdit(drawing);
            }

            @Override
            public void onTextDrawingMoved(TextDrawing drawing, float x, float y) {

                // Marks the drawing for deletion when x is strictly between 0 and the icon's
                // width, and y is strictly between 0 and its height. Both must hold.
                if (x > 0 && x < ivDeleteDrawing.getWidth() &&
                        y > 0 && y < ivDeleteDrawing.getHeight()){
                    ivDeleteDrawing.setBackgroundResource(R.drawable.circle_quarter_red);
                    drawingToDelete = drawing;
                } else {
                    // Leaving the icon's area clears both the highlight and the pending deletion.
                    ivDeleteDrawing.setBackground(null);
                    drawingToDelete = null;
                }
            }

            @Override
            public void onLineDrawing(boolean isLineDrawing) {
                if (drawingListener != null) drawingListener.onLineDrawing(isLineDrawing);
            }

            @Override
            public void onClippingBoundsChanged(RectF bounds) {
                // Copies the rectangle, so the file does not share the view's instance.
                file.clippingBounds = new RectF(bounds);
                if (drawingListener == null) return;
                drawingListener.onClippingBoundsChanged(file);
            }
        });
        // Example: at scale 1.0 a step of 1.2 gives 1.2, which counts as zoomed; at scale 1.1 a
        // step of 0.9 gives 0.99, which does not.
        photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                // Reports zoomed while the resulting scale (current scale times the step) is above 1;
                // the host stops paging then.
                if (drawingListener != null) drawingListener.onZoomStateChange(photoView.getScale() * scaleFactor > 1);
            }
        });
        // fileName has to be set before setImage builds the scaled path from it.
        fileName = Uri.parse(file.path).getLastPathSegment();
        setImage(file.path, false);
        photoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes to the view's own handler, and its result tells Android whether
                // the event was consumed.
                return photoView.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MediaEditorActivity host receives callbacks; any other activity leaves the
        // listener null.
        if (getActivity() instanceof MediaEditorActivity) drawingListener = (MediaEditorActivity) getActivity();
    }

    @Override
    public void onDetach() {
        drawingListener = null;
        super.onDetach();
    }

    @Override
    public String getFileId() {
        return file != null ? file._id : null;
    }

    @Override
    public int getEditColor() {
        // Transparent is returned before the view is created.
        return photoView != null ? photoView.getCurrentColor() : Color.TRANSPARENT;
    }

    @Override
    public void setEditColor(int color) {
        if (photoView != null) photoView.setCurrentColor(color);
    }

    @Override
    public void setDrawingMode(int drawingMode) {
        if (photoView != null) photoView.setDrawingMode(drawingMode);
    }

    @Override
    public int getDrawingMode() {
        return photoView != null ? photoView.getDrawingMode() : -1;
    }

    @Override
    public void addTextDrawing(String text) {
        if (photoView != null) photoView.addTextDrawing(text);
    }

    @Override
    public void editTextDrawing(TextDrawing drawing) {
        if (photoView != null) photoView.editTextDrawing(drawing);
    }

    @Override
    public void onUndo() {
        if (photoView != null) photoView.onUndo();
    }

    /**
     * Returns early before onCreateView has set photoView. Otherwise it records imagePath as the
     * file's path and loads it into the view.
     */
    public void setImage(final String imagePath, boolean isPreview) {
        if (photoView == null) return;
        mScaledPath = Utils.getTempFolderPath() + "/" + "scaled_" + fileName;
        Uri iv = Uri.fromFile(new File(imagePath));
        File ivF = new File(iv.toString());
        File scaledF = new File(mScaledPath);
        file.path = imagePath;

        Glide.with(this).load(imagePath).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Once the drawable is ready, asks the view to invalidate its clipping bounds.
                photoView.invalidateClippingBounds();
                // Returning false lets Glide still set the drawable into photoView.
                return false;
            }
        }).into(photoView);
    }
}
