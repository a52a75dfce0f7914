package com.ralvaza.kamapp.dialogs;

import android.app.Activity;

/**
 * Informational dialog: a title, a message and one OK button that closes it.
 */
public class NotifyDialog extends BasicDialog {

    private NotifyDialog(Activity activity, String title, String message) {
        super(activity, title, message, false);
    }

    public static void startInfo(Activity activity, String title, String message) {
        new NotifyDialog(activity, title, message);
    }
}
