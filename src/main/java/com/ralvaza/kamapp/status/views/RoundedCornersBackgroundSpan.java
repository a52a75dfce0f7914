/*
 * Lays out coloured rounded backgrounds for parts of a text. The Builder builds the text and
 * records each part as start, end and colour. build() attaches one span per non-empty part and an
 * alignment span over the whole text. When the text is drawn, drawBackground runs once per line
 * for every span. It clips its part to that line, measures the line with the paint and offsets it
 * by the alignment. It then fills a rounded rectangle around the part's text.
 */
package com.ralvaza.kamapp.status.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.LineBackgroundSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a rounded rectangle of one colour behind one part of a text, line by line. Build the text
 * with {@link Builder}: each part added keeps its own spans and gets its background colour (plain
 * parts none), the whole text gets the chosen alignment, and the backgrounds follow it.
 */
public class RoundedCornersBackgroundSpan implements LineBackgroundSpan {

    public static final int ALIGN_START = 0;
    public static final int ALIGN_END = 1;
    public static final int ALIGN_CENTER = 2;

    private final int backgroundColor;
    private final float textPadding;
    private final float partsSpacing;
    private final float cornersRadius;
    private final int textAlignment;
    /**
     * Reused on every draw to avoid allocating one per line.
     */
    private final RectF rect = new RectF();

    private RoundedCornersBackgroundSpan(int backgroundColor, float textPadding, float partsSpacing, float cornersRadius,
                                         int textAlignment) {
        this.backgroundColor = backgroundColor;
        this.textPadding = textPadding;
        this.partsSpacing = partsSpacing;
        this.cornersRadius = cornersRadius;
        this.textAlignment = textAlignment;
    }

    @Override
    public void drawBackground(@NonNull Canvas canvas, @NonNull Paint paint, int left, int right, int top, int baseline,
                               int bottom, @NonNull CharSequence text, int start, int end, int lineNumber) {
        // Plain parts carry a transparent colour, so they draw nothing.
        if (!(text instanceof Spanned) || Color.alpha(backgroundColor) == 0) {
            return;
        }
        Spanned spanned = (Spanned) text;
        int lineEnd = end;
        // Trailing whitespace is dropped from the measured line so the background ends at the last
        // visible glyph. For "hi  " with start 0 and end 4, lineEnd becomes 2.
        while (lineEnd > start && Character.isWhitespace(text.charAt(lineEnd - 1))) {
            lineEnd--;
        }
        // The span's range is clipped to this line, so a part that wraps gets one rectangle per
        // line.
        int partStart = Math.max(start, spanned.getSpanStart(this));
        int partEnd = Math.min(lineEnd, spanned.getSpanEnd(this));
        // The part has nothing on this line.
        if (partStart >= partEnd) {
            return;
        }

        // The line position is recomputed from the alignment, so it has to match the alignment
        // build() applies.
        float lineWidth = paint.measureText(text, start, lineEnd);
        float lineLeft;
        if (textAlignment == ALIGN_CENTER) {
            // For example, with left 0, right 400 and lineWidth 200, the line starts at x 100.
            lineLeft = left + (right - left - lineWidth) / 2f;
        } else if (textAlignment == ALIGN_END) {
            lineLeft = right - lineWidth;
        } else {
            lineLeft = left;
        }

        // The part's edges are the widths of the text before it, widened by the padding. If 50px
        // of text precede the part and the padding is 8, rect.left is lineLeft + 42.
        rect.left = lineLeft + paint.measureText(text, start, partStart) - textPadding;
        rect.right = lineLeft + paint.measureText(text, start, partEnd) + textPadding;
        // Parts that meet on one line are kept apart by the spacing.
        if (partStart > start) {
            rect.left += partsSpacing / 2f;
        }
        if (partEnd < lineEnd) {
            rect.right -= partsSpacing / 2f;
        }
        rect.top = top;
        rect.bottom = bottom;
        // With a 40px line and a 30px radius, 20 is used, which gives fully round ends.
        float radius = Math.min(cornersRadius, rect.height() / 2f);

        // The paint is shared with the text drawing, so its colour and style are restored
        // afterwards.
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }

    public static class Builder {
        private final Context context;
        private final SpannableStringBuilder text = new SpannableStringBuilder();
        /**
         * Each entry is {start, end exclusive, background colour} in the builder's text.
         */
        private final List<int[]> parts = new ArrayList<>();
        /**
         * These stay 0px unless set; they are read at build(), so setters called after adding
         * parts still apply.
         */
        private float textPadding;
        private float partsSpacing;
        private float cornersRadius;
        private int textAlignment = ALIGN_START;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Space between a part's text and the edge of its background, in dp.
         */
        public Builder setTextPadding(float textPaddingDp) {
            // Converted with the context's display metrics when the setter is called.
            this.textPadding = toPx(textPaddingDp);
            return this;
        }

        /**
         * Gap between the backgrounds of two parts that meet on a line, in dp.
         */
        public Builder setPartsSpacing(float partsSpacingDp) {
            this.partsSpacing = toPx(partsSpacingDp);
            return this;
        }

        /**
         * In dp; at most half the line height is used, which gives round ends.
         */
        public Builder setCornersRadius(float cornersRadiusDp) {
            this.cornersRadius = toPx(cornersRadiusDp);
            return this;
        }

        /**
         * One of ALIGN_START, ALIGN_END, ALIGN_CENTER.
         */
        public Builder setTextAlignment(@TextAlignment int textAlignment) {
            this.textAlignment = textAlignment;
            return this;
        }

        /**
         * A part without a background.
         */
        public Builder addTextPart(String part) {
            // A transparent background gets a span, but drawBackground skips it.
            return addTextPart(new SpannableString(part), Color.TRANSPARENT);
        }

        public Builder addTextPart(SpannableString part, int backgroundColor) {
            int start = text.length();
            text.append(part);
            parts.add(new int[]{start, text.length(), backgroundColor});
            return this;
        }

        public CharSequence build() {
            // Spans go on a new builder holding a copy of the text, so calling build() again does
            // not stack spans on the builder's text.
            SpannableStringBuilder result = new SpannableStringBuilder(text);
            for (int[] part : parts) {
                // Empty parts get no span.
                if (part[0] < part[1]) {
                    result.setSpan(new RoundedCornersBackgroundSpan(part[2], textPadding, partsSpacing, cornersRadius, textAlignment),
                            part[0], part[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // END maps to ALIGN_OPPOSITE and START to ALIGN_NORMAL, matching the offsets
            // drawBackground uses.
            Layout.Alignment alignment = textAlignment == ALIGN_CENTER ? Layout.Alignment.ALIGN_CENTER
                    : textAlignment == ALIGN_END ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            // INCLUSIVE_INCLUSIVE over the whole text keeps the alignment covering text edited at
            // either end.
            result.setSpan(new AlignmentSpan.Standard(alignment), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return result;
        }

        private float toPx(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
    }
}
