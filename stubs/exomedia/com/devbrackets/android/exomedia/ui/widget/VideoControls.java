/*
 * Stand-in for com.devbrackets.android.exomedia.ui.widget.VideoControls (ExoMedia 4; only later, incompatible versions
 * are served): a bar with a play/pause button, a seek bar and the time, laid over\n * the video; it hides itself a few seconds after playback starts and shows again on show().
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;

import java.util.Locale;

public class VideoControls extends LinearLayout {
    private static final long HIDE_DELAY_MS = 2000;
    private static final long PROGRESS_PERIOD_MS = 500;

    private final ImageButton playPauseButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private VideoView videoView;
    private VideoControlsSeekListener seekListener;
    private boolean visible = true;
    private boolean userSeeking;

    private final Runnable hideRunnable = () -> hide(false);
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (videoView != null && videoView.isPlaying()) {
                postDelayed(this, PROGRESS_PERIOD_MS);
            }
        }
    };

    public VideoControls(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.argb(140, 0, 0, 0));
        playPauseButton = new ImageButton(context);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription("Play");
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setOnClickListener(v -> {
            if (videoView == null) {
                return;
            }
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    timeText.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                userSeeking = true;
                removeCallbacks(hideRunnable);
                if (seekListener == null || !seekListener.onSeekStarted()) {
                    if (videoView != null) {
                        videoView.pause();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userSeeking = false;
                if ((seekListener == null || !seekListener.onSeekEnded(bar.getProgress())) && videoView != null) {
                    videoView.seekTo(bar.getProgress());
                    // Playback resumes after every seek the controls make themselves, even one
                    // begun while paused; ExoMedia's controls resume only when the seek paused a
                    // playing video.
                    videoView.start();
                }
            }
        });
        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setPadding(8, 0, 16, 0);
        bar.addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    public void setSeekListener(VideoControlsSeekListener listener) {
        seekListener = listener;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        visible = true;
        setVisibility(VISIBLE);
        removeCallbacks(hideRunnable);
        if (videoView != null && videoView.isPlaying()) {
            postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }

    /** Hides the controls, after the usual delay when delayed is true. */
    public void hide(boolean delayed) {
        removeCallbacks(hideRunnable);
        if (delayed) {
            postDelayed(hideRunnable, HIDE_DELAY_MS);
            return;
        }
        if (userSeeking) {
            return;
        }
        visible = false;
        setVisibility(GONE);
    }

    /** Called by the VideoView when it prepared, started, paused, stopped or completed. */
    void onPlaybackChanged() {
        boolean playing = videoView != null && videoView.isPlaying();
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(playing ? "Pause" : "Play");
        removeCallbacks(progressRunnable);
        updateProgress();
        if (playing) {
            post(progressRunnable);
            hide(true);
        } else {
            show();
        }
    }

    private void updateProgress() {
        if (videoView == null || userSeeking) {
            return;
        }
        long duration = videoView.getDuration();
        long position = videoView.getCurrentPosition();
        seekBar.setMax((int) Math.max(0, duration));
        seekBar.setProgress((int) position);
        timeText.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        super.onDetachedFromWindow();
    }
}
