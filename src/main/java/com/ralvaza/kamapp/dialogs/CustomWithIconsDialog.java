/*
 * A dialog with an optional title and a vertical list of tappable text rows that callers append
 * after construction. Tapping a row fades the dialog out, reports the tap to that row's listener
 * and then closes it. Tapping the background fades the dialog out without any callback. The
 * constructor shows the dialog, which runs onCreate, so llInsideScrollViewChoose exists before any
 * row is added. The context must be an Activity because of the cast in the constructor.
 */
package com.ralvaza.kamapp.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.view.CustomTextView;

public class CustomWithIconsDialog extends Dialog
{
	private LinearLayout llInsideScrollViewChoose;
	private RelativeLayout parentLayout;
	private String title;


	public interface OnItemClickedListener
	{
		/**
		 * Called only after the fade-out ends, just before the dialog closes.
		 */
		public void onClicked(Dialog thisDialog);
	}

	public static CustomWithIconsDialog startDialog(Context activity, String title)
	{
		return new CustomWithIconsDialog(activity, title);
	}

	public CustomWithIconsDialog(Context context, String title)
	{
		super(context, R.style.Theme_Dialog_no_dim);
		this.setOwnerActivity((Activity)context);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		this.title = title;
		// Showing here runs onCreate at once, so the row container and parentLayout are ready for
		// callers and for the fade in show.
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom);
		llInsideScrollViewChoose = (LinearLayout)findViewById(R.id.llInsideScrollViewChoose);
		parentLayout = (RelativeLayout)findViewById(R.id.parentLayout);

		TextView tvTitle = (TextView)findViewById(R.id.title);

		parentLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});
		// A null title hides both the title text and its separator line.
		if (title == null)
		{
			tvTitle.setVisibility(View.GONE);
			findViewById(R.id.titleLine).setVisibility(View.GONE);
		}
		else
		{
			tvTitle.setText(title);
			// getOwnerActivity is set in the constructor, so it is available here.
			tvTitle.setTextColor(ContextCompat.getColor(getOwnerActivity(), R.color.second_best_gray));
		}
	}


	/**
	 * Plain row: horizontally centred text with 15 dp padding on every side, where the whole
	 * TextView is the tap target.
	 */
	public void addTextAndClickListener(
		boolean drawDivider,
		String links,
		final int linkColor,
		final OnItemClickedListener listener)
	{
		// Converts 15 dp to pixels and truncates. For example, a density of 2.0 gives 30 px.
		final int et15dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());

		CustomTextView textView = new CustomTextView(getContext());
		textView.setText(links);
		textView.setTextSize(18);
		textView.setTextColor(linkColor);
		textView.setPadding(et15dp, et15dp, et15dp, et15dp);
		textView.setBackgroundResource(R.drawable.selector_trans_to_light_light_gray);
		textView.setCompoundDrawablePadding(et15dp);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);

		llInsideScrollViewChoose.addView(textView);
		// The divider is added after the row, so it sits directly below it.
		if (drawDivider)
		{
			View divider = new View(getContext());
			divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_light_gray));
			llInsideScrollViewChoose.addView(divider);
			// LinearLayout params match the container's type. The height is then replaced by 1 dp
			// converted to pixels, giving a full-width hairline.
			ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			divider.setLayoutParams(lp);
			divider.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
		}

		textView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismissWithListener(listener);
			}
		});
	}

	public void addTextAndClickListener(
		boolean drawDivider,
		String links,
		int icon,
		final int linkColor,
		final OnItemClickedListener listener)
	{
		final int et15dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());

		// An icon id of 0 or below means no icon, so the plain row is used instead.
		if (icon < 1)
		{
			addTextAndClickListener(drawDivider, links, linkColor, listener);
			return;
		}
		// Wrapping the text in a RelativeLayout lets the background fill the row width while the
		// icon and text stay centred together.
		RelativeLayout layout = new RelativeLayout(getOwnerActivity());
		llInsideScrollViewChoose.addView(layout);
		layout.setBackgroundResource(R.drawable.selector_trans_to_light_light_gray);

		CustomTextView textView = new CustomTextView(getContext());
		textView.setText(links);
		textView.setTextSize(18);
		textView.setTextColor(linkColor);
		textView.setPadding(et15dp, et15dp, et15dp, et15dp);
		// The icon is drawn to the left of the text, separated from it by 15 dp.
		textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		textView.setCompoundDrawablePadding(et15dp);
		layout.addView(textView);
		// The layout params exist only after addView, and they are RelativeLayout params because
		// the parent is a RelativeLayout, which makes the cast and centre rule valid.
		textView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		((RelativeLayout.LayoutParams)textView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		if (drawDivider)
		{
			View divider = new View(getContext());
			divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_light_gray));
			llInsideScrollViewChoose.addView(divider);
			ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			divider.setLayoutParams(lp);
			divider.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
		}

		// The whole row, not just the text, responds to taps.
		layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismissWithListener(listener);
			}
		});
	}

	/**
	 * Fades out, calls the listener if one was given, and then closes. A null listener just closes
	 * the dialog after the fade.
	 */
	public void dismissWithListener(final OnItemClickedListener listener)
	{
		AnimationUtils.fade(parentLayout, 1, 0, 300, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				if (listener != null)
					listener.onClicked(CustomWithIconsDialog.this);
				CustomWithIconsDialog.super.dismiss();
			}
		});
	}

	@Override
	public void dismiss()
	{
		// Closing without a callback, used by the background tap. The window goes away only after
		// the 300 ms fade.
		AnimationUtils.fade(parentLayout, 1, 0, 300, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				CustomWithIconsDialog.super.dismiss();
			}
		});
	}

	@Override
	public void show()
	{
		super.show();
		AnimationUtils.fade(parentLayout, 0, 1, 300, null);
	}
}
