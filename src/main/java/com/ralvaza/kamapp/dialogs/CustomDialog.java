/*
 * Builds a menu whose rows are text views added at runtime to a container from the layout, each
 * with an optional 1dp divider after it. The container is found in onCreate, which show() in the
 * constructor triggers, so addTextAndClickListener works only on a constructed dialog; startDialog
 * returns that shown instance. Back, a touch outside and a tap on parentLayout all dismiss it.
 */
package com.ralvaza.kamapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.view.CustomTextView;

/**
 * Text-only menu dialog (CustomWithIconsDialog without icons, same layout). It shows itself in
 * the constructor, so rows can be added right after. A tapped row calls its listener with the
 * still-open dialog, then closes it.
 */
public class CustomDialog extends Dialog {

    private LinearLayout llInsideScrollViewChoose;
    private String title;

    public interface OnItemClickedListener {
        void onClicked(Dialog dialog);
    }

    public static CustomDialog startDialog(Context context, String title) {
        return new CustomDialog(context, title);
    }

    public CustomDialog(Context context, String title) {
        super(context, R.style.Theme_Dialog_no_dim);
        if (context instanceof Activity) setOwnerActivity((Activity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.title = title;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);
        llInsideScrollViewChoose = findViewById(R.id.llInsideScrollViewChoose);
        // A tap on parentLayout dismisses the dialog the same way a touch outside does.
        findViewById(R.id.parentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView tvTitle = findViewById(R.id.title);
        // Only a null title hides the title and its line; an empty string still shows an empty
        // title row.
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
            findViewById(R.id.titleLine).setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
    }

    /**
     * Uses best_gray as the row colour.
     */
    public void addTextAndClickListener(boolean drawDivider, String text, OnItemClickedListener listener) {
        addTextAndClickListener(drawDivider, text, ContextCompat.getColor(getContext(), R.color.best_gray), listener);
    }

    public void addTextAndClickListener(boolean drawDivider, String text, int textColor, final OnItemClickedListener listener) {
        // 15dp turned into pixels for this display, e.g. 15 px at density 1.0 and 45 px at 3.0,
        // used as padding on all four sides of the row.
        int et15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());

        CustomTextView textView = new CustomTextView(getContext());
        textView.setText(text);
        textView.setTextSize(18);
        textView.setTextColor(textColor);
        textView.setPadding(et15dp, et15dp, et15dp, et15dp);
        textView.setBackgroundResource(R.drawable.selector_trans_to_light_light_gray);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Rows appear in call order, and each divider goes straight after its own row.
        llInsideScrollViewChoose.addView(textView);

        if (drawDivider) {
            View divider = new View(getContext());
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_light_gray));
            // The divider spans the full width and is 1dp high; the cast truncates, e.g. density
            // 2.625 gives a 2 px line.
            llInsideScrollViewChoose.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics())));
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener makes the row only close the dialog.
                if (listener != null) listener.onClicked(CustomDialog.this);
                dismiss();
            }
        });
    }
}
