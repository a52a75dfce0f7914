/*
 * Shows a dialog that explains why some permissions are needed. The dialog has a row of permission
 * icons joined by plus signs and two buttons, and neither the back key nor an outside touch
 * cancels it. A Builder collects the texts, icons and a button listener, and the constructor
 * copies these values and shows the dialog at once; onCreate then fills the layout from the copied
 * fields. The static requestPermissions helpers wrap this flow: the positive button either opens
 * the app's system settings page or marks the permissions as asked and requests them through
 * ActivityCompat. The negative button can finish the activity, and both buttons call an optional
 * caller listener before dismissing.
 */
package com.ralvaza.kamapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;

public class PermissionRequestDialog extends Dialog {

    private String textStr, textPositiveButton, textNegativeButton;
    private PermissionDialogButtonListener buttonListener;
    private int[] permissionDrawables;

    /**
     * The constructor calls show() itself, so a dialog returned by build() is already on screen.
     * After setCancelable(false), only the two buttons can close it.
     */
    public PermissionRequestDialog(Builder builder) {
        super(builder.context, R.style.Theme_Dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        textStr = builder.textDescription;
        textPositiveButton = builder.textPositiveButton;
        textNegativeButton = builder.textNegativeButton;
        permissionDrawables = builder.permissionDrawables;
        buttonListener = builder.buttonListener;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_request_permission);

        ((TextView) findViewById(R.id.tvDescription)).setText(textStr);

        Button btnPositive = (Button) findViewById(R.id.btnPositive);

        // A null or empty label falls back to the continue_string resource; the negative button
        // falls back to not_now in the same way.
        if (!TextUtils.isEmpty(textPositiveButton)) {
            btnPositive.setText(textPositiveButton);
        } else {
            btnPositive.setText(getContext().getString(R.string.continue_string));
        }

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the button only dismisses. With a listener, dismissing is the
                // listener's job, and the dialog stays open if the listener does not dismiss it.
                if (buttonListener != null) {
                    buttonListener.onPositiveClicked(PermissionRequestDialog.this);
                } else {
                    dismiss();
                }
            }
        });

        Button btnNegative = (Button) findViewById(R.id.btnNegative);

        if (!TextUtils.isEmpty(textNegativeButton)) {
            btnNegative.setText(textNegativeButton);
        } else {
            btnNegative.setText(getContext().getString(R.string.not_now));
        }

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onNegativeClicked(PermissionRequestDialog.this);
                } else {
                    dismiss();
                }
            }
        });

        LinearLayout llDrawables = (LinearLayout) findViewById(R.id.llPermissionDrawables);

        // A null or empty drawable array leaves the icon row empty.
        if (permissionDrawables != null && permissionDrawables.length > 0) {
            for (int i = 0; i < permissionDrawables.length; i++) {

                // A plus icon goes before every icon except the first, so three permission icons
                // give icon, plus, icon, plus, icon.
                if (i > 0) {
                    ImageView ivPlus = new ImageView(getContext());
                    ivPlus.setImageResource(R.drawable.ic_plus_white_36);
                    ivPlus.setAdjustViewBounds(true);

                    // Converts 15dp to pixels for the screen density; at a density of 2.0 this
                    // gives 30 px on each side of the plus icon.
                    int textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = textPadding;
                    lp.rightMargin = textPadding;

                    ivPlus.setLayoutParams(lp);
                    llDrawables.addView(ivPlus);
                }

                ImageView iv = new ImageView(getContext());
                iv.setImageResource(permissionDrawables[i]);
                iv.setAdjustViewBounds(true);
                llDrawables.addView(iv);
            }
        }
    }


    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * Short form with finishOnNegative set to false and no caller listener.
     */
    public static void requestPermissions(final Activity activity, String description, int[] drawables, final String[] permissionList, final int requestCode, final boolean redirectToSettings) {
        requestPermissions(activity, description, drawables,
                permissionList, requestCode, redirectToSettings, false,
                null);

    }

    public static void requestPermissions(final Activity activity, String description, int[] drawables, final String[] permissionList, final int requestCode, final boolean redirectToSettings, @Nullable final PermissionDialogButtonListener listener) {
        requestPermissions(activity, description, drawables, permissionList, requestCode, redirectToSettings, false, listener);
    }


    /**
     * The positive label is "settings" or "continue", depending on redirectToSettings. The
     * negative label is not set here, so it keeps the not_now default.
     */
    public static void requestPermissions(final Activity activity, String description, int[] drawables, final String[] permissionList, final int requestCode, final boolean redirectToSettings, final boolean finishOnNegative, @Nullable final PermissionDialogButtonListener listener) {
        PermissionRequestDialog.with(activity)
                .setDescriptionText(description)
                .setDrawables(drawables)
                .setPositiveButtonText(activity.getString((redirectToSettings ? R.string.settings : R.string.continue_string)))
                .setButtonListener(new PermissionDialogButtonListener() {
                    @Override
                    public void onPositiveClicked(PermissionRequestDialog dialog) {
                        // Opens this package's application details screen instead of asking.
                        // Permissions are marked as asked only in the else branch.
                        if (redirectToSettings) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);

                        } else {
                            KamappApplication.getEnterpriseSharedPreferences().markPermissionsAsAsked(permissionList);
                            // The result is delivered to the activity's onRequestPermissionsResult
                            // under requestCode, not to this dialog.
                            ActivityCompat.requestPermissions(activity, permissionList, requestCode);
                        }


                        // The caller's listener runs after the settings screen or the request has
                        // been started, and before the dialog is dismissed.
                        if (listener != null) {
                            listener.onPositiveClicked(dialog);
                        }

                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClicked(PermissionRequestDialog dialog) {
                        // The isFinishing check stops finish() from being called on an activity
                        // that is already finishing.
                        if (finishOnNegative && !activity.isFinishing()) {
                            activity.finish();
                        }

                        if (listener != null) {
                            listener.onNegativeClicked(dialog);
                        }
                        dialog.dismiss();
                    }
                })
                .showDialog();

    }

    public static class Builder {
        private Context context;
        private String textPositiveButton, textNegativeButton, textDescription;
        private PermissionDialogButtonListener buttonListener;
        private int[] permissionDrawables;

        public Builder(Context context) {
            this.context = context;

        }

        public Builder setPositiveButtonText(String positiveButtonText) {
            this.textPositiveButton = positiveButtonText;
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) {
            this.textNegativeButton = negativeButtonText;
            return this;
        }

        /**
         * The resource is resolved when this is called, using the builder's context.
         */
        public Builder setPositiveButtonText(int strResId) {
            this.textPositiveButton = context.getString(strResId);
            return this;
        }

        public Builder setNegativeButtonText(int strResId) {
            this.textNegativeButton = context.getString(strResId);
            return this;
        }

        public Builder setButtonListener(PermissionDialogButtonListener listener) {
            this.buttonListener = listener;
            return this;
        }

        public Builder setDescriptionText(String text) {
            this.textDescription = text;
            return this;
        }

        /**
         * Replaces any array set earlier with a one-element array.
         */
        public Builder setDrawable(int drawable) {
            int[] drawables = new int[1];
            drawables[0] = drawable;

            this.permissionDrawables = drawables;
            return this;
        }

        public Builder setDrawables(int[] drawables) {
            this.permissionDrawables = drawables;
            return this;
        }


        public PermissionRequestDialog build() {
            return new PermissionRequestDialog(this);
        }


        /**
         * Builds and shows the dialog without returning it, so the caller can only close it
         * through the button callbacks.
         */
        public void showDialog() {
            new PermissionRequestDialog(this).show();
        }
    }


    /**
     * Both callbacks receive the dialog, so the receiver can dismiss it or keep it open.
     */
    public interface PermissionDialogButtonListener {
        void onPositiveClicked(PermissionRequestDialog dialog);

        void onNegativeClicked(PermissionRequestDialog dialog);

    }
}
