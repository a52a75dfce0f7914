/*
 * Keeps the trim window as startMs and endMs against durationMs, which comes from the file's
 * metadata in setVideoURI or, failing that, from the player once it is prepared. Every change goes
 * through setWindow, which updates the time label and the shaded overlays and, for changes made in
 * code, tells the listener. Touches on the range view only reshape the window; the listener hears
 * the result when the finger lifts, and playback then jumps to the new start. Until a duration is
 * known, touches are refused and nothing is reported.
 */
package com.ralvaza.kamapp.gallery.videoTrimmer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvaza.kamapp.gallery.videoTrimmer.interfaces.OnTrimWindowChangedListener;

import java.util.Locale;

/**
 * Plays a video and lets the user pick the part to keep. The range is picked on an external view
 * (setExternalVideoRangeSeek): a touch moves the nearer of the two ends to that point of the
 * video, the kept window is shaded on that view, and it never grows beyond the maximum duration.
 * Each change is reported, in milliseconds, to the OnTrimWindowChangedListener. Tapping the video
 * plays or pauses it. While the user edits a drawing (setIsEditing) the range can't be changed.
 */
public class HgLVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final TextView tvInformation;
    private View rangeSeekView;
    /**
     * Dimming drawn in the range view's overlay over the parts outside the window; updateRangeSeek
     * sets their bounds.
     */
    private final ColorDrawable outsideLeft = new ColorDrawable(0x99000000);
    private final ColorDrawable outsideRight = new ColorDrawable(0x99000000);

    private String destinationPath;
    private String fileId;
    private OnTrimWindowChangedListener listener;
    /**
     * Long.MAX_VALUE means no limit, so Math.min with any duration just keeps the duration.
     */
    private long maxDurationMs = Long.MAX_VALUE;
    /**
     * Stays -1 until a duration is known; every use checks for a positive value, so a zero-length
     * video counts as unknown.
     */
    private long durationMs = -1;
    private long startMs;
    private long endMs;
    private boolean isEditing;

    public HgLVideoTrimmer(Context context) {
        this(context, null);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        tvInformation = new TextView(context);
        tvInformation.setTextColor(Color.WHITE);
        addView(tvInformation, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        videoView.setOnPreparedListener(mp -> {
            // Ignores the player's duration when the metadata already gave one, so preparing the
            // player doesn't reset the window to start at zero.
            if (durationMs <= 0) {
                setDuration(mp.getDuration());
            }
        });
        // Rewinds to the window's start rather than to the start of the video.
        videoView.setOnCompletionListener(mp -> videoView.seekTo((int) startMs));
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && !isEditing) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.seekTo((int) startMs);
                    videoView.start();
                }
            }
            return true;
        });
    }

    public void setVideoURI(Uri videoUri) {
        videoView.setVideoURI(videoUri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), videoUri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                setDuration(Long.parseLong(duration));
            }
        } catch (RuntimeException e) {
            // The duration then comes from the player once it is prepared.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Where a trimmed copy belongs. The copy itself is made when the video is prepared for upload,
     * from the reported window.
     */
    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    /**
     * Longest window the user may keep, in seconds.
     */
    public void setMaxDuration(int maxDurationSeconds) {
        // For example, 15 gives 15000 ms, and zero or a negative value means no limit; 1000L keeps
        // the multiplication in long.
        this.maxDurationMs = maxDurationSeconds > 0 ? maxDurationSeconds * 1000L : Long.MAX_VALUE;
        if (durationMs > 0) {
            // The end is recomputed from the start as the video's end or start plus the limit,
            // whichever is sooner; for example, duration 60000, start 10000 and limit 15000 give
            // an end of 25000, even when the user had picked a shorter window.
            setWindow(startMs, startMs + Math.min(durationMs - startMs, maxDurationMs), true);
        }
    }

    public void setOnTrimWindowChangedListener(String id, OnTrimWindowChangedListener listener) {
        this.fileId = id;
        this.listener = listener;
        // Reports the current window at once when the duration is already known, so a listener set
        // late still hears it.
        if (durationMs > 0) {
            notifyWindow();
        }
    }

    public void setExternalVideoRangeSeek(View view) {
        rangeSeekView = view;
        view.getOverlay().add(outsideLeft);
        view.getOverlay().add(outsideRight);
        // The overlay bounds depend on the view's width, so they are worked out again after each
        // layout.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateRangeSeek());
        view.setOnTouchListener((v, event) -> {
            // Returning false leaves the touch to the view itself; a zero width would divide by
            // zero below.
            if (isEditing || durationMs <= 0 || v.getWidth() == 0) {
                return false;
            }
            // Clamped to 0..1, so dragging past either edge pins to the video's start or end; for
            // example, x = 150 on a 600 px view of a 40000 ms video gives 10000 ms.
            float fraction = Math.max(0f, Math.min(1f, event.getX() / v.getWidth()));
            long time = (long) (fraction * durationMs);
            // Ties go to the start, which decides which end moves when start and end coincide.
            if (Math.abs(time - startMs) <= Math.abs(time - endMs)) {
                // Moving the start keeps the end unless the window would grow too long.
                long start = Math.min(time, endMs);
                setWindow(start, start + Math.min(endMs - start, maxDurationMs), false);
            } else {
                // The end can't fall before the start, and the start moves up when the window
                // would pass the limit; for example, start 0, limit 15000 and a touch at 20000
                // give 5000..20000.
                long end = Math.max(time, startMs);
                setWindow(Math.max(startMs, end - maxDurationMs), end, false);
            }
            // Moves only redraw; the listener and the seek wait for the finger to lift, and a tap
            // without any movement gets them too.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                notifyWindow();
                videoView.seekTo((int) startMs);
            }
            return true;
        });
    }

    public void setVideoInformationVisibility(boolean visible) {
        tvInformation.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIsEditing(boolean isEditing) {
        this.isEditing = isEditing;
        if (isEditing) {
            pausePlayback();
        }
    }

    public void pausePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public void destroy() {
        videoView.stopPlayback();
        // Without a listener, later window changes are no longer reported.
        listener = null;
    }

    private void setDuration(long duration) {
        durationMs = duration;
        // Starts the window at zero and makes it as long as the video or the limit allows, then
        // reports it.
        setWindow(0, Math.min(duration, maxDurationMs), true);
    }

    private void setWindow(long start, long end, boolean notify) {
        startMs = start;
        endMs = end;
        tvInformation.setText(String.format(Locale.US, "%s - %s", formatTime(startMs), formatTime(endMs)));
        updateRangeSeek();
        if (notify) {
            notifyWindow();
        }
    }

    private void notifyWindow() {
        if (listener != null && durationMs > 0) {
            listener.onTrimWindowChanged(fileId, startMs, endMs);
        }
    }

    private void updateRangeSeek() {
        if (rangeSeekView == null || durationMs <= 0) {
            return;
        }
        int width = rangeSeekView.getWidth();
        int height = rangeSeekView.getHeight();
        // The shades are proportional to time: on a 600 px view of a 60000 ms video, a start of
        // 10000 shades 0..100 px; width times startMs is computed in long.
        outsideLeft.setBounds(0, 0, (int) (width * startMs / durationMs), height);
        outsideRight.setBounds((int) (width * endMs / durationMs), 0, width, height);
        rangeSeekView.invalidate();
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Minutes don't wrap into hours, so 3725000 ms prints as 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
