/*
 * Checks that the builder joins plain and coloured text parts into one centred spanned text that
 * keeps a part's own spans. It then draws the backgrounds of every RoundedCornersBackgroundSpan
 * found in it on a canvas that records round rectangles, and expects a single rectangle behind the
 * coloured part only, in its colour, with the caller's paint colour restored.
 */
package com.ralvaza.kamapp.status.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "mdpi")
public class RoundedCornersBackgroundSpanTest {

    @Test
    public void onlyColouredPartsGetARoundedBackgroundWhereTheirTextIs() {
        SpannableString link = new SpannableString("site");
        // The URL span spans all four characters of the part, so the test can tell whether the
        // builder carries a part's own spans into the joined text.
        link.setSpan(new URLSpan("https://site"), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spanned text = (Spanned) new RoundedCornersBackgroundSpan.Builder(RuntimeEnvironment.getApplication())
                .setTextPadding(10f).setPartsSpacing(4f).setCornersRadius(150f)
                .setTextAlignment(RoundedCornersBackgroundSpan.ALIGN_CENTER)
                .addTextPart("Hi ").addTextPart(link, Color.RED).addTextPart(" x")
                .build();

        assertEquals("Hi site x", text.toString());
        // Exactly one URLSpan means the link part's span survived joining and was not duplicated
        // onto the other parts.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        assertEquals(Layout.Alignment.ALIGN_CENTER, text.getSpans(0, 1, AlignmentSpan.class)[0].getAlignment());

        List<RectF> drawn = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<Float> radii = new ArrayList<>();
        // The canvas overrides only drawRoundRect and records a copy of each rectangle, because
        // the caller may reuse the RectF it passes.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                drawn.add(new RectF(rect));
                colors.add(paint.getColor());
                radii.add(rx);
            }
        };
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The whole line is measured with the same paint the spans draw with, so the expected
        // offsets match whatever font metrics Robolectric reports.
        float lineWidth = paint.measureText("Hi site x");
        // The centred line starts half the free space in from the left edge: for a 200-wide line
        // and a text width w, that is (200 - w) / 2.
        float lineLeft = (200 - lineWidth) / 2f;
        for (RoundedCornersBackgroundSpan span : text.getSpans(0, text.length(), RoundedCornersBackgroundSpan.class)) {
            span.drawBackground(canvas, paint, 0, 200, 0, 15, 20, text, 0, text.length(), 0);
        }

        assertEquals(1, drawn.size());
        assertEquals(Color.RED, (int) colors.get(0));
        assertEquals(Color.WHITE, paint.getColor());
        // Although 150 was asked as the corner radius, the expected radius is 10, which is half of
        // the line's height of 20.
        assertEquals(10f, radii.get(0), 0.01f);
        // The expected rectangle widens the coloured text by the padding of 10 on each side and
        // narrows it by half the parts spacing of 4 (2) on each side, spanning the full height 0
        // to 20.
        RectF expected = new RectF(lineLeft + paint.measureText("Hi ") - 10 + 2, 0,
                lineLeft + paint.measureText("Hi site") + 10 - 2, 20);
        assertEquals(expected, drawn.get(0));
        assertTrue(drawn.get(0).left > 0);
    }
}
