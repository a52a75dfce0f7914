package com.ralvaza.kamapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.ralvaza.kamapp.R;

/**
 * Blocking spinner shown by BaseActivity.showProgress until hideProgress dismisses it; back and
 * touching outside don't close it.
 */
public class BasicProgressDialog extends Dialog {

    public BasicProgressDialog(Context context) {
        super(context, R.style.Theme_Dialog_no_dim);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
    }
}
