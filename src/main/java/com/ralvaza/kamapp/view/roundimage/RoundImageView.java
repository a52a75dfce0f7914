/*
 * Makes the rounded image view draw as an oval with a white border, set up in the constructor used
 * for XML inflation.
 */
package com.ralvaza.kamapp.view.roundimage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

public class RoundImageView extends RoundedImageView {

    public RoundImageView(Context context, AttributeSet attrs){
        super(context, attrs);

        setOval(true);
        // ContextCompat resolves the platform white colour resource to an int.
        setBorderColor(ContextCompat.getColor(context, android.R.color.white));
        setBorderWidth(2.0F);
    }
}
