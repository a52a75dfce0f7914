/*
 * Shows a modal with fields for the current password, the new password and its confirmation, and
 * hands them to OnChangePasswordListener. Building the dialog also shows it, so onCreate binds the
 * three fields and the buttons before the constructor returns. The left button runs the fade and
 * then reports a cancel, while the right button only reports the entered values and leaves the
 * dialog open. All closing paths go through the animated dismiss, which removes the window only
 * when the fade ends.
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

public class ChangePasswordDialog extends Dialog {
    private OnChangePasswordListener listener;
    private EditText etCurrentPassword, etNewPassword, etConfirmNewPassword;
    private RelativeLayout parentLayout;

    public static ChangePasswordDialog startDialog(Context context, OnChangePasswordListener listener) {
        return new ChangePasswordDialog(context, listener);
    }

    public ChangePasswordDialog(Context context, OnChangePasswordListener listener) {
        super(context, R.style.Theme_Dialog_no_dim);
        // The context has to be an Activity, or this cast throws ClassCastException.
        setOwnerActivity((Activity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.listener = listener;

        // Calling show here triggers onCreate on the first show, so the fields and parentLayout
        // exist before the fade in show runs on parentLayout.
        this.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_password);

        etCurrentPassword = findViewById(R.id.etCurrentPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmNewPassword = findViewById(R.id.etConfirmNewPassword);
        Button btnLeft = findViewById(R.id.leftButton);
        Button btnRight = findViewById(R.id.rightButton);

        this.parentLayout = findViewById(R.id.parentLayout);

        // A background tap closes the dialog without calling onCancel, so the listener hears
        // nothing on this path.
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

    private void dismissWithCancel() {
        AnimationUtils.fade(this.parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (listener != null)
                    listener.onCancel(ChangePasswordDialog.this);
                superDismiss();
            }
        });
    }

    /**
     * Passes the raw text of all three fields with no check here that they are non-empty or that
     * the new password and the confirmation match. The dialog stays open, so the listener must
     * validate the values and close it.
     */
    private void dismissWithChange() {
        if (listener != null)
            listener.onChange(
                    ChangePasswordDialog.this,
                    etCurrentPassword.getText().toString(),
                    etNewPassword.getText().toString(),
                    etConfirmNewPassword.getText().toString()
            );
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
     * Inside the anonymous adapter, super means AnimatorListenerAdapter, so this method is the
     * route from the animation callbacks to Dialog.dismiss.
     */
    private void superDismiss() {
        super.dismiss();

    }

    @Override
    public void show() {
        super.show();
        AnimationUtils.fade(this.parentLayout, 0, 1, 300, null);
    }

    public interface OnChangePasswordListener {
        void onCancel(Dialog dialog);

        void onChange(Dialog dialog, String currentPassword, String newPassword, String confirmNewPassword);
    }
}
