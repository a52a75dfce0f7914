package com.ralvaza.kamapp.utils.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window for the soft keyboard: when the visible part of the window
 * shrinks by more than a sixth of the root's height, the keyboard counts as shown. The listener
 * hears only changes, and stops with the activity's window (its view tree goes away with it).
 */
public class KeyboardManager {

    public static void setEventListener(Activity activity, final KeyboardListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                root.getWindowVisibleDisplayFrame(visibleFrame);
                int rootHeight = root.getRootView().getHeight();
                int keyboardHeight = rootHeight - visibleFrame.bottom;
                boolean visible = keyboardHeight > rootHeight / 6;
                if (visible == wasVisible) return;
                wasVisible = visible;
                listener.onVisibilityChanged(visible, visible ? keyboardHeight : 0);
            }
        });
    }
}
