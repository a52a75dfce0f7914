package com.ralvaza.kamapp.gallery.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.VideoControls;

/**
 * Video controls of the media preview with the message caption shown above the play bar. The
 * caption shows and hides together with the controls.
 */
public class VideoControlsView extends VideoControls {

    private final TextView tvCaption;

    public VideoControlsView(Context context) {
        super(context);
        tvCaption = new TextView(context);
        tvCaption.setTextColor(Color.WHITE);
        tvCaption.setBackgroundColor(Color.argb(140, 0, 0, 0));
        tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        tvCaption.setPadding(padding, padding, padding, padding);
        tvCaption.setVisibility(View.GONE);
        addView(tvCaption, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * An empty caption hides the caption line.
     */
    public void setCaption(String caption) {
        tvCaption.setText(caption);
        tvCaption.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
    }
}
