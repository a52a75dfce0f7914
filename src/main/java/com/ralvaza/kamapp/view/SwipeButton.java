/*
 * Implements a slide-to-confirm control: a single image view is placed against one edge of this
 * layout, and the user drags it toward the opposite edge. The constructors read styled attributes
 * into the direction, drawable, padding and threshold fields. They then add the image view and
 * install either the horizontal or the vertical touch listener on the layout itself. Each listener
 * moves the image with the finger, compares its position with the threshold fraction of the layout
 * size, and reports presses, releases and activations to the registered listener. On release, two
 * shared animation helpers slide the image to one end or the other.
 */
package com.ralvaza.kamapp.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvaza.kamapp.R;

public class SwipeButton extends RelativeLayout{

    /**
     * Fraction of the layout width or height the image must cover before it counts as activated;
     * it is used whenever the styled value is absent or falls outside 0 to 1.
     */
    private static final float DEFAULT_SWIPE_THRESHOLD_PERCENTAGE = 0.85f;
    /**
     * With this mode, activation is reported during the drag, from move events. With the mode
     * below, it is reported only when the finger lifts past the threshold.
     */
    private static final int ACTIVATE_ON_THRESHOLD_PASS = 1;
    private static final int ACTIVATE_ON_THRESHOLD_RELEASE = 2;

    private ImageView slidingButton;
    private Drawable buttonBackgroundDrawable;
    private Drawable buttonDrawable;

    private int buttonPadding = 0;

    /**
     * A value of -1 means the resting position has not been captured yet. The first accepted down
     * event stores the image's position here, and it is never reset afterwards.
     */
    private float initialX = -1;
    private float initialY = -1;

    /**
     * These two flags together encode the swipe direction. Vertical with no reverse means top to
     * bottom. Reverse means the image rests at the bottom or end edge and is dragged toward 0.
     */
    private boolean isVertical = false;
    private boolean isReverse = false;
    /**
     * This default only applies when the view is built without attributes. With attributes, init
     * falls back to the pass mode instead.
     */
    private int activationType = ACTIVATE_ON_THRESHOLD_RELEASE;
    private float activationThreshold = DEFAULT_SWIPE_THRESHOLD_PERCENTAGE;

    private OnSwipeButtonInteractionListener listener;

