/*
 * Each constructor calls init only after the superclass has applied any XML attributes, so the
 * typeface init reads already carries a declared bold style. The font is chosen once, at
 * construction.
 */
package com.ralvaza.kamapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralvaza.kamapp.utils.FontsHolder;

/**
 * TextView in the app font (Lato from FontsHolder): bold text style gets Lato-Bold, the rest
 * Lato-Regular.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        init(null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // In the layout editor's preview, FontsHolder is not touched and the default typeface
        // stays.
        if (isInEditMode()) return;
        FontsHolder fonts = FontsHolder.getInstance(getContext());
        Typeface current = getTypeface();
        // A null typeface counts as regular.
        boolean bold = current != null && current.isBold();
        setTypeface(bold ? fonts.getTypefaceBold() : fonts.getTypefaceRegular());
    }
}
