package com.ralvaza.kamapp.gallery.drawing;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.almeros.android.multitouch.TwoFingerGestureDetector;

/**
 * Two-finger detector that reports the midpoint of both fingers. A stroke begins only once
 * isSloppyGesture accepts the finger placement.
 */
public class DrawGestureDetector extends TwoFingerGestureDetector {

    private final OnDrawGestureListener mListener;
    private boolean mSloppyGesture;
    private float mPrevX; // midpoint of both fingers in the previous event
    private float mPrevY;
    private float mCurrX; // midpoint of both fingers in the current event
    private float mCurrY;

    public DrawGestureDetector(Context context, OnDrawGestureListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // At least the second finger is on screen now

                resetState(); // In case we missed an UP/CANCEL event
                // mPrevEvent must be set before updateStateByEvent, which reads both of its
                // pointers.
                mPrevEvent = MotionEvent.obtain(event);
                mTimeDelta = 0;

                updateStateByEvent(event);
                // See if we have a sloppy gesture
                mSloppyGesture = isSloppyGesture(event);
                if (!mSloppyGesture) {
                    // No, start gesture now
                    mGestureInProgress = mListener.onDrawBegin(this);
                }

                break;

            // A gesture held back as sloppy is rechecked on every move, so it can still begin
            // later.
            case MotionEvent.ACTION_MOVE:
                if (!mSloppyGesture) {
                    break;
                }

                // See if we can start this gesture yet
                mSloppyGesture = isSloppyGesture(event);
                if (!mSloppyGesture) {
                    // No, start gesture now
                    mGestureInProgress = mListener.onDrawBegin(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (!mSloppyGesture) {
                    break;
                }
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);

                // Only accept the event if our relative pressure is within
                // a certain limit. This can help filter shaky data as a
                // finger is lifted.
                if (mCurrPressure / mPrevPressure > PRESSURE_THRESHOLD) {
                    final boolean updatePrevious = mListener.onDraw(this);

                    // mPrevEvent only advances when the listener returns true. Returning false
                    // keeps measuring from the same earlier event, so the movement accumulates.
                    // The old event is recycled before being replaced.
                    if (updatePrevious) {
                        mPrevEvent.recycle();
                        mPrevEvent = MotionEvent.obtain(event);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                updateStateByEvent(event);

                // onDrawEnd pairs with onDrawBegin, which is only called once the gesture stopped
                // being sloppy.
                if (!mSloppyGesture) {
                    mListener.onDrawEnd(this);
                }

                resetState();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (!mSloppyGesture) {
                    mListener.onDrawEnd(this);
                }

                resetState();
                break;
        }
    }

    @Override
    protected void resetState() {
        super.resetState();
        mSloppyGesture = false;

        mPrevX = mPrevY = mCurrX = mCurrY = 0;
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);

        final MotionEvent prev = mPrevEvent;

        // Midpoint of the two fingers, e.g. x 100 and 300 gives 200. Both events must carry at
        // least two pointers.
        mPrevX = (prev.getX(0) + prev.getX(1)) / 2f;
        mPrevY = (prev.getY(0) + prev.getY(1)) / 2f;
        mCurrX = (curr.getX(0) + curr.getX(1)) / 2f;
        mCurrY = (curr.getY(0) + curr.getY(1)) / 2f;
    }

    /**
     * Return a sloppy flag to indicate that the gesture is not a parallel draw.
     *
     * @param event2 is the second MotionEvent.
     * @return true if sloppy gesture, false otherwise
     */
    @Override
    protected boolean isSloppyGesture(MotionEvent event2) {
        boolean sloppy = super.isSloppyGesture(event2);
        if (sloppy) return true;

        // Radians: 0.35 is about 20 degrees and 2.79 is about 160 degrees.
        final double minimumAngle = 0.35f;
        // abs folds the angle into 0..π. The band near 0 and the band near π cover the same
        // horizontal pair in either finger order.
        double angle = Math.abs(Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX));
        boolean sloppy1 = (0 <= angle) && angle < minimumAngle;
        final double sloppyAngle = 2.79f;
        boolean sloppy2 = (sloppyAngle < angle) && (angle <= Math.PI);

        // Fingers roughly side by side horizontally are not sloppy
        return !(sloppy1 || sloppy2);
    }

    public PointF returnCurrentPoint() {
        return new PointF(mCurrX, mCurrY);
    }

    public PointF returnPreviousPoint() {
        return new PointF(mPrevX, mPrevY);
    }

    public static interface OnDrawGestureListener {
        public boolean onDrawBegin(DrawGestureDetector detector);

        public boolean onDraw(DrawGestureDetector detector);

        public void onDrawEnd(DrawGestureDetector detector);
    }

    /**
     * Default listener: begin is accepted, and onDraw returns false so the previous event stays
     * fixed.
     */
    public static class SimpleOnDrawGestureDetector implements OnDrawGestureListener {

        @Override
        public boolean onDrawBegin(DrawGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onDraw(DrawGestureDetector detector) {
            return false;
        }

        @Override
        public void onDrawEnd(DrawGestureDetector detector) {
        }
    }

}
