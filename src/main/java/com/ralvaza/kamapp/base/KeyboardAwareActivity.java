/*
 * Base activity that keeps the soft-keyboard height, loading it from shared preferences on create
 * and, when none is stored, launching a measurement screen whose result is saved and reported.
 * Subclasses override onKeyboardHeightChanged to react to a new height.
 */
package com.ralvaza.kamapp.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.gallery.GalleryConst;
import com.ralvaza.kamapp.gallery.MeasureKeyboardActivity;

@SuppressWarnings("deprecation")
public abstract class KeyboardAwareActivity extends BaseActivity {

    /**
     * -1 means not yet known; it is also the default from preferences and from the result extra.
     */
    private int keyboardHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyboardHeight = KamappApplication.getEnterpriseSharedPreferences().getKeyboardHeight();
        // Since the field was just loaded from preferences, getKeyboardHeight sees both at -1 here
        // and starts the measurement screen.
        if (keyboardHeight == -1) {
            getKeyboardHeight();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code used when launching the keyboard measurement screen
        if (requestCode == GalleryConst.MEASURE_KEYBOARD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without the extra yields -1.
                int keyboardHeight = data.getIntExtra("KEYBOARD_HEIGHT", -1);
                // Only a changed height is stored and reported; e.g. field -1 and result 420
                // stores 420 and calls the hook with 420, while a repeated 420 does nothing.
                if (this.keyboardHeight != keyboardHeight) {
                    this.keyboardHeight = keyboardHeight;
                    KamappApplication.getEnterpriseSharedPreferences().setKeyboardHeight(keyboardHeight);
                    onKeyboardHeightChanged(keyboardHeight);
                }
            }
        } else {
            // Other request codes go to the base class untouched.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void getKeyboardHeight() {
        // Rereads preferences rather than relying on the field alone.
        int savedKeyboardHeight = KamappApplication.getEnterpriseSharedPreferences().getKeyboardHeight();
        if (savedKeyboardHeight == -1 && keyboardHeight == -1) {
            MeasureKeyboardActivity.start(this, 0, GalleryConst.MEASURE_KEYBOARD_REQUEST_CODE);
        } else {
            // Otherwise the stored value overwrites the field and is reported, even if it equals
            // the current height.
            keyboardHeight = savedKeyboardHeight;
            onKeyboardHeightChanged(savedKeyboardHeight);
        }
    }

    /**
     * Empty by default, so subclasses override it only if they need the height.
     */
    protected void onKeyboardHeightChanged(int keyboardHeight) {

    }
}
