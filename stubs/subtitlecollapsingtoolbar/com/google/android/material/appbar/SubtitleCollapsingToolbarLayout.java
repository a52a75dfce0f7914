/*
 * Stand-in for com.google.android.material.appbar.SubtitleCollapsingToolbarLayout (a
 * CollapsingToolbarLayout with a subtitle, not part of the material library): material's layout
 * draws the title; this one adds a subtitle line under it that follows the collapse, large at the
 * bottom left when expanded and small in the toolbar when collapsed.
 */
package com.google.android.material.appbar;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewParent;

public class SubtitleCollapsingToolbarLayout extends CollapsingToolbarLayout {
    private final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator argb = new ArgbEvaluator();
    private CharSequence subtitle;
    private int expandedSubtitleColor = Color.WHITE;
    private int collapsedSubtitleColor = Color.WHITE;
    private int verticalOffset;
    private AppBarLayout.OnOffsetChangedListener offsetListener;

    public SubtitleCollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the library layout, subtitle text and colours set in XML are not read here; only the
     * setters change them.
     */
    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        invalidate();
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setExpandedTitleTextColor(int color) {
        setExpandedTitleColor(color);
    }

    public void setCollapsedSubtitleTextColor(int color) {
        collapsedSubtitleColor = color;
        invalidate();
    }

    public void setExpandedSubtitleTextColor(int color) {
        expandedSubtitleColor = color;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            if (offsetListener == null) {
                offsetListener = (appBarLayout, offset) -> {
                    verticalOffset = offset;
                    invalidate();
                };
            }
            ((AppBarLayout) parent).addOnOffsetChangedListener(offsetListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (offsetListener != null && parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(offsetListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (TextUtils.isEmpty(subtitle)) {
            return;
        }
        // The collapsed height, margins and text sizes below are fixed numbers, whereas the
        // library layout takes subtitle sizes from text appearances.
        int collapsedHeight = Math.max(getMinimumHeight(), dp(56));
        int range = Math.max(1, getHeight() - collapsedHeight);
        // 0 expanded .. 1 collapsed
        float fraction = Math.min(1f, Math.max(0f, -verticalOffset / (float) range));
        float x = lerp(dp(32), dp(72), fraction);
        float expandedBaseline = getHeight() - dp(10);
        float collapsedBaseline = -verticalOffset + collapsedHeight - dp(8);
        float y = lerp(expandedBaseline, collapsedBaseline, fraction);
        subtitlePaint.setTextSize(lerp(sp(16), sp(12), fraction));
        subtitlePaint.setColor((Integer) argb.evaluate(fraction, expandedSubtitleColor, collapsedSubtitleColor));
        CharSequence text = TextUtils.ellipsize(subtitle, new android.text.TextPaint(subtitlePaint),
                Math.max(0, getWidth() - x - dp(16)), TextUtils.TruncateAt.END);
        canvas.drawText(text, 0, text.length(), x, y, subtitlePaint);
    }

    private static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
