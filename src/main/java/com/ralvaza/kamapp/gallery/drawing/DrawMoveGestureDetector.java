/*
 * Tracks a single-finger drawing stroke. ACTION_DOWN starts it; each accepted ACTION_MOVE reports
 * the first pointer's previous and current positions to the listener; ACTION_UP or ACTION_CANCEL
 * ends it and clears the state. The listener's onDrawBegin result is stored as mGestureInProgress.
 * Its onDraw result decides whether the previous point moves forward to this event or stays where
 * it was. Positions are always read from pointer index 0, while getPointerCount exposes how many
 * fingers the latest event had.
 */
package com.ralvaza.kamapp.gallery.drawing;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.almeros.android.multitouch.BaseGestureDetector;

public class DrawMoveGestureDetector extends BaseGestureDetector {

    private final OnDrawMoveGestureListener mListener;
    private float mPrevX;
    private float mPrevY;
    private float mCurrX;
    private float mCurrY;
    private int mCurrentPointerCount;

    public DrawMoveGestureDetector(Context context, OnDrawMoveGestureListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                resetState(); // In case we missed an UP/CANCEL event
                // A copy is kept because the framework reuses the MotionEvent it passes in.
                // updateStateByEvent then compares the event with its own copy, so the previous
                // and current points start out equal.
                mPrevEvent = MotionEvent.obtain(event);
                mTimeDelta = 0;

                updateStateByEvent(event);

                mGestureInProgress = mListener.onDrawBegin(this);
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_MOVE:
                // updateStateByEvent reads mPrevEvent, so a move that arrives with no prior DOWN
                // is dropped instead of failing on a null event.
                if (mPrevEvent == null) {
                    return;
                }

                updateStateByEvent(event);

                // Only accept the event if our relative pressure is within
                // a certain limit. This can help filter shaky data as a
                // finger is lifted.
                if (mCurrPressure / mPrevPressure > PRESSURE_THRESHOLD) {
                    final boolean updatePrevious = mListener.onDraw(this);

                    // When onDraw returns false the old event is kept, so the next call measures
                    // from the same earlier point. For example, after moves to x=10 and x=20 from
                    // a DOWN at x=0, the previous point is still 0.
                    if (updatePrevious) {
                        // The replaced copy is recycled back to the MotionEvent pool before the
                        // new copy is taken.
                        mPrevEvent.recycle();
                        mPrevEvent = MotionEvent.obtain(event);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mListener.onDrawEnd(this);
                resetState();
                break;
        }
    }

    @Override
    protected void resetState() {
        super.resetState();

        mPrevX = mPrevY = mCurrX = mCurrY = 0;
        mCurrentPointerCount = 0;
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);

        final MotionEvent prev = mPrevEvent;

        PointF pos = determineFocalPoint(prev);
        mPrevX = pos.x;
        mPrevY = pos.y;

        pos = determineFocalPoint(curr);
        mCurrX = pos.x;
        mCurrY = pos.y;

        mCurrentPointerCount = curr.getPointerCount();
    }

    /**
     * Determine the point of the first finger on screen.
     *
     * @param e
     * @return PointF position of the first pointer
     */
    private PointF determineFocalPoint(MotionEvent e) {
        float x = e.getX(0);
        float y = e.getY(0);

        return new PointF(x, y);
    }

    public PointF returnCurrentPoint() {
        return new PointF(mCurrX, mCurrY);
    }

    public PointF returnPreviousPoint() {
        return new PointF(mPrevX, mPrevY);
    }


    public int getPointerCount() {
        return mCurrentPointerCount;
    }


    public static interface OnDrawMoveGestureListener {
        public boolean onDrawBegin(DrawMoveGestureDetector detector);

        public boolean onDraw(DrawMoveGestureDetector detector);

        public void onDrawEnd(DrawMoveGestureDetector detector);
    }

    public static class SimpleOnDrawMoveMoveGestureDetector implements OnDrawMoveGestureListener {
        @Override
        public boolean onDrawBegin(DrawMoveGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onDraw(DrawMoveGestureDetector detector) {
            return false;
        }

        @Override
        public void onDrawEnd(DrawMoveGestureDetector detector) {
            // Do nothing, overridden implementation may be used
        }
    }

}
