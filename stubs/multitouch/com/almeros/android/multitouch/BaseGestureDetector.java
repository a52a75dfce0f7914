/*
 * Stand-in for com.almeros.android.multitouch.BaseGestureDetector (Android gesture detectors
 * library): feeds touch events to a subclass, split into "not started yet" and "in progress", and
 * keeps the previous and current event with their pressure.
 */
package com.almeros.android.multitouch;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGestureDetector {
    /** A move is used only while the pressure keeps above this share of the previous one. */
    protected static final float PRESSURE_THRESHOLD = 0.67f;

    protected final Context mContext;
    protected boolean mGestureInProgress;
    protected MotionEvent mPrevEvent;
    protected MotionEvent mCurrEvent;
    protected float mCurrPressure;
    protected float mPrevPressure;
    protected long mTimeDelta;

    public BaseGestureDetector(Context context) {
        mContext = context;
    }

    /** Always returns true: the detector wants the whole gesture. */
    public boolean onTouchEvent(MotionEvent event) {
        final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        if (!mGestureInProgress) {
            handleStartProgressEvent(actionCode, event);
        } else {
            handleInProgressEvent(actionCode, event);
        }
        return true;
    }

    protected abstract void handleStartProgressEvent(int actionCode, MotionEvent event);

    protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

    /** Takes curr as the current event; mPrevEvent must be set. */
    protected void updateStateByEvent(MotionEvent curr) {
        final MotionEvent prev = mPrevEvent;
        if (mCurrEvent != null) {
            mCurrEvent.recycle();
        }
        mCurrEvent = MotionEvent.obtain(curr);
        mTimeDelta = curr.getEventTime() - prev.getEventTime();
        mCurrPressure = curr.getPressure(curr.getActionIndex());
        mPrevPressure = prev.getPressure(prev.getActionIndex());
    }

    protected void resetState() {
        if (mPrevEvent != null) {
            mPrevEvent.recycle();
            mPrevEvent = null;
        }
        if (mCurrEvent != null) {
            mCurrEvent.recycle();
            mCurrEvent = null;
        }
        mGestureInProgress = false;
    }
}
