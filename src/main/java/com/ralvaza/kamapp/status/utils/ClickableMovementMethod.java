/*
 * Turns taps on link spans in a TextView into clicks, running every
 * StatusPreviewTextFragment.LinkSpan under the point where the finger lifts. A touch is first
 * mapped from view to layout coordinates. It is then dropped if it lands in the padding or below
 * an estimated text height. One shared instance is handed out by getInstance.
 */
package com.ralvaza.kamapp.status.utils;

import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.BaseMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralvaza.kamapp.status.fragments.StatusPreviewTextFragment;

public class ClickableMovementMethod extends BaseMovementMethod {
    private static ClickableMovementMethod sInstance;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ClickableMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new ClickableMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event keeps the gesture with this view, so the matching
                // ACTION_UP arrives here.
                return true;
            case MotionEvent.ACTION_UP:
                int x = (int) event.getX();
                int y = (int) event.getY();

                boolean canCheck = false;

                // Touches above the top padding or left of the left padding end the check early
                // and return false.
                if (y >= widget.getTotalPaddingTop())
                    canCheck = true;
                else
                    return false;

                if (x >= widget.getTotalPaddingLeft())
                    canCheck = true;
                else
                    return false;

                if (canCheck) {
                    // Shifts from view to layout coordinates by taking off the padding and adding
                    // the scroll. For example, x 120 with left padding 20 and scrollX 0 gives
                    // layout x 100.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line;
                    TextPaint paint = widget.getPaint();
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    float textHeight = fm.bottom - fm.top;
                    float textAscent = fm.ascent - fm.top;
                    float lineSpacingMultiplier = 1.2f;
                    int linecount = widget.getLineCount();
                    // Ignore touches below the estimated height of the text
                    float textHeightWithMultiplier = textHeight * linecount + textAscent * linecount * lineSpacingMultiplier;
                    if(textHeightWithMultiplier >= y) {
                        line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);
                        // Asks for spans covering this single character offset; if several overlap
                        // there, each one gets onClick.
                        StatusPreviewTextFragment.LinkSpan[] links = buffer.getSpans(off, off, StatusPreviewTextFragment.LinkSpan.class);

                        if (links.length > 0) {
                            for (int i = 0; i < links.length; i++) {
                                links[i].onClick(widget);
                            }
                            return true;
                        }
                    }
                }
                // Up events that miss a link, and every other action, fall through to false.
                break;
        }
        return false;
    }

    @Override
    public boolean canSelectArbitrarily() {
        // Returning false turns off arbitrary text selection for this movement method.
        return false;
    }
}
