/*
 * Runs a timed preview for one status. A pausable countdown of previewDuration milliseconds ticks
 * every 10 ms, turns the remaining time into progress on a 0 to 10000 scale and reports it to the
 * parent fragment. When the countdown finishes, it stops itself and signals completion to the
 * parent. The parent is taken as listener in onAttach only if it implements each interface.
 * resumeTimer creates the timer lazily and stopTimer discards it, and two flags tell resumeTimer
 * whether to start fresh or resume.
 */
package com.ralvaza.kamapp.status.fragments;

import android.content.Context;

import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.utils.PausableCountDownTimer;

import timber.log.Timber;

public abstract class StatusPreviewBaseFragment extends BaseFragment {

    /**
     * Stays null unless the parent fragment implements the interface; while null, ticks and finish
     * are silently dropped.
     */
    private OnStatusProgressListener progressListener;
    private OnStatusLinkListener linkListener;
    /**
     * Null until the first resumeTimer and again after stopTimer, so a resume after a stop always
     * counts down from the full duration.
     */
    private PausableCountDownTimer countDownTimer;
    /**
     * Stays true while paused; only stopTimer sets it back to false.
     */
    private boolean isTimerRunning = false;
    private boolean isTimerPaused = false;
    private long previewDuration = 3000; // 3 seconds default

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof OnStatusProgressListener) {
            progressListener = (OnStatusProgressListener) getParentFragment();
        }
        if (getParentFragment() instanceof OnStatusLinkListener) {
            linkListener = (OnStatusLinkListener) getParentFragment();
        }
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    public void pauseTimer() {
        Timber.i("Pause timer");
        // Does nothing before the first resume or after a stop, so the paused flag cannot be set
        // without a timer.
        if (countDownTimer != null && isTimerRunning) {
            countDownTimer.pause();
            isTimerPaused = true;
        }
    }

    public void resumeTimer() {
        Timber.i("Resume timer");

        if (countDownTimer == null) {
            initTimer();
        }

        // Three cases: a new or stopped timer starts from the full duration, a paused one resumes,
        // and one that is already running is left alone.
        if (!isTimerPaused && !isTimerRunning) {
            countDownTimer.start();
            isTimerRunning = true;
        } else if (isTimerPaused) {
            countDownTimer.resume();
            isTimerPaused = false;
            isTimerRunning = true;
        }
    }

    public void stopTimer() {
        Timber.i("Stop timer");
        // With no timer there is nothing to reset, so the 0 progress is only reported when a timer
        // existed.
        if (countDownTimer != null) {
            if (isTimerRunning && !isTimerPaused) {
                countDownTimer.pause();
            }
            countDownTimer.cancel();
            countDownTimer = null;
            isTimerRunning = false;
            isTimerPaused = false;

            if (progressListener != null) {
                progressListener.onStatusProgress(0);
            }
        }
    }

    private void initTimer() {
        countDownTimer = new PausableCountDownTimer(previewDuration, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (progressListener != null) {
                    // The float cast avoids integer division; with previewDuration 3000 and 750 ms
                    // left, (3000 - 750) / 3000 * 10000 gives 7500.
                    int progress = (int) ((float) (previewDuration - millisUntilFinished) / previewDuration * 10000);
                    progressListener.onStatusProgress(progress);
                }
            }

            @Override
            public void onFinish() {
                if (progressListener != null) {
                    // The timer is cleared before the parent is told, so the parent sees a stopped
                    // timer and may start another preview; the 0 progress this reports is
                    // overwritten by the parent when it advances.
                    StatusPreviewBaseFragment.this.stopTimer();
                    progressListener.onStatusFinished();
                }
            }
        };
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public boolean isTimerPaused() {
        return isTimerPaused;
    }

    public long getPreviewDuration() {
        return previewDuration;
    }

    public void linkPress(String link) {
        if (linkListener != null) {
            linkListener.onStatusLinkPress(link);
        }
    }

    public void setPreviewDuration(long previewDuration) {
        this.previewDuration = previewDuration;
    }

    /**
     * Progress runs from 0 to 10000, the scale the parent's seek bar expects.
     */
    public interface OnStatusProgressListener {
        void onStatusProgress(int progress);

        void onStatusFinished();
    }

    public interface OnStatusLinkListener {
        void onStatusLinkPress(String link);
    }
}
