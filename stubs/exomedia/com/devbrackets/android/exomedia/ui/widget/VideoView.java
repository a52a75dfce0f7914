/*
 * Stand-in for com.devbrackets.android.exomedia.ui.widget.VideoView (ExoMedia 4; only later, incompatible versions
 * are served): a player is a renderer, so this view hands on to Android's own\n * VideoView and lays the controls (if any) over its bottom edge.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Extends FrameLayout, whereas ExoMedia's VideoView is a RelativeLayout, so the video and controls
 * are placed by FrameLayout gravity alone.
 */
public class VideoView extends FrameLayout {
    private final android.widget.VideoView videoView;
    private VideoControls controls;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private Uri videoUri;
    private boolean prepared;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new android.widget.VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(mp -> {
            prepared = true;
            if (controls != null) {
                controls.onPlaybackChanged();
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        });
        videoView.setOnCompletionListener(mp -> {
            if (controls != null) {
                controls.onPlaybackChanged();
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        });
    }

    /** Replaces the controls; null leaves the video without any. */
    public void setControls(VideoControls controls) {
        if (this.controls != null) {
            removeView(this.controls);
            this.controls.setVideoView(null);
        }
        this.controls = controls;
        if (controls != null) {
            controls.setVideoView(this);
            addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public VideoControls getVideoControlsCore() {
        return controls;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        prepared = false;
        videoView.setVideoURI(uri);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void start() {
        videoView.start();
        if (controls != null) {
            controls.onPlaybackChanged();
        }
    }

    public void pause() {
        videoView.pause();
        if (controls != null) {
            controls.onPlaybackChanged();
        }
    }

    /** Plays again from the start; false when no video was set. */
    public boolean restart() {
        if (videoUri == null) {
            return false;
        }
        videoView.seekTo(0);
        start();
        return true;
    }

    public void stopPlayback() {
        videoView.stopPlayback();
        prepared = false;
        if (controls != null) {
            controls.onPlaybackChanged();
        }
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public long getDuration() {
        return prepared ? videoView.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? videoView.getCurrentPosition() : 0;
    }

    /**
     * The long position is cast to int for Android's VideoView, whereas ExoMedia passes the full
     * long on to its player.
     */
    public void seekTo(long milliSeconds) {
        videoView.seekTo((int) milliSeconds);
    }
}
