/*
 * Shows a confirmation whose message and both button texts come from the caller, with the layout's
 * title row always hidden. The private constructor makes showDialog, which builds and shows in one
 * call, the only way to open it. Each button calls the matching listener method with the dialog; a
 * button dismisses on its own only when no listener was given, so a listener that never calls
 * dismiss leaves the dialog open.
 */
package com.ralvaza.kamapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvaza.kamapp.R;

/**
 * Confirmation with a message and two buttons, laid out as MuteStatusUpdatesDialog. Only the
 * buttons close it; with a listener set, the listener is responsible for dismissing.
 */
public class TwoButtonDefaultDialog extends Dialog {

    private String message;
    private String positiveText;
    private String negativeText;
    private OnDialogButtonListener listener;

    public interface OnDialogButtonListener {
        void onPositiveClicked(TwoButtonDefaultDialog dialog);

        void onNegativeClicked(TwoButtonDefaultDialog dialog);
    }

    public static void showDialog(Activity activity, String message, String positiveText, String negativeText, OnDialogButtonListener listener) {
        new TwoButtonDefaultDialog(activity, message, positiveText, negativeText, listener).show();
    }

    private TwoButtonDefaultDialog(Activity activity, String message, String positiveText, String negativeText, OnDialogButtonListener listener) {
        super(activity, R.style.Theme_Dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_default_two_button);

        // With the title hidden, the description carries the whole text; a null message shows
        // empty.
        findViewById(R.id.tvTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvDescription)).setText(message);

        Button btnPositive = findViewById(R.id.btnPositive);
        // Texts are set as given, with no default, so a null text leaves the button blank.
        btnPositive.setText(positiveText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPositiveClicked(TwoButtonDefaultDialog.this);
                else dismiss();
            }
        });

        Button btnNegative = findViewById(R.id.btnNegative);
        btnNegative.setText(negativeText);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNegativeClicked(TwoButtonDefaultDialog.this);
                else dismiss();
            }
        });
    }
}
