/*
 * Stand-in for com.almeros.android.multitouch.TwoFingerGestureDetector (Android gesture detectors
 * library): a detector for two fingers; it keeps the vector from the first finger to the second in
 * the previous and current event, and calls a gesture sloppy while a finger is too near the edge.
 */
package com.almeros.android.multitouch;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGestureDetector extends BaseGestureDetector {
    private final float mEdgeSlop;

    protected float mPrevFingerDiffX;
    protected float mPrevFingerDiffY;
    protected float mCurrFingerDiffX;
    protected float mCurrFingerDiffY;

    public TwoFingerGestureDetector(Context context) {
        super(context);
        mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);
        final MotionEvent prev = mPrevEvent;
        mPrevFingerDiffX = prev.getX(1) - prev.getX(0);
        mPrevFingerDiffY = prev.getY(1) - prev.getY(0);
        mCurrFingerDiffX = curr.getX(1) - curr.getX(0);
        mCurrFingerDiffY = curr.getY(1) - curr.getY(0);
    }

    /** True when either of the first two fingers is within the edge slop of the screen. */
    protected boolean isSloppyGesture(MotionEvent event) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float right = metrics.widthPixels - mEdgeSlop;
        float bottom = metrics.heightPixels - mEdgeSlop;
        for (int i = 0; i < 2 && i < event.getPointerCount(); i++) {
            float x = rawX(event, i);
            float y = rawY(event, i);
            if (x < mEdgeSlop || y < mEdgeSlop || x > right || y > bottom) {
                return true;
            }
        }
        return false;
    }

    private static float rawX(MotionEvent event, int index) {
        return event.getX(index) + (event.getRawX() - event.getX());
    }

    private static float rawY(MotionEvent event, int index) {
        return event.getY(index) + (event.getRawY() - event.getY());
    }
}
