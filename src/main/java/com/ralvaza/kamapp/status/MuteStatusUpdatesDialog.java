/*
 * Shows a modal confirmation asking whether to mute or unmute status updates from one named
 * person, with a confirm button and a cancel button. A Builder collects the context, name, mute
 * flag and button listener. The dialog's constructor copies them and puts itself on screen at
 * once, and onCreate then fills the shared two-button layout, picking the mute or unmute wording
 * from the flag. The static showDialog entry point wraps an optional caller listener so that the
 * dialog is dismissed after either button is handled.
 */
package com.ralvaza.kamapp.status;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralvaza.kamapp.R;

public class MuteStatusUpdatesDialog extends Dialog {

    private MuteStatusUpdatesDialogButtonListener buttonListener;
    private String name;
    private boolean isMute;

    /**
     * Back presses and outside touches cannot close the dialog, so it closes only through its
     * buttons. show() is called here, so a dialog created through build() or showDialog() is
     * already on screen, and any exception thrown by show() is caught and ignored.
     */
    public MuteStatusUpdatesDialog(Builder builder) {
        super(builder.context, R.style.Theme_Dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.buttonListener = builder.buttonListener;
        this.name = builder.name;
        this.isMute = builder.isMute;
        try {
            show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_default_two_button);


        Button btnPositive = findViewById(R.id.btnPositive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the button simply closes the dialog; with a listener set,
                // closing is left to that listener.
                if (buttonListener != null)
                    buttonListener.onMuteClicked(MuteStatusUpdatesDialog.this);
                else dismiss();
            }
        });

        Button btnNegative = findViewById(R.id.btnNegative);
        // Only the cancel label is fixed here; the confirm button's label depends on isMute and is
        // set below.
        btnNegative.setText(getContext().getString(R.string.cancel));
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null)
                    buttonListener.onCancelClicked(MuteStatusUpdatesDialog.this);
                else dismiss();
            }
        });

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvDescription = findViewById(R.id.tvDescription);
        // Each string resource is used as a format pattern with name as its only argument. isMute
        // true selects the mute title, description and button label; false selects the unmute set.
        if (isMute) {
            tvTitle.setText(String.format(getContext().getString(R.string.mute_status_updates_title), name));
            tvDescription.setText(String.format(getContext().getString(R.string.mute_status_updates_description), name));
            btnPositive.setText(R.string.mute_status);
        } else {
            tvTitle.setText(String.format(getContext().getString(R.string.unmute_status_updates_title), name));
            tvDescription.setText(String.format(getContext().getString(R.string.unmute_status_updates_description), name));
            btnPositive.setText(R.string.unmute_status);
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * The caller's listener may be null. The wrapper forwards each click to it when present and
     * then always dismisses, so callers never have to close the dialog themselves.
     */
    public static void showDialog(Activity activity, String name, boolean isMute, @Nullable final MuteStatusUpdatesDialogButtonListener listener) {
        with(activity)
                .setName(name)
                .setMute(isMute)
                .setButtonListener(
                        new MuteStatusUpdatesDialog.MuteStatusUpdatesDialogButtonListener() {
                            @Override
                            public void onMuteClicked(MuteStatusUpdatesDialog dialog) {
                                if (listener != null)
                                    listener.onMuteClicked(dialog);
                                dialog.dismiss();
                            }

                            @Override
                            public void onCancelClicked(MuteStatusUpdatesDialog dialog) {
                                if (listener != null)
                                    listener.onCancelClicked(dialog);
                                dialog.dismiss();
                            }
                        }
                )
                .showDialog();
    }

    public interface MuteStatusUpdatesDialogButtonListener {
        void onMuteClicked(MuteStatusUpdatesDialog dialog);
        void onCancelClicked(MuteStatusUpdatesDialog dialog);
    }

    /**
     * The builder fields start as null and false, so a builder that never calls setMute produces
     * the unmute wording.
     */
    public static class Builder {
        private Context context;
        private MuteStatusUpdatesDialogButtonListener buttonListener;
        private String name;
        private boolean isMute;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setButtonListener(MuteStatusUpdatesDialogButtonListener buttonListener) {
            this.buttonListener = buttonListener;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setMute(boolean isMute) {
            this.isMute = isMute;
            return this;
        }

        public MuteStatusUpdatesDialog build() {
            return new MuteStatusUpdatesDialog(this);
        }

        /**
         * Builds the dialog, which already shows itself in its constructor, and then calls show()
         * on it.
         */
        public void showDialog() {
            new MuteStatusUpdatesDialog(this).show();
        }
    }
}
