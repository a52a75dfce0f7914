package com.ralvaza.kamapp.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text status editor: the text is as large as fits, from 40sp down to 16sp, re-measured when the
 * text, size or typeface changes (recheckTextLayout); setMaxCharacters limits the length.
 */
public class ResizeableEditText extends AppCompatEditText {

    private static final float MAX_TEXT_SP = 40f;
    private static final float MIN_TEXT_SP = 16f;

    public ResizeableEditText(Context context) {
        super(context);
    }

    public ResizeableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxCharacters(int maxCharacters) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCharacters)});
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        recheckTextLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recheckTextLayout();
    }

    /**
     * Picks the largest size, in 2sp steps, at which the whole text fits the view's inner box.
     */
    public void recheckTextLayout() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) return;
        CharSequence text = getText() == null ? "" : getText();
        TextPaint paint = new TextPaint(getPaint());
        float sp = MAX_TEXT_SP;
        while (sp > MIN_TEXT_SP) {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            if (layout.getHeight() <= height) break;
            sp -= 2f;
        }
        if (getTextSize() != TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics())) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }
}
