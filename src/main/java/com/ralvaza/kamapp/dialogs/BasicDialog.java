package com.ralvaza.kamapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvaza.kamapp.R;

/**
 * Title and message with one (OK) or two (Cancel / OK) buttons. The static starters show the
 * dialog at once and return it, so texts and listeners can be set afterwards. Neither back nor
 * touching outside closes it unless the caller allows it; a button with no listener just closes
 * it, and a listener is responsible for dismissing.
 */
public class BasicDialog extends Dialog {

    private String title;
    private String message;
    private boolean twoButtons;
    private String negativeText;
    private String positiveText;

    private OneButtonDialogListener oneButtonListener;
    private TwoButtonDialogListener twoButtonListener;

    private Button btnNegative;
    private Button btnPositive;

    public interface OneButtonDialogListener {
        void onOkClicked(BasicDialog dialog);
    }

    public interface TwoButtonDialogListener {
        void onOkClicked(BasicDialog dialog);

        void onCancelClicked(BasicDialog dialog);
    }

    public static BasicDialog startOneButtonDialog(Context context, String title, String message) {
        return new BasicDialog(context, title, message, false);
    }

    public static BasicDialog startTwoButtonDialog(Context context, String title, String message) {
        return new BasicDialog(context, title, message, true);
    }

    protected BasicDialog(Context context, String title, String message, boolean twoButtons) {
        super(context, R.style.Theme_Dialog);
        this.title = title;
        this.message = message;
        this.twoButtons = twoButtons;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        try {
            show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_basic);

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvMessage = findViewById(R.id.tvMessage);
        btnNegative = findViewById(R.id.btnNegative);
        btnPositive = findViewById(R.id.btnPositive);

        // A null or empty title or message hides its row.
        if (TextUtils.isEmpty(title)) tvTitle.setVisibility(View.GONE);
        else tvTitle.setText(title);
        if (TextUtils.isEmpty(message)) tvMessage.setVisibility(View.GONE);
        else tvMessage.setText(message);

        if (!twoButtons) btnNegative.setVisibility(View.GONE);
        applyButtonsText();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twoButtons && twoButtonListener != null) twoButtonListener.onOkClicked(BasicDialog.this);
                else if (!twoButtons && oneButtonListener != null) oneButtonListener.onOkClicked(BasicDialog.this);
                else dismiss();
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twoButtonListener != null) twoButtonListener.onCancelClicked(BasicDialog.this);
                else dismiss();
            }
        });
    }

    /**
     * The first text goes on the cancel (left) button, the second on the OK (right) button.
     */
    public void setButtonsText(String negativeText, String positiveText) {
        this.negativeText = negativeText;
        this.positiveText = positiveText;
        applyButtonsText();
    }

    private void applyButtonsText() {
        if (btnPositive == null) return;
        btnNegative.setText(negativeText != null ? negativeText : getContext().getString(R.string.cancel));
        btnPositive.setText(positiveText != null ? positiveText : getContext().getString(R.string.ok));
    }

    public void setOneButtonListener(OneButtonDialogListener listener) {
        this.oneButtonListener = listener;
    }

    public void setTwoButtonListener(TwoButtonDialogListener listener) {
        this.twoButtonListener = listener;
    }
}
