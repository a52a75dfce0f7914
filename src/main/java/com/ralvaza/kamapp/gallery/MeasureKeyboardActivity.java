/*
 * Short-lived screen that opens the soft keyboard on its own to measure it and returns the height
 * to the caller. start launches it for a result without a transition animation. onCreate sets
 * adjust-resize mode, focuses the EditText and registers a layout listener that computes the
 * keyboard strip below the visible window frame. When that strip first exceeds the visibility
 * threshold, the listener returns its height as the KEYBOARD_HEIGHT extra with RESULT_OK and
 * finishes the activity.
 */
package com.ralvaza.kamapp.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.keyboard.KeyboardUtils;

import timber.log.Timber;

public class MeasureKeyboardActivity extends AppCompatActivity {

    /**
     * Threshold in dp, converted to pixels inside the layout listener, above which the keyboard
     * counts as open.
     */
    private static final int VISIBILITY_THRESHOLD = 100;

    private EditText etMeasureKeyboard;

    /**
     * The result arrives in the caller's onActivityResult under requestCode. The same code is also
     * stored as an extra.
     */
    public static void start(Activity context, int inputType, int requestCode) {
        Intent intent = new Intent(context, MeasureKeyboardActivity.class);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("INPUT_TYPE", inputType);

        context.startActivityForResult(intent, requestCode);
        context.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure_keyboard);
        final LinearLayout root = (LinearLayout) findViewById(R.id.rootLayout);

        getIntent().getIntExtra("INPUT_TYPE", InputType.TYPE_CLASS_TEXT);

        etMeasureKeyboard = (EditText) findViewById(R.id.etMeasureKeyboard);

        final View activityRoot = ((ViewGroup) findViewById(android.R.id.content))
                .getChildAt(0);

        // With adjust-resize, the window's visible frame shrinks when the keyboard appears, so its
        // bottom moves up and the gap below it can be measured.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        etMeasureKeyboard.requestFocusFromTouch();

        etMeasureKeyboard.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private final int visibleThreshold = Math.round(KeyboardUtils.convertDpToPx(MeasureKeyboardActivity.this, VISIBILITY_THRESHOLD));
                    private boolean wasOpened = false;

                    @Override
                    public void onGlobalLayout() {

                        Rect windowRect = getWindowRect();
                        Rect displayRect = getDisplayRect();
                        Rect keyboardRect = getKeyboardRect(displayRect, windowRect);
                        // A negative strip height is clamped to 0.
                        int keyboardHeight = keyboardRect.height() > 0 ? keyboardRect.height() : 0;
                        if(keyboardHeight > 0){
                            Timber.i("Keyboard hide.");
                        }

                        int padding = Math.round(KeyboardUtils.convertDpToPx(MeasureKeyboardActivity.this,24));

                        int navigationHeight = Utils.getNavigationBarSize(getApplicationContext()).y;

                        // measuredHeight is only logged. The returned result uses keyboardHeight.
                        int measuredHeight = activityRoot.getRootView().getHeight() - root.getHeight() - navigationHeight - padding;

                        // At a density of 3.0 the threshold is 300 px, so a 900 px strip counts as
                        // visible and a 120 px gap does not.
                        boolean isVisible = keyboardHeight > visibleThreshold;

                        Timber.d("Keyboard height: %s", measuredHeight);
                        // Layout passes that do not change visibility are ignored. Because
                        // wasOpened starts false, the first pass with a visible keyboard is the
                        // one that reports.
                        if (isVisible == wasOpened) {
                            return;
                        }
                        wasOpened = isVisible;

                        activityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Intent intent = new Intent();
                        intent.putExtra("KEYBOARD_HEIGHT", keyboardHeight);
                        setResult(RESULT_OK, intent);
                        finish();
                        // Turns off the exit animation, matching start, which launched the screen
                        // without one.
                        overridePendingTransition(0, 0);

                    }
                });
    }

    private Rect getDisplayRect() {
        Rect rect = new Rect();
//        Size of the display in pixels.
        ((WindowManager)getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRectSize(rect);
        return rect;
    }

    private Rect getWindowRect() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    private Rect getKeyboardRect(Rect displayRect, Rect windowRect) {
        return new Rect(displayRect.left, windowRect.bottom, displayRect.right, displayRect.bottom);
    }
}
