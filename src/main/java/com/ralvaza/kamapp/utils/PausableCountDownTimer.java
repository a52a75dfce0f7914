/*
 * Counts down a fixed duration, calling onTick once per interval and onFinish at the end, and can
 * be paused and resumed. All ticking runs through one Handler message, MSG. start, resume and each
 * tick post it, while cancel and pause remove it. The deadline is kept against elapsedRealtime;
 * pause stores the remaining time and resume rebuilds the deadline from it.
 */
package com.ralvaza.kamapp.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import timber.log.Timber;

public abstract class PausableCountDownTimer {
    private final long mMillisInFuture;
    private final long mCountdownInterval;
    /**
     * Absolute deadline on the elapsedRealtime clock, set by start and resume.
     */
    private long mStopTimeInFuture;

    private boolean mCancelled = false;

    private boolean mPaused = false;
    private long mPauseTime;

    public PausableCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public final void cancel() {
        mHandler.removeMessages(MSG);
        mCancelled = true;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final synchronized PausableCountDownTimer start() {
        // A zero or negative duration calls onFinish at once and posts no message.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));

        mCancelled = false;
        mPaused = false;
        return this;
    }

    /**
     * Returns the remaining milliseconds. A second call while paused returns the stored value
     * without recomputing it.
     */
    public long pause() {
        long time = 0;
        if (!mPaused) {
            mHandler.removeMessages(MSG);
            time = mStopTimeInFuture - SystemClock.elapsedRealtime();
            mPauseTime = time;
            Timber.d("Timer pause time: %d, stop time: %d, now time: %d",
                    mPauseTime,
                    mStopTimeInFuture,
                    SystemClock.elapsedRealtime());
            mPaused = true;
        } else {
            time = mPauseTime;
        }

        return time;
    }

    public long resume() {
        // For example, if 3000 ms were left at pause and resume runs at elapsedRealtime 10000, the
        // new deadline is 13000.
        mStopTimeInFuture = mPauseTime + SystemClock.elapsedRealtime();
        mPaused = false;
        Timber.d("Timer resume time: %d, stop time: %d, now time: %d",
                mPauseTime,
                mStopTimeInFuture,
                SystemClock.elapsedRealtime());
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return mPauseTime;
    }

    private static final int MSG = 1;

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the timer.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (PausableCountDownTimer.this) {
                // A message that is still queued while paused is dropped here.
                if (!mPaused) {

                    final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < mCountdownInterval) {
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);
                        Timber.d("Time left: %d", millisLeft);

                        // skip whole intervals if onTick took longer than one interval
                        long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                        while (delay < 0) delay += mCountdownInterval;

                        if (!mCancelled) {
                            sendMessageDelayed(obtainMessage(MSG), delay);
                        }
                    }
                }
            }
        }
    };
}
