/*
 * Stand-in for com.almeros.android.multitouch.RotateGestureDetector (Android gesture detectors
 * library): reports how far the line between two fingers turns from one event to the next.
 */
package com.almeros.android.multitouch;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector extends TwoFingerGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotateBegin(RotateGestureDetector detector);

        boolean onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener mListener;
    private boolean mSloppyGesture;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                resetState();
                mPrevEvent = MotionEvent.obtain(event);
                mTimeDelta = 0;
                updateStateByEvent(event);
                mSloppyGesture = isSloppyGesture(event);
                if (!mSloppyGesture) {
                    mGestureInProgress = mListener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSloppyGesture) {
                    mSloppyGesture = isSloppyGesture(event);
                    if (!mSloppyGesture) {
                        mGestureInProgress = mListener.onRotateBegin(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mSloppyGesture = false;
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                updateStateByEvent(event);
                if (mCurrPressure / mPrevPressure > PRESSURE_THRESHOLD && mListener.onRotate(this)) {
                    mPrevEvent.recycle();
                    mPrevEvent = MotionEvent.obtain(event);
                }
                break;
            // The library refreshes the finger state from this last event before onRotateEnd; this
            // stub ends with the state of the previous move.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mSloppyGesture) {
                    mListener.onRotateEnd(this);
                }
                resetState();
                break;
        }
    }

    @Override
    protected void resetState() {
        super.resetState();
        mSloppyGesture = false;
    }

    /** Degrees the finger line turned from the previous event to the current one (counter-clockwise positive). */
    public float getRotationDegreesDelta() {
        double prev = Math.atan2(mPrevFingerDiffY, mPrevFingerDiffX);
        double curr = Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX);
        return (float) Math.toDegrees(prev - curr);
    }
}
