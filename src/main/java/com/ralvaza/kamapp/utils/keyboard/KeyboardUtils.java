package com.ralvaza.kamapp.utils.keyboard;

import android.content.Context;
import android.util.TypedValue;

public class KeyboardUtils {

    /**
     * dp to pixels at the screen's density, e.g. 10 dp → 30 px at density 3.0.
     */
    public static float convertDpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
