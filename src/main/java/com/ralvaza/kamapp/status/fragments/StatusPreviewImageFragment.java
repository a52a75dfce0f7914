/*
 * Shows an image status with an optional caption. The image is loaded through Glide from a URL
 * built from the file id when no local path is set, otherwise from the local file. resumeTimer is
 * overridden so that, until loading ends, a resume only records a request. Each load callback,
 * success or failure, and the missing or empty file case mark the image as loaded. If a resume was
 * requested meanwhile, they then start the timer, so the 3000 ms countdown never runs while the
 * spinner is showing.
 */
package com.ralvaza.kamapp.status.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;

public class StatusPreviewImageFragment extends StatusPreviewBaseFragment {

    private Status status;
    /**
     * Set once loading succeeds or fails, or when the local file is unusable; nothing resets it,
     * so later resumes go straight to the base timer.
     */
    private boolean isImageLoaded = false;
    /**
     * Remembers a resume that came in before the image was ready, so the load callback can start
     * the timer then.
     */
    private boolean startWhenImageLoads = false;

    public static StatusPreviewImageFragment newInstance(Status status) {

        Bundle args = new Bundle();
        // onCreate reads the status back under this same key.
        args.putParcelable("STATUS_MODEL", status);

        StatusPreviewImageFragment fragment = new StatusPreviewImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist, which newInstance always provides.
        status = getArguments().getParcelable("STATUS_MODEL");
        setPreviewDuration(3000);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_preview_image, container, false);

        ImageView ivStatusPreview = view.findViewById(R.id.ivStatusPreview);
        ProgressBar pbLoadingImage = view.findViewById(R.id.pbLoadingImage);
        RelativeLayout rlCaption = view.findViewById(R.id.rlCaption);
        TextView tvCaption = view.findViewById(R.id.tvCaption);

        // Without text, the caption container keeps whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(status.text)) {
            tvCaption.setText(status.text);
            rlCaption.setVisibility(View.VISIBLE);
        }

        // A null or empty local path means the image is fetched remotely by its file id.
        if (TextUtils.isEmpty(status.localPath)) {
            Glide.with(this)
                    .load(Utils.getFileUrlFromId(status.fileId))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            pbLoadingImage.setVisibility(View.GONE);
                            isImageLoaded = true;
                            if (startWhenImageLoads) {
                                resumeTimer();
                            }
                            // Returning false leaves Glide's normal handling of the failure to its
                            // target in place; the listener only adds the loaded flag and timer
                            // start.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            pbLoadingImage.setVisibility(View.GONE);
                            isImageLoaded = true;

                            if (startWhenImageLoads) {
                                resumeTimer();
                            }
                            // Returning false lets Glide still set the drawable on the ImageView.
                            return false;
                        }
                    })
                    .into(ivStatusPreview);
        } else {
            File file = new File(status.localPath);
            // A missing or zero-length file is never handed to Glide.
            if (file.exists() && file.length() > 0) {
                Glide.with(this)
                        .load(file)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                pbLoadingImage.setVisibility(View.GONE);
                                isImageLoaded = true;
                                if (startWhenImageLoads) {
                                    resumeTimer();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                pbLoadingImage.setVisibility(View.GONE);
                                isImageLoaded = true;

                                if (startWhenImageLoads) {
                                    resumeTimer();
                                }
                                return false;
                            }
                        })
                        .into(ivStatusPreview);
            } else {
                // With no usable image the status is treated as loaded, so the timer still runs
                // and the preview still advances after 3000 ms.
                pbLoadingImage.setVisibility(View.GONE);
                isImageLoaded = true;
                if (startWhenImageLoads) {
                    resumeTimer();
                }
            }

        }


        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only starts the timer on becoming visible; pausing when hidden is left to the outer
        // fragment.
        if (isVisibleToUser) {
            resumeTimer();
        }
    }

    @Override
    public void resumeTimer() {
        // Before loading ends, the call is deferred rather than dropped; the load callbacks replay
        // it.
        if (isImageLoaded) {
            super.resumeTimer();
        } else {
            startWhenImageLoads = true;
        }
    }
}