    public SwipeButton(Context context) {
        super(context);
        init(context, null, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Must run before any touch handling, because the choice of touch listener and the image's
     * layout rules both depend on the direction flags set here.
     */
    private void init(Context context, AttributeSet attrs, int defaultStyle) {

        if (attrs != null) {

            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.SwipeButton, defaultStyle, 0);

            // swipe direction attribute
            int direction = typedArray.getInt(4, -1);
            // When no direction attribute is set, the field defaults leave the control horizontal
            // and not reversed. An id outside 1 to 4 makes fromId throw.
            if (direction != -1) {

                SwipeDirection dir = SwipeDirection.fromId(direction);
                switch (dir) {
                    case top_to_bottom:
                        isVertical = true;
                        isReverse = false;
                        break;
                    case bottom_to_top:
                        isVertical = true;
                        isReverse = true;
                        break;
                    case right_to_left:
                        isVertical = false;
                        isReverse = true;
                        break;
                    default:
                    case left_to_right:
                        isVertical = false;
                        isReverse = false;
                }
            }

            // Either drawable may be null. The image view is then left without that background or
            // image, but its padding still applies.
            buttonDrawable = typedArray.getDrawable(2);
            buttonBackgroundDrawable =
                    typedArray.getDrawable(1);

            buttonPadding = typedArray.getDimensionPixelSize(3,
                    0);

            activationType = typedArray.getInt(0, ACTIVATE_ON_THRESHOLD_PASS);
            activationThreshold = typedArray.getFloat(5,
                    DEFAULT_SWIPE_THRESHOLD_PERCENTAGE);

            // The threshold must be a fraction. For example, 1.5 or -0.2 both revert to 0.85,
            // while exactly 0 or 1 are kept.
            if(activationThreshold < 0 || activationThreshold > 1)
                activationThreshold = DEFAULT_SWIPE_THRESHOLD_PERCENTAGE;

            // Recycling the TypedArray is required once all values are read; it must not be
            // accessed after this.
            typedArray.recycle();
        }

        slidingButton = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // In RelativeLayout, -1 is the TRUE value for a rule. The image is pinned to the edge its
        // swipe starts from and centred on the other axis.
        if(isVertical){
            if(isReverse)
                layoutParams.addRule(ALIGN_PARENT_BOTTOM, -1);
            else
                layoutParams.addRule(ALIGN_PARENT_TOP, -1);

            layoutParams.addRule(CENTER_HORIZONTAL, -1);

        } else {
            if (isReverse)
                layoutParams.addRule(ALIGN_PARENT_END, -1);
            else
                layoutParams.addRule(ALIGN_PARENT_START, -1);

            layoutParams.addRule(CENTER_VERTICAL, -1);
        }

        slidingButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        if(buttonBackgroundDrawable != null) slidingButton.setBackground(buttonBackgroundDrawable);
        if(buttonDrawable != null) slidingButton.setImageDrawable(buttonDrawable);
        addView(slidingButton, layoutParams);

        // The listener is attached to this layout rather than the image. Event coordinates are
        // therefore in the layout's space, the same space as the image's getX and getY.
        setOnTouchListener(isVertical ? getVerticalButtonBottomTouchListener() : getHorizontalButtonTouchListener());

    }

    public void setOnSwipeButtonInteractionListener(OnSwipeButtonInteractionListener listener){
        this.listener = listener;
    }

    private OnTouchListener getHorizontalButtonTouchListener(){
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Actions other than down, move, up and cancel fall through and return false.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // A touch that starts outside the image's horizontal span is rejected, so
                        // the gesture is not consumed here and no press is reported. The vertical
                        // position of the touch is not checked.
                        if(event.getX() < slidingButton.getX() || event.getX() > (slidingButton.getX() + slidingButton.getWidth()))
                            return false;

                        // Captured only once, so later presses, when the image may sit at the far
                        // end, do not move the drag's lower bound.
                        if(initialX == -1){
                            initialX = slidingButton.getX();
                        }

                        if(listener != null)
                            listener.onPressed();

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The image is centred under the finger, using integer half-width. For
                        // example, with an 80 px image and a finger at 200, x becomes 160. It only
                        // follows while the finger stays between the resting edge plus half a
                        // width and the point where the image would overflow the layout.
                        if(isReverse) {

                            if(event.getX() < (initialX + (slidingButton.getWidth() / 2)) &&
                                    event.getX() > (slidingButton.getWidth() / 2))
                                slidingButton.setX(event.getX() - (slidingButton.getWidth() / 2));

                        } else {

                            if(event.getX() > (initialX + (slidingButton.getWidth() / 2)) &&
                                    event.getX() + (slidingButton.getWidth() / 2) < getWidth())
                                slidingButton.setX(event.getX() - (slidingButton.getWidth() / 2));

                        }

                        // Snaps to the far edge when the finger moves beyond the last position the
                        // follow step allows. For example, with a 400 px layout, an 80 px image
                        // and a finger at 370, x is set to 320.
                        if(event.getX() + (slidingButton.getWidth() / 2) > getWidth() &&
                                slidingButton.getX() + (slidingButton.getWidth() / 2) < getWidth())

                            slidingButton.setX(getWidth() - slidingButton.getWidth());

                        // Mirrors the snap above for the left edge: a finger within half a width
                        // of 0 pins the image to x = 0.
                        if(event.getX() < (slidingButton.getWidth() / 2) &&
                                slidingButton.getX() > 0)
                            slidingButton.setX(0);

                        // In pass mode this fires on every move event while the image is past the
                        // threshold, so one drag can call onActivated many times. For example,
                        // with width 400 and threshold 0.85, a forward swipe fires once the right
                        // edge exceeds 340. A reverse swipe fires once x drops below 60.
                        if(activationType == ACTIVATE_ON_THRESHOLD_PASS) {
                            if (isReverse) {
                                if (slidingButton.getX() < getWidth() * (1 - activationThreshold))
                                    if (listener != null) listener.onActivated();
                            } else {
                                if (slidingButton.getX() + slidingButton.getWidth() > getWidth() * activationThreshold)
                                    if (listener != null) listener.onActivated();
                            }
                        }

                        return true;
                    // A cancelled gesture returns the image to its resting edge without
                    // activating. For a reverse swipe that edge is the end, so moveButtonToEnd is
                    // used there.
                    case MotionEvent.ACTION_CANCEL:

                        if(isReverse)
                            moveButtonToEnd();
                        else
                            moveButtonBack();

                        if(listener != null)
                            listener.onReleased();

                        return true;
                    case MotionEvent.ACTION_UP:

                        // For a reverse swipe, moveButtonBack sends the image to 0, which is the
                        // target side. A successful release therefore leaves it there, and a short
                        // drag goes back to the end edge.
                        if(isReverse){
                            if(slidingButton.getX() < getWidth() * (1 - activationThreshold)){
                                moveButtonBack();
                                if(activationType == ACTIVATE_ON_THRESHOLD_RELEASE){
                                    if(listener != null)
                                        listener.onActivated();
                                }

                            } else
                                moveButtonToEnd();
                        } else {
                            // The same threshold test as in pass mode, but applied once at
                            // release. The image settles at the far end on success and returns to
                            // 0 otherwise. onReleased follows in both cases, after any
                            // onActivated.
                            if(slidingButton.getX() + slidingButton.getWidth() >
                                    getWidth() * activationThreshold) {
                                moveButtonToEnd();
                                if(activationType == ACTIVATE_ON_THRESHOLD_RELEASE){
                                    if(listener != null)
                                        listener.onActivated();
                                }
                            } else
                                moveButtonBack();
                        }

                        if(listener != null)
                            listener.onReleased();

                        return true;
                }

                return false;
            }
        };
    }

    /**
     * Used for both vertical directions. The y-axis logic mirrors the horizontal listener, with
     * height in place of width.
     */
    private OnTouchListener getVerticalButtonBottomTouchListener(){
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // Only the vertical span of the image is checked here. A touch beside the
                        // image at a matching height is still accepted.
                        if(event.getY() < slidingButton.getY() || event.getY() > (slidingButton.getY() + slidingButton.getHeight()))
                            return false;

                        if(initialY == -1){
                            initialY = slidingButton.getY();
                        }

                        if(listener != null)
                            listener.onPressed();

                        return true;
                    case MotionEvent.ACTION_MOVE:

                        if(isReverse) {

                            if(event.getY() < (initialY + (slidingButton.getHeight() / 2)) &&
                                    event.getY() > (slidingButton.getHeight() / 2))
                                slidingButton.setY(event.getY() - (slidingButton.getHeight() / 2));

                        } else {

                            // Follows the finger only while the image's centre stays below the
                            // resting edge plus half a height. It must also stay above the layout
                            // height minus half a height.
                            if((event.getY() > (initialY + (slidingButton.getHeight() / 2))) &&
                                    ((event.getY() < (getHeight() - slidingButton.getHeight() / 2))))
                                slidingButton.setY(event.getY() - (slidingButton.getHeight() / 2));

                        }

                        // Pins the image to y = 0 when the finger comes within half a height of
                        // the top. The snap below pins it to the bottom edge, at height minus
                        // image height.
                        if(event.getY() - (slidingButton.getHeight() / 2) < 0 &&
                                slidingButton.getY() > 0)
                            slidingButton.setY(0);

                        if(event.getY() > (getHeight() - (slidingButton.getHeight() / 2)) &&
                                slidingButton.getY() < (getHeight() - (slidingButton.getHeight() / 2)))
                            slidingButton.setY(getHeight() - slidingButton.getHeight());

                        // As in the horizontal case, activation is reported on each qualifying
                        // move event, not once per drag.
                        if(activationType == ACTIVATE_ON_THRESHOLD_PASS) {
                            if (isReverse) {
                                if (slidingButton.getY() < getHeight() * (1 - activationThreshold) &&
                                        activationType == ACTIVATE_ON_THRESHOLD_PASS)
                                    if (listener != null) listener.onActivated();

                            } else {
                                if (slidingButton.getY() + slidingButton.getHeight() > getHeight() *
                                        activationThreshold && activationType == ACTIVATE_ON_THRESHOLD_PASS)
                                    if (listener != null) listener.onActivated();
                            }
                        }


                        return true;
                    case MotionEvent.ACTION_UP:

                        // Mirrors the horizontal release logic. Reverse swipes succeed near y = 0
                        // and otherwise return to the bottom; forward swipes succeed when the
                        // bottom edge passes height times the threshold.
                        if(isReverse){
                            if(slidingButton.getY() < getHeight() * (1 - activationThreshold)){
                                moveButtonBack();

                                if(activationType == ACTIVATE_ON_THRESHOLD_RELEASE){
                                    if(listener != null)
                                        listener.onActivated();
                                }

                            } else {
                                moveButtonToEnd();
                            }

                        } else {
                            if(slidingButton.getY() + slidingButton.getHeight() > getHeight() *
                                    activationThreshold) {

                                moveButtonToEnd();

                                if(activationType == ACTIVATE_ON_THRESHOLD_RELEASE){
                                    if(listener != null)
                                        listener.onActivated();
                                }

                            } else
                                moveButtonBack();
                        }

                        if(listener != null)
                            listener.onReleased();

                        return true;
                }

                return false;
            }
        };
    }

    /**
     * Animates the image from its current coordinate to 0 on the active axis over 200 ms. For
     * forward swipes this is the resting edge, and for reverse swipes it is the target edge.
     */
    private void moveButtonBack() {

        ValueAnimator positionAnimator;
        if(isVertical) {
            positionAnimator = ValueAnimator.ofFloat(slidingButton.getY(), 0f);
            positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // The animator is created with two float endpoints, so its animated value is
                    // always a Float. Each update writes it straight to the image position.
                    Float value = (Float) positionAnimator.getAnimatedValue();
                    slidingButton.setY(value);

                }
            });
        } else {
            positionAnimator = ValueAnimator.ofFloat(slidingButton.getX(), 0f);
            positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    Float value = (Float) positionAnimator.getAnimatedValue();
                    slidingButton.setX(value);

                }
            });
        }

        positionAnimator.setDuration(200);

        // The set wraps a single animator. Starting it returns immediately, and the image keeps
        // moving after the touch handler has returned.
        AnimatorSet animSet = new AnimatorSet();

        animSet.play(positionAnimator);

        animSet.start();

    }

    /**
     * Animates the image to the far edge on the active axis: layout size minus image size. For
     * example, a 400 px layout with an 80 px image ends at 320. The target is computed at call
     * time, so it reflects the current layout size.
     */
    private void moveButtonToEnd() {

        ValueAnimator positionAnimator;
        if(isVertical) {

            positionAnimator = ValueAnimator.ofFloat(slidingButton.getY(),
                    getHeight() - slidingButton.getHeight());

            positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    Float value = (Float) positionAnimator.getAnimatedValue();
                    slidingButton.setY(value);

                }
            });

        } else {

            positionAnimator = ValueAnimator.ofFloat(slidingButton.getX(),
                    getWidth() - slidingButton.getWidth());

            positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    Float value = (Float) positionAnimator.getAnimatedValue();
                    slidingButton.setX(value);

                }
            });

        }

        positionAnimator.setDuration(200);

        AnimatorSet animSet = new AnimatorSet();

        animSet.play(positionAnimator);

        animSet.start();

    }

    /**
     * Maps the integer direction attribute to a direction. Ids run from 1 to 4 in declaration
     * order.
     */
    private enum SwipeDirection{
        top_to_bottom(1),
        bottom_to_top(2),
        left_to_right(3),
        right_to_left(4);

        int id;

        SwipeDirection(int id){
            this.id = id;
        }

        /**
         * A linear search over the four values. Any id with no match, such as 0 or 5, throws an
         * IllegalArgumentException instead of returning null.
         */
        static SwipeDirection fromId(int id) {
            for (SwipeDirection value : SwipeDirection.values()) {
                if (value.id == id) {
                    return value;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * onPressed is called for an accepted down event. onReleased is called after each up event,
     * and after a horizontal cancel. onActivated's timing depends on the activation mode.
     */
    public interface OnSwipeButtonInteractionListener{
        void onPressed();
        void onReleased();
        void onActivated();
    }

}
