/*
 * Draws a vertical rounded-rectangle gradient from black through white and the hue cycle back to
 * red, and turns a touch height into an RGB colour sent to OnColorChangedListener. onDraw builds
 * the gradient from COLOR_ARRAY over the padded area on every frame. onTouchEvent splits the same
 * padded height into eight equal bands, one per pair of neighbouring colours, and blends within
 * the band under the finger. The band constants are the switch cases and must stay in the order of
 * COLOR_ARRAY.
 */
package com.ralvaza.kamapp.gallery.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /**
     * Band indices: band n blends COLOR_ARRAY[n] into COLOR_ARRAY[n + 1], so there is one band
     * fewer than there are colours.
     */
    private static final int BLACK_WHITE = 0;
    private static final int WHITE_RED = 1;
    private static final int RED_YELLOW = 2;
    private static final int YELLOW_GREEN = 3;
    private static final int GREEN_CYAN = 4;
    private static final int CYAN_BLUE = 5;
    private static final int BLUE_MAGENTA = 6;
    private static final int MAGENTA_RED = 7;

    /**
     * Nine stops, with red repeated at the end so the last band closes the hue cycle;
     * LinearGradient spaces them evenly because the positions argument is null.
     */
    private static final int[] COLOR_ARRAY = new int[]{
            Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private Paint gradientPaint;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Dithering and anti-aliasing smooth the gradient steps and the rounded corners; the shader
     * itself is attached at draw time.
     */
    private void init() {
        gradientPaint = new Paint();
        gradientPaint.setDither(true);
        gradientPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawGradient(canvas);
    }

    private void drawGradient(Canvas canvas) {
        // The gradient runs top to bottom inside the padding, and CLAMP repeats the end colours
        // past that span; it is rebuilt each draw so it follows the current height.
        Shader sh = new LinearGradient(0, getPaddingTop(), 0, getHeight() - getPaddingBottom(),
                COLOR_ARRAY, null, Shader.TileMode.CLAMP);
        gradientPaint.setShader(sh);
        // Corners use a 15 px radius on both axes.
        canvas.drawRoundRect(new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), 15, 15, gradientPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each band is one eighth of the padded height, which matches the nine evenly spaced
        // gradient stops.
        float interval = (getHeight() - getPaddingTop() - getPaddingBottom()) / 8f;
        float touchedY = event.getY() - getPaddingTop();
        if (touchedY < 0 || touchedY > getHeight()) {
            // Touched area is outside of a gradient; ignore the event & return false
            return false;
        }

        // Fraction from 0 to 1 through the current band. Example: padded height 800 gives interval
        // 100; touchedY 250 gives mode 2 (RED_YELLOW) and hue 0.5, so red = 255, green = 127, blue
        // = 0.
        float touchedHue = (touchedY % interval) / interval;

        // A touch at or below the end of the eighth band gives mode 8 or more, which reaches the
        // default case and is not consumed.
        int mode = (int) (touchedY / interval);
        int red, green, blue;
        switch (mode) {
            case BLACK_WHITE:
                red = (int) (touchedHue * 255);
                blue = green = red;
                break;
            case WHITE_RED:
                red = 255;
                // Fades from white to red: hue 0 keeps green and blue at 255, and hue 1 takes them
                // to 0.
                blue = green = Math.abs((int) ((1f - touchedHue) * 255));
                break;
            case RED_YELLOW:
                green = (int) (touchedHue * 255);
                red = 255;
                blue = 0;
                break;
            case YELLOW_GREEN:
                red = (int) ((1f - touchedHue) * 255);
                green = 255;
                blue = 0;
                break;
            case GREEN_CYAN:
                blue = (int) (touchedHue * 255);
                red = 0;
                green = 255;
                break;
            case CYAN_BLUE:
                blue = 255;
                green = (int) ((1f - touchedHue) * 255);
                red = 0;
                break;
            case BLUE_MAGENTA:
                red = (int) (touchedHue * 255);
                blue = 255;
                green = 0;
                break;
            case MAGENTA_RED:
                red = 255;
                blue = (int) ((1f - touchedHue) * 255);
                green = 0;
                break;
            default:
                return false;
        }

        // A colour is sent for every accepted touch event, moves included, and the event is
        // consumed even when no listener is set.
        if (listener != null) {
            listener.onColorChanged(red, green, blue);
        }
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangedListener {
        void onColorChanged(int r, int g, int b);
    }
}
