/*
 * Shows one image in a zoomable PhotoView, taken either from a Message or from an image URL passed
 * through the fragment arguments. For a message, it first looks for a local copy in the image
 * folder under the message file's name. If that copy exists it is loaded directly. If not,
 * UtilsImage.setFullImage loads the image and reports a path, and the file at that path is copied
 * into the folder so later opens find it. onCreate postpones the shared element enter transition,
 * and the first pre-draw of the photo view starts it. Zoom changes go to a MediaPreviewActivity
 * host, and onActivityResult swaps in a single picked image.
 */
package com.ralvaza.kamapp.gallery.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.MediaPreviewActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.io.File;
import java.util.ArrayList;

/**
 * Vę¨ji prikaz slike.
 */
public class FragmentPreviewImage extends BaseMediaPagerFragment {

    /**
     * Hidden at once when the local copy exists; otherwise the loader calls and the
     * onActivityResult listeners manage it.
     */
    private ProgressBar pbImage;
    /**
     * Read from the "MESSAGE" argument and null for URL-built instances; the rotate methods read
     * and write its rotation.
     */
    protected Message message;
    private TextView tvCaption;
    /**
     * Assigned in onAttach only when the host is a MediaPreviewActivity; otherwise it stays null
     * and zoom changes are not reported.
     */
    private OnImageZoomChangeListener zoomListener;
    /**
     * Read from the "IMAGE" argument and used only when there is no message with a file.
     */
    protected String imageUrl;
    private PhotoView photoView;
    /**
     * When null, onCreate does not postpone the enter transition.
     */
    private String transitionName;
    /**
     * Path of the last image accepted in onActivityResult.
     */
    private String imagePath;

    /**
     * Implemented by the host activity so it learns whether the image is scaled above 1.
     */
    public interface OnImageZoomChangeListener {
        void onZoomStateChange(boolean isZoomed);
    }

    /**
     * The arguments bundle survives fragment re-creation, and onCreate reads these keys back.
     */
    public static FragmentPreviewImage newInstance(Message message, String transitionName) {
        FragmentPreviewImage f = new FragmentPreviewImage();

        Bundle args = new Bundle();
        args.putParcelable("MESSAGE", message);
        args.putString("TRANSITION_NAME", transitionName);
        f.setArguments(args);

        return f;
    }

    /**
     * Leaves message null, so this instance shows no caption, applies no stored rotation and has
     * no file id.
     */
    public static FragmentPreviewImage newInstance(String imageUrl, String transitionName) {
        FragmentPreviewImage f = new FragmentPreviewImage();

        Bundle args = new Bundle();
        args.putString("IMAGE", imageUrl);
        args.putString("TRANSITION_NAME", transitionName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys are read, and the one the other factory sets stays null.
        message = (Message) getArguments().getParcelable("MESSAGE");
        imageUrl = getArguments().getString("IMAGE");
        transitionName = getArguments().getString("TRANSITION_NAME");

        // Shared element transitions need API 21 or higher; on older versions nothing is
        // postponed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (transitionName != null) {
                setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(R.transition.chat_to_media_preview));
                // Held back until the pre-draw listener from scheduleStartPostponedTransition
                // runs, so the transition starts once the photo view is laid out.
                postponeEnterTransition();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_image, container, false);

        pbImage = (ProgressBar) view.findViewById(R.id.pbImage);
        tvCaption = (TextView) view.findViewById(R.id.tvCaption);

        photoView = (PhotoView) view.findViewById(R.id.photoView);
        photoView.setEnabled(true);
        photoView.setMaximumScale(5f);
        photoView.setMinimumScale(1f);
        photoView.setZoomable(true);

