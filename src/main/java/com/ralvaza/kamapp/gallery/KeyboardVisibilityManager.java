/*
 * Watches global layout changes of the activity's content view to tell when the soft keyboard
 * opens or closes and how tall it is. onResume registers the layout listener and onPause removes
 * it, so the two must be called as a pair from the activity's lifecycle. Each layout pass runs
 * detectKeyboard, which measures the gap between the visible window frame and the bottom of the
 * display. Only changes of visibility are reported, tracked in previousVisibility.
 */
package com.ralvaza.kamapp.gallery;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import timber.log.Timber;

/**
 * Keyboard visibility monitor
 */
public class KeyboardVisibilityManager {

    private InputMethodManager mInputMethodManager;
    private WindowManager mWindowManager;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private ViewTreeObserver mViewTreeObserver;
    private Activity mActivity;

    private OnKeyboardChangeListener keyboardChangeListener;

    /**
     * Last reported state. Callbacks fire only when a new measurement differs from it.
     */
    private boolean previousVisibility = false;

    public KeyboardVisibilityManager(Activity activity, OnKeyboardChangeListener keyboardChangeListener) {
        mActivity = activity;
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mWindowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        this.keyboardChangeListener = keyboardChangeListener;
    }

    /**
     * Creates a fresh listener on each call and keeps only the latest reference, so onPause can
     * remove only that one.
     */
    public void onResume() {

        //View that is the root of the main layout for the activity
        mViewTreeObserver = ((ViewGroup) mActivity
                .getWindow()
                .getDecorView()
                .findViewById(android.R.id.content))
                .getChildAt(0)
                .getViewTreeObserver();

        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect windowRect = new Rect();
                mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);

                detectKeyboard();
            }
        };

        mViewTreeObserver
                .addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public void onPause() {
        if (mViewTreeObserver != null) {
            // An observer that is no longer alive cannot remove listeners, so the decor view's
            // current observer is used instead.
            if (!mViewTreeObserver.isAlive()) {
                mViewTreeObserver = mActivity.getWindow().getDecorView().getViewTreeObserver();
            }
            if (mViewTreeObserver.isAlive()) {
                if (mGlobalLayoutListener != null) {
                    mViewTreeObserver
                            .removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            }
        }
    }

    public void detectKeyboard() {
        // The keyboard counts as open only while the input method is active and a view is
        // accepting text. Otherwise a hidden event is sent, but only if the keyboard was last
        // reported as shown.
        if (mInputMethodManager != null && mInputMethodManager.isActive() && mInputMethodManager.isAcceptingText()) {
            boolean visible;
            int height = 0;

            //Whether the input method is in full-screen mode or not
            if (mInputMethodManager.isFullscreenMode()) {
                visible = true;

                Rect windowRect = getWindowRect();

                // Get the height of the keyboard
                height = windowRect.height();

                Timber.i("Keyboard shown height: %d.", height);

            } else {
                Rect displayRect = getDisplayRect();

                Rect windowRect = getWindowRect();

                // The keyboard area is the strip from the bottom of the visible frame to the
                // bottom of the display. For example, a display bottom of 2400 and a frame bottom
                // of 1500 give a 900 px keyboard, while equal bottoms give 0, which is read as
                // hidden.
                Rect keyboardRect = getKeyboardRect(displayRect, windowRect);

                if ((keyboardRect.bottom - keyboardRect.top) <= 0) {
                    visible = false;

                    Timber.i("Keyboard hide.");
                } else {
                    visible = true;

                    height = keyboardRect.height();

                    Timber.i("Keyboard shown height: %d.", height);
                }
            }

            //this mechanism avoids doing this callback several times, while the keyboard is opened
            if (visible != previousVisibility) {
                if (keyboardChangeListener != null) {
                    if (visible)
                        keyboardChangeListener.onKeyboardShown(height);
                    else
                        keyboardChangeListener.onKeyboardHidden();
                }
            }
            previousVisibility = visible;
        } else {
            Timber.i("Keyboard hide.");
            if (previousVisibility) {
                if (keyboardChangeListener != null) {
                    keyboardChangeListener.onKeyboardHidden();
                }
            }
            previousVisibility = false;
        }
    }

    private Rect getDisplayRect() {
        Rect rect = new Rect();
        //Size of the display in pixels.
        mWindowManager.getDefaultDisplay().getRectSize(rect);
        return rect;
    }

    private Rect getWindowRect() {
        Rect rect = new Rect();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    private Rect getKeyboardRect(Rect displayRect, Rect windowRect) {
        return new Rect(displayRect.left, windowRect.bottom, displayRect.right, displayRect.bottom);
    }

    public interface OnKeyboardChangeListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden();
    }
}
