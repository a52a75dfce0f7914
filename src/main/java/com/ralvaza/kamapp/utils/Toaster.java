/*
 * Chained setters overwrite the defaults held in the fields, and popup() builds a new Toast from
 * whatever values they hold at that moment, so it can be called again after further changes.
 */
package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast builder: Toaster.with(context).text(...).duration(...).gravity(...).popup(). Unset, the
 * duration is short and the toast sits where the system puts it.
 */
public class Toaster {

    private final Context context;
    private CharSequence text = "";
    private int duration = Toast.LENGTH_SHORT;
    private int gravity = Gravity.NO_GRAVITY;

    private Toaster(Context context) {
        this.context = context;
    }

    public static Toaster with(Context context) {
        return new Toaster(context);
    }

    public Toaster text(int resId) {
        // The string is resolved right away with the stored context, and a later text call
        // replaces it.
        this.text = context.getString(resId);
        return this;
    }

    public Toaster text(String text) {
        this.text = text;
        return this;
    }

    public Toaster duration(int duration) {
        this.duration = duration;
        return this;
    }

    public Toaster gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public void popup() {
        Toast toast = Toast.makeText(context, text, duration);
        // Gravity is applied only when it was set, always with zero x and y offsets.
        if (gravity != Gravity.NO_GRAVITY) toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
