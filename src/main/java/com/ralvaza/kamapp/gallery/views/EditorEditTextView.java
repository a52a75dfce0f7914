package com.ralvaza.kamapp.gallery.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that tells its listener when the soft keyboard comes up (the field gains focus or is
 * tapped while focused) and goes down (back key while the keyboard is up, or focus lost). While
 * skipKeyboardDown is set, a back-key hide is reported through onSkippedHide instead, for a panel
 * that replaced the keyboard to close itself.
 */
public class EditorEditTextView extends AppCompatEditText {

    private KeyboardListener keyboardListener;
    private boolean skipKeyboardDown = false;
    private boolean keyboardShowing = false;

    public interface KeyboardListener {
        void onStateChanged(EditorEditTextView editText, boolean isShowing);

        void onSkippedHide();
    }

    public EditorEditTextView(Context context) {
        super(context);
    }

    public EditorEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void setSkipKeyboardDown(boolean skip) {
        this.skipKeyboardDown = skip;
    }

    private void setKeyboardShowing(boolean showing) {
        if (keyboardShowing == showing) return;
        keyboardShowing = showing;
        if (keyboardListener != null) keyboardListener.onStateChanged(this, showing);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setKeyboardShowing(focused);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (hasFocus()) setKeyboardShowing(true);
        return handled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (skipKeyboardDown) {
                keyboardShowing = false;
                if (keyboardListener != null) keyboardListener.onSkippedHide();
            } else if (keyboardShowing) {
                setKeyboardShowing(false);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