        // Called on every pinch step, not only when the zoomed state flips, so the listener can
        // receive the same value many times in a row.
        photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                if (zoomListener != null) {
                    // Zoomed while the resulting scale (current scale times the step) is above 1;
                    // the allowed range is 1 to 5.
                    zoomListener.onZoomStateChange(photoView.getScale() * scaleFactor > 1.0f);
                }
            }
        });

        // Registered before any image load, so the transition starts on the view's first draw
        // whether or not the image has arrived.
        scheduleStartPostponedTransition(photoView);
        // This name must match the one the calling screen gave its shared view, or the transition
        // cannot pair the two views.
        ViewCompat.setTransitionName(photoView, transitionName);

        if (message != null && message.file != null) {
            // Both branches below use this path: the cached branch reads it and the fetch branch
            // copies into it.
            File imageFile = fileInFolder(Utils.getImageFolderPath(), message.file.file.name);
            if (imageFile.exists()) {
                // The image is local, so no progress is shown.
                pbImage.setVisibility(View.GONE);

                UtilsImage.setFileImage(imageFile, photoView, new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Adds the file to the gallery each time it is displayed; returning false
                        // lets Glide set the drawable itself.
                        UtilsImage.galleryAddFile(KamappApplication.getAppContext(), imageFile);

                        return false;
                    }
                });
            } else {
                UtilsImage.setFullImage(message, photoView, pbImage, null, new UtilsImage.FullImageLoadListener() {
                    @Override
                    public void onLoad(String path) {
                        // A null path means nothing is copied, so the next open takes this branch
                        // again.
                        if (path != null) {
                            // Gallery registration waits until the copy finishes, so it registers
                            // the complete file in the image folder.
                            Utils.copyFileAsync(new File(path), imageFile, new Utils.CopyFileListenerAbs() {
                                @Override
                                public void onFinish(String newPath) {
                                    UtilsImage.galleryAddFile(KamappApplication.getAppContext(), imageFile);
                                }
                            });
                        }
                    }
                });
            }
        } else if (imageUrl != null) {
            UtilsImage.setImage(imageUrl, photoView, true, pbImage, null);
        }

        if (message != null) {
            // setImageRotation adds to the view's current rotation instead of setting it.
            setImageRotation(message.rotation);

            // Visibility depends on the raw text, but the decrypted text is what gets shown.
            if (!TextUtils.isEmpty(message.message)) {
                tvCaption.setVisibility(View.VISIBLE);
                tvCaption.setText(message.getDecryptedMessage());
            } else {
                tvCaption.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof MediaPreviewActivity) {
            zoomListener = (MediaPreviewActivity) getActivity();
        }
    }

    /**
     * Zavrti sliko za 45 stopinj v desno.
     */
    public void rotateImageRight() {
        // Adds 45 and wraps at 360, so 315 becomes 0; the stored value is then applied as an
        // absolute base rotation, and storing it on the message keeps it with that message object.
        if (photoView != null) {
            message.rotation = (message.rotation + 45) % 360;
            photoView.getAttacher().setBaseRotation(message.rotation);
        }
    }

    /**
     * Zavrti sliko za 45 stopinj levo
     */
    public void rotateImageLeft() {
        if (photoView != null) {
            // Java's % keeps the sign of the left operand, so 0 becomes -45 and the stored values
            // run from -315 to 315.
            message.rotation = (message.rotation - 45) % 360;
            photoView.getAttacher().setBaseRotation(message.rotation);
        }
    }

    /**
     * Set image rotation
     */
    public void setImageRotation(int rotation) {
        if (photoView != null) {
            // Relative: rotating by 90 twice gives 180.
            photoView.setRotationBy(rotation);
        }
    }

    /**
     * Returns the file with the given name directly inside the given folder.
     */
    private static File fileInFolder(String folder, String name) {
        // getName drops any directory parts, so "a/b.jpg" resolves to folder/b.jpg.
        return new File(folder, new File(name).getName());
    }

    /**
     * Starts the postponed shared element transition once the view is about to be drawn.
     */
    private void scheduleStartPostponedTransition(final View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the transition starts only once; returning true lets
                        // this frame draw.
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return true;
                    }
                });
    }

    @Override
    public String getFileId() {
        // URL-built instances return null.
        if (message != null) {
            return message._id;
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 reads "selectedMedia" and code 2 reads "PATHS_TO_UPLOAD"; after that both do the
        // same steps, and other codes are ignored.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.hasExtra("selectedMedia")) {
                    ArrayList<GalleryFile> files = data.getParcelableArrayListExtra("selectedMedia");
                    if (files != null) {
                        // Only a selection of exactly one item replaces the image; zero or several
                        // items return without change.
                        if (files.size() != 1) return;

                        imagePath = files.get(0).path;
                        File imageFile = new File(imagePath);
                        // The old image is cleared before the existence check, so a missing file
                        // leaves the view empty.
                        photoView.setImageBitmap(null);
                        if (imageFile.exists()) {
                            UtilsImage.setFileImage(imageFile, photoView, new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // On failure the contact avatar drawable is shown and the
                                    // progress bar is hidden.
                                    photoView.setImageResource(R.drawable.ic_avatar_contact);
                                    pbImage.setVisibility(View.GONE);

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    pbImage.setVisibility(View.GONE);

                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.hasExtra("PATHS_TO_UPLOAD")) {
                    ArrayList<GalleryFile> paths = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");
                    if (paths != null) {
                        // Same single-item rule as request code 1.
                        if (paths.size() != 1) return;

                        imagePath = paths.get(0).path;
                        File imageFile = new File(imagePath);
                        photoView.setImageBitmap(null);
                        if (imageFile.exists()) {
                            UtilsImage.setFileImage(imageFile, photoView, new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Same fallback to the avatar drawable as request code 1.
                                    photoView.setImageResource(R.drawable.ic_avatar_contact);
                                    pbImage.setVisibility(View.GONE);

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    pbImage.setVisibility(View.GONE);

                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
