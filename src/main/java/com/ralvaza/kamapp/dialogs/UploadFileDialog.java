package com.ralvaza.kamapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvaza.kamapp.R;

/**
 * Upload progress: a bar filled by setCurrent against setMax, then, once the file is sent
 * (fileUploaded), a spinner while the server answers. The bar turns INVISIBLE at that point, which
 * callers test before calling fileUploaded. Only the uploading code dismisses it.
 */
public class UploadFileDialog extends Dialog {

    public ProgressBar progressPb;
    private ProgressBar pbProcessing;
    private TextView tvUploadState;
    private int max = 100;

    public static UploadFileDialog startDialog(Activity activity) {
        UploadFileDialog dialog = new UploadFileDialog(activity);
        dialog.show();
        return dialog;
    }

    private UploadFileDialog(Activity activity) {
        super(activity, R.style.Theme_Dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_file);
        progressPb = findViewById(R.id.progressPb);
        pbProcessing = findViewById(R.id.pbProcessing);
        tvUploadState = findViewById(R.id.tvUploadState);
        progressPb.setMax(max);
    }

    public void setMax(int max) {
        this.max = max;
        if (progressPb != null) progressPb.setMax(max);
    }

    public void setCurrent(int current) {
        if (progressPb == null) return;
        progressPb.setProgress(current);
        // Percent of the maximum, e.g. 512 of 2048 bytes shows "25%".
        int percent = max > 0 ? (int) (100L * Math.min(current, max) / max) : 0;
        tvUploadState.setText(getContext().getString(R.string.uploading_x, percent + "%"));
    }

    public void fileUploaded() {
        if (progressPb == null) return;
        progressPb.setVisibility(View.INVISIBLE);
        pbProcessing.setVisibility(View.VISIBLE);
        tvUploadState.setText(R.string.processing);
    }
}
