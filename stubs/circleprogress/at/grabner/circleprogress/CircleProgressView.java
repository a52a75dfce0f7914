/*
 * Stand-in for at.grabner.circleprogress.CircleProgressView (CircleProgressView library): a ring
 * that shows a value from 0 to 100, moves to a new value with a short animation, and spins while
 * the amount is not known yet.
 */
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private static final float MAX_VALUE = 100f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float currentValue;
    private boolean spinning;
    private float spinStart;
    private ValueAnimator animator;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    /**
     * Custom XML attributes are ignored and the colours are fixed in this stub, unlike the
     * library's view, which reads its ring styling from its own layout attributes.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.argb(80, 255, 255, 255));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.WHITE);
    }

    public float getCurrentValue() {
        return currentValue;
    }

    /** Shows value at once (stops spinning and any running animation). */
    public void setValue(float value) {
        stopAnimation();
        spinning = false;
        currentValue = clamp(value);
        invalidate();
    }

    /** Moves from the shown value to value over a short animation. */
    public void setValueAnimated(float value) {
        stopAnimation();
        spinning = false;
        animator = ValueAnimator.ofFloat(currentValue, clamp(value));
        animator.setDuration(300);
        animator.addUpdateListener(a -> {
            currentValue = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Turns a fixed-length arc round until the next setValue. */
    public void spin() {
        stopAnimation();
        spinning = true;
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            spinStart = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(MAX_VALUE, value));
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        bounds.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, spinStart - 90, 90, false, barPaint);
        } else {
            canvas.drawArc(bounds, -90, 360f * currentValue / MAX_VALUE, false, barPaint);
        }
    }
}
