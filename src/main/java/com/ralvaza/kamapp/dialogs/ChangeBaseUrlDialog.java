/*
 * Shows a modal for entering a base URL and reports the result through OnBaseUrlListener. The
 * constructor shows the dialog at once, so the layout is built and its views are bound before the
 * constructor returns. The left button runs the fade and then reports a cancel, while the right
 * button passes the text to the listener and leaves closing to it. Every close goes through the
 * fade, and the window is removed only in the fade's end callback.
 */
package com.ralvaza.kamapp.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.AnimationUtils;

public class ChangeBaseUrlDialog extends Dialog {
    private OnBaseUrlListener listener;
    private EditText etBaseUrl;
    private RelativeLayout parentLayout;

    public static ChangeBaseUrlDialog startDialog(Context context, OnBaseUrlListener listener) {
        return new ChangeBaseUrlDialog(context, listener);
    }

    public ChangeBaseUrlDialog(Context context, OnBaseUrlListener listener) {
        super(context, R.style.Theme_Dialog_no_dim);
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        setOwnerActivity((Activity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.listener = listener;

        // Showing here runs onCreate on the first show, so etBaseUrl and parentLayout are already
        // set when startDialog returns, and setEtBaseUrl can be called on the result.
        this.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_base_url);

        etBaseUrl = findViewById(R.id.etBaseUrl);

        Button btnLeft = findViewById(R.id.leftButton);
        Button btnRight = findViewById(R.id.rightButton);

        this.parentLayout = findViewById(R.id.parentLayout);

        // Tapping the background closes the dialog without telling the listener, unlike the left
        // button.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithCancel();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithChange();
            }
        });
    }

    public void setEtBaseUrl(String baseUrl) {
        etBaseUrl.setText(baseUrl);
    }

    private void dismissWithCancel() {
        AnimationUtils.fade(this.parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (listener != null)
                    listener.onCancel(ChangeBaseUrlDialog.this);
                superDismiss();
            }
        });
    }

    /**
     * Does not close the dialog; the listener gets the dialog and the entered text, so it can
     * check the URL and call dismiss itself.
     */
    private void dismissWithChange() {
        if (listener != null)
            listener.onChange(ChangeBaseUrlDialog.this, etBaseUrl.getText().toString());
    }

    @Override
    public void dismiss() {
        AnimationUtils.fade(this.parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                superDismiss();
            }
        });
    }

    /**
     * Needed because inside the anonymous adapter, super refers to AnimatorListenerAdapter; this
     * method gives the callbacks a way to reach Dialog.dismiss.
     */
    private void superDismiss() {
        super.dismiss();

    }

    @Override
    public void show() {
        super.show();
        AnimationUtils.fade(this.parentLayout, 0, 1, 300, null);
    }

    public interface OnBaseUrlListener {
        void onCancel(Dialog dialog);

        void onChange(Dialog dialog, String baseUrl);
    }
}
