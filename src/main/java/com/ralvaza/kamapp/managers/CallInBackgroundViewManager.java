/*
 * Overlays a bar at the bottom of a FrameLayout content view while a call runs in the background,
 * with buttons to reopen CallActivity or end the call. showView pushes the content's first child
 * up by a bottom margin equal to the bar height and adds the inflated bar. destroyView undoes both
 * and clears the references, so isViewsNotNull tells whether a bar is currently shown. Ending the
 * call is announced through a local broadcast, not a direct call.
 */
package com.ralvaza.kamapp.managers;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.singletons.UserSingleton;

public class CallInBackgroundViewManager {

    private View parentView;
    private ViewGroup contentView;
    private Context context;

    public CallInBackgroundViewManager(Context context) {
        this.context = context;
    }

    /**
     * contentView must be a FrameLayout whose first child has FrameLayout.LayoutParams, or the
     * casts throw. Calling this again without destroyView adds a second bar and loses the
     * reference to the first.
     */
    public void showView(ViewGroup contentView) {
        this.contentView = contentView;

        // make room for the call bar at the bottom
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((ViewGroup) this.contentView.getChildAt(0)).getLayoutParams();
        // The margin equals the bar height, so the bar sits below the content instead of covering
        // it.
        lp.bottomMargin = (int) context.getResources().getDimension(R.dimen.height_of_call_in_background_view);

        // inflate it
        LayoutInflater inflater = LayoutInflater.from(context);
        // The bar is inflated without a parent, so its height and gravity are set only after
        // addView gives it layout params.
        parentView = inflater.inflate(R.layout.inflate_call_in_background, null, false);

        // add it
        this.contentView.addView(parentView);

        // show maximize call screen
        ImageButton maximizeButton = (ImageButton) parentView.findViewById(R.id.maximizeCall);
        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CallActivity.class);
                // REORDER_TO_FRONT brings an existing CallActivity in the task to the front
                // instead of starting a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        });

        // end call button
        ImageButton endCallButton = (ImageButton) parentView.findViewById(R.id.endCallInBackground);
        // The bar is removed first, then END_CALL_FROM_BACKGROUND_VIEW goes out through
        // LocalBroadcastManager, which reaches only receivers inside this app's process.
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // destroy view
                destroyView();

                // end call
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("END_CALL_FROM_BACKGROUND_VIEW"));
            }
        });

        // details
        parentView.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.height_of_call_in_background_view);
        ((FrameLayout.LayoutParams) parentView.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        TextView centerTextView = (TextView) parentView.findViewById(R.id.centerTextViewInCallInBackground);
        // Shows the name of the user in the call when one is set, otherwise a generic in-call
        // label.
        if (UserSingleton.getInstance().userInCall != null) {
            centerTextView.setText(UserSingleton.getInstance().userInCall.name);
        } else {
            centerTextView.setText(context.getString(R.string.in_call));
        }
    }

    /**
     * Each step checks for null, so calling this while no bar is shown only resets fields that are
     * already null.
     */
    public void destroyView() {
        if (contentView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((ViewGroup) contentView.getChildAt(0)).getLayoutParams();
            lp.bottomMargin = 0;
        }

        if (parentView != null) {
            // The bar is hidden before it is removed from the content view.
            parentView.setVisibility(View.GONE);
        }

        if (parentView != null && contentView != null) {
            contentView.removeView(parentView);
        }

        parentView = null;
        contentView = null;
    }

    public boolean isViewsNotNull() {
        return parentView != null && contentView != null;
    }
}
