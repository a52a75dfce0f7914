package com.ralvaza.kamapp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

/**
 * View animations. Each starts at once; a listener given is added to the animator, so its
 * onAnimationEnd runs when the view reaches the end value.
 */
public class AnimationUtils {

    private static void run(Animator animator, int duration, long startDelay, AnimatorListenerAdapter listener) {
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        if (listener != null) animator.addListener(listener);
        animator.start();
    }

    public static void fade(View view, float from, float to, int duration, AnimatorListenerAdapter listener) {
        run(ObjectAnimator.ofFloat(view, View.ALPHA, from, to), duration, 0, listener);
    }

    /**
     * Scales both axes together, e.g. 0 → 1 pops a view in.
     */
    public static void scale(View view, float from, float to, int duration, AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setScaleX(value);
            view.setScaleY(value);
        });
        run(animator, duration, 0, listener);
    }

    public static void translateX(View view, float from, float to, int duration, AnimatorListenerAdapter listener) {
        translateX(view, from, to, duration, 0, listener);
    }

    /**
     * Starts after startDelay ms, so several calls on one view can be chained into a sequence.
     */
    public static void translateX(View view, float from, float to, int duration, int startDelay, AnimatorListenerAdapter listener) {
        run(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to), duration, startDelay, listener);
    }

    public static void translateY(View view, float from, float to, int duration, AnimatorListenerAdapter listener) {
        run(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, to), duration, 0, listener);
    }

    /**
     * Fades the first view in and the second out; the second ends GONE when goneSecond is set,
     * else INVISIBLE.
     */
    public static void crossfadeViews(View viewIn, View viewOut, int duration, boolean goneSecond) {
        viewIn.setAlpha(0f);
        viewIn.setVisibility(View.VISIBLE);
        fade(viewIn, 0, 1, duration, null);
        fade(viewOut, 1, 0, duration, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewOut.setVisibility(goneSecond ? View.GONE : View.INVISIBLE);
                viewOut.setAlpha(1f);
            }
        });
    }

    /**
     * Blends the background colour; the update listener receives each blended colour (an int) as
     * the animated value.
     */
    public static void crossfadeViewBackground(View view, int colorFrom, int colorTo, int duration, ValueAnimator.AnimatorUpdateListener updateListener) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        if (updateListener != null) animator.addUpdateListener(updateListener);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Reveals (isShow) or hides the search toolbar with a circle from the action item at
     * posFromRight (counted from the right edge, one item wide each, after the overflow button
     * when containsOverflow).
     */
    public static void circleReveal(Toolbar toolbar, int posFromRight, boolean containsOverflow, boolean isShow) {
        int itemWidth = toolbar.getResources().getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_button_min_width_material);
        int width = toolbar.getWidth();
        if (posFromRight > 0) width -= (posFromRight * itemWidth) - (itemWidth / 2);
        if (containsOverflow) width -= itemWidth;
        int cy = toolbar.getHeight() / 2;
        float radius = (float) Math.hypot(toolbar.getWidth(), toolbar.getHeight());

        if (!toolbar.isAttachedToWindow()) {
            toolbar.setVisibility(isShow ? View.VISIBLE : View.GONE);
            return;
        }
        Animator animator = isShow
                ? ViewAnimationUtils.createCircularReveal(toolbar, width, cy, 0, radius)
                : ViewAnimationUtils.createCircularReveal(toolbar, width, cy, radius, 0);
        animator.setDuration(220);
        if (isShow) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    toolbar.setVisibility(View.GONE);
                }
            });
        }
        animator.start();
    }

    public static void collapse(TabLayout tabLayout) {
        animateHeight(tabLayout, tabLayout.getHeight(), 0, false);
    }

    public static void expand(TabLayout tabLayout) {
        tabLayout.measure(View.MeasureSpec.makeMeasureSpec(((View) tabLayout.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(tabLayout, 0, tabLayout.getMeasuredHeight(), true);
    }

    /**
     * Opens (slides down to its natural height) or collapses (to 0, then GONE) a text bar such as
     * the "no internet connection" line.
     */
    public static void animateViewToOpenCollapse(boolean open, TextView view, Activity activity) {
        if (open) {
            view.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            animateHeight(view, 0, view.getMeasuredHeight(), true);
        } else {
            animateHeight(view, view.getHeight(), 0, false);
        }
    }

    private static void animateHeight(View view, int from, int to, boolean show) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = from;
        view.setLayoutParams(lp);
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(animation -> {
            lp.height = (int) animation.getAnimatedValue();
            view.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                view.setLayoutParams(lp);
                if (!show) view.setVisibility(View.GONE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }
}
