package com.ralvaza.kamapp.utils.keyboard;

public interface KeyboardListener {
    /**
     * keyboardHeight is the pixels the keyboard covers, 0 when it is hidden.
     */
    void onVisibilityChanged(boolean visible, int keyboardHeight);
}
