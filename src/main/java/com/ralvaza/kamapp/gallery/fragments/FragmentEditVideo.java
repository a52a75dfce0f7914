/*
 * Hosts one video's editing page: a trim control plus a transparent drawing overlay whose edits
 * are written back into the shared GalleryFile. onCreateView reads the file and optional length
 * limit from the arguments, wires the overlay callbacks, and configures the trimmer with source,
 * destination path, maximum duration and the trim listener from onAttach. It also sizes a blank
 * ARGB bitmap from the video's first frame, so the overlay matches the frame's dimensions. Overlay
 * callbacks copy drawings and clip bounds into the file, forward events to the host listener, and
 * lock the trimmer while a drawing is selected or a line is drawn.
 */
package com.ralvaza.kamapp.gallery.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.MediaEditorActivity;
import com.ralvaza.kamapp.gallery.drawing.Drawing;
import com.ralvaza.kamapp.gallery.drawing.DrawingManager;
import com.ralvaza.kamapp.gallery.drawing.TextDrawing;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.videoTrimmer.HgLVideoTrimmer;
import com.ralvaza.kamapp.gallery.videoTrimmer.interfaces.OnTrimWindowChangedListener;
import com.ralvaza.kamapp.gallery.views.EditablePhotoView;
import com.ralvaza.kamapp.utils.UtilsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentEditVideo extends BaseMediaPagerFragment {

    private EditablePhotoView overlayDrawingView;
    private HgLVideoTrimmer videoTrimmer;
    private OnTrimWindowChangedListener onTrimWindowChangedListener;
    private ImageView ivDeleteDrawing;
    private String mFullPath;
    private String mTrimmedPath;
    private BaseMediaPagerFragment.OnDrawingChangeListener drawingListener;
    /**
     * Set while a dragged text drawing is over the delete icon; it is deleted when the selection
     * ends.
     */
    private TextDrawing drawingToDelete;
    /**
     * -1 means no limit was passed, so the trimmer falls back to the file's own duration.
     */
    private int maxVideoLength = -1;

    /**
     * Arguments survive fragment recreation; pass -1 as maxLengthSeconds to use the video's
     * duration as the limit.
     */
    public static FragmentEditVideo newInstance(GalleryFile file, int maxLengthSeconds) {

        FragmentEditVideo fragment = new FragmentEditVideo();
        Bundle args = new Bundle();
        args.putParcelable("FILE", file);
        args.putInt("maxLengthSeconds", maxLengthSeconds);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        // getArguments() is expected to be non-null because instances come from newInstance.
        file = getArguments().getParcelable("FILE");
        maxVideoLength = getArguments().getInt("maxLengthSeconds", -1);
        mFullPath = file.path;
        // The trimmed output name derives from the source's last path segment, e.g. a path ending
        // in "clip.mp4" passes "clip.mp4".
        mTrimmedPath = UtilsFile.getTrimmedVideoPath(Uri.parse(mFullPath).getLastPathSegment());

        ivDeleteDrawing = rootView.findViewById(R.id.ivDeleteDrawing);

        overlayDrawingView = rootView.findViewById(R.id.overlayDrawingView);
        overlayDrawingView.setListener(new DrawingManager.OnDrawingsChangedListener() {
            @Override
            public void onDrawingsChanged(List<Drawing> drawingList) {
                // A copy is stored, so later changes to the overlay's own list do not alter
                // file.editList.
                file.editList = new ArrayList<Drawing>(drawingList);
                if (drawingListener != null)
                    drawingListener.onDrawingListChanged(file);
            }

            @Override
            public void onDrawingSelectionChanged(boolean selected) {
                if (drawingListener != null) {
                    drawingListener.onDrawingSelectionChanged(selected);
                    // The delete icon is shown only while a drawing is selected, and only when a
                    // host listener exists.
                    ivDeleteDrawing.setVisibility(selected ? View.VISIBLE : View.GONE);
                }
                // The trimmer's editing flag follows the selection state.
                if (videoTrimmer != null)
                    videoTrimmer.setIsEditing(selected);
                // Releasing a drawing that was dropped on the delete icon removes it.
                if (!selected && drawingToDelete != null) {
                    overlayDrawingView.deleteTextDrawing(drawingToDelete);
                }
            }

            @Override
            public void onTextDrawingEdit(TextDrawing drawing) {
                if (drawingListener != null) {
                    drawingListener.onTextDrawingEdit(drawing);
                }
            }

            @Override
            public void onTextDrawingMoved(TextDrawing drawing, float x, float y) {
                // The drawing is marked when x lies within the icon's width and y lies within its
                // height.
                if (x > 0 && x < ivDeleteDrawing.getWidth() && y > 0 && y < ivDeleteDrawing.getHeight()) {
                    ivDeleteDrawing.setBackgroundResource(R.drawable.circle_quarter_red);
                    // Kept until the drawing moves off the icon or the selection ends.
                    drawingToDelete = drawing;
                } else {
                    ivDeleteDrawing.setBackground(null);
                    drawingToDelete = null;
                }
            }

            @Override
            public void onLineDrawing(boolean drawing) {
                if (drawingListener != null) {
                    drawingListener.onLineDrawing(drawing);
                }
                if (videoTrimmer != null)
                    videoTrimmer.setIsEditing(drawing);
            }

            @Override
            public void onClippingBoundsChanged(RectF newClipBounds) {
                // A copy is stored so the overlay can keep reusing its own RectF.
                file.clippingBounds = new RectF(newClipBounds);
                if (drawingListener != null) {
                    drawingListener.onClippingBoundsChanged(file);
                }
            }
        });

        View videoRangeSeekView = rootView.findViewById(R.id.videoRangeSeek);

        videoTrimmer = rootView.findViewById(R.id.videoTrimmer);
        // Configuration must come before setVideoURI, presumably so the trimmer starts with the
        // external seek view and settings it needs.
        videoTrimmer.setExternalVideoRangeSeek(videoRangeSeekView);
        videoTrimmer.setVideoURI(Uri.parse(mFullPath));
        videoTrimmer.setVideoInformationVisibility(false);
        videoTrimmer.setDestinationPath(mTrimmedPath);
        // For example, maxLengthSeconds 15 gives 15, while -1 gives file.duration cast to int.
        videoTrimmer.setMaxDuration(this.maxVideoLength == -1 ?  (int) file.duration : this.maxVideoLength);
        // onAttach runs before onCreateView, so the listener is already set here if the host is a
        // MediaEditorActivity; otherwise null is passed.
        videoTrimmer.setOnTrimWindowChangedListener(file._id, onTrimWindowChangedListener);

        Bitmap bitmap = null;
        File videoFile = new File(file.path);
        // File.length() returns 0 for a missing file, so an absent or empty video skips frame
        // extraction.
        if (!TextUtils.isEmpty(file.path) && videoFile.length() > 0 && videoFile.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.path);
                bitmap = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // release() declares IOException from API 29 on
                try {
                    retriever.release();
                } catch (java.io.IOException ignored) {
                }
            }
        }

        // Blank drawing canvas sized like the video frame
        if (bitmap != null)
            bitmap = Bitmap.createBitmap(
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888
            );
        overlayDrawingView.setImageBitmap(bitmap);
        // Returning false leaves every touch unconsumed, so the overlay's own touch handling still
        // runs.
        overlayDrawingView.setOnTouchListener((view, motionEvent) -> false);
        return rootView;
    }

    @Override
    public void onPause() {
        // Only playback is paused here; onDestroyView releases the trimmer.
        if (videoTrimmer != null) {
            // Playback is paused on every pause. The trimmer is destroyed with the view.
            videoTrimmer.pausePlayback();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (videoTrimmer != null)
            videoTrimmer.destroy();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MediaEditorActivity) {
            try {
                onTrimWindowChangedListener = (OnTrimWindowChangedListener) context;
                drawingListener = (OnDrawingChangeListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        // Both listeners reference the host, so they are cleared once it detaches.
        onTrimWindowChangedListener = null;
        drawingListener = null;
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pauses playback when the pager moves this page out of view.
        if (videoTrimmer != null && !isVisibleToUser)
            videoTrimmer.pausePlayback();
    }

    @Override
    public String getFileId() {
        if (file != null)
            return file._id;
        return null;
    }

    @Override
    public int getEditColor() {
        if (overlayDrawingView != null)
            return overlayDrawingView.getCurrentColor();
        return Color.TRANSPARENT;
    }

    @Override
    public void setEditColor(int color) {
        if (overlayDrawingView != null)
            overlayDrawingView.setCurrentColor(color);
    }

    @Override
    public void setDrawingMode(int editType) {
        if (overlayDrawingView != null)
            overlayDrawingView.setDrawingMode(editType);
    }

    @Override
    public int getDrawingMode() {
        if (overlayDrawingView != null)
            return overlayDrawingView.getDrawingMode();
        // -1 signals that the view does not exist yet.
        return -1;
    }

    @Override
    public void addTextDrawing(String text) {
        if (overlayDrawingView != null)
            overlayDrawingView.addTextDrawing(text);
    }

    @Override
    public void editTextDrawing(TextDrawing textDrawing) {
        if (overlayDrawingView != null)
            overlayDrawingView.editTextDrawing(textDrawing);
    }

    @Override
    public void onUndo() {
        if (overlayDrawingView != null)
            overlayDrawingView.onUndo();
    }
}
