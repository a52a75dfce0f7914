/*
 * Shows a banner for an incoming chat message inside a given ViewGroup, slides it in and out with
 * animations and closes it by itself after a timeout. setData is the entry point: it restarts the
 * dismiss timer, then does one of three things. It refreshes a banner already on screen through
 * updateData, or it queues the message while the banner is closing, or it binds the views,
 * attaches the inflated layout and starts openAnimation after a short delay. closeAnimation
 * detaches the layout when its slide ends, clears the isShown and isClosing flags and replays any
 * queued message through setData.
 */
package com.ralvaza.kamapp.managers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

public class ShowInAppNotificationManager {

    /**
     * Milliseconds before the banner closes itself, here 3000; each setData call restarts the
     * count.
     */
    private static final int AUTO_DISMISS_TIMEOUT = 3 * 1000;

    private Context context;
    /**
     * The one banner layout, inflated in the constructor and reused for every message; it is added
     * to and removed from the parent passed to setData.
     */
    private View parentView;

    /**
     * These are bound by setData on a fresh show, and updateData needs that to have happened
     * first.
     */
    TextView tvUserName;
    TextView tvFirstParagraph;
    ImageView avatar;
    ImageButton closeButton;
    RelativeLayout rlContentData;

    /**
     * Set just before the layout is attached and cleared only when the close animation ends and
     * removes it.
     */
    private boolean isShown = false;

    /**
     * True while the close animation runs. A message that arrives then is kept in pendingMessage
     * and shown once the banner has been detached.
     */
    private boolean isClosing = false;
    /**
     * Holds only the latest message that arrives during closing, so a newer one replaces an older
     * one.
     */
    private Message pendingMessage;

    /**
     * A no-argument Handler runs its callbacks on the constructing thread's Looper. It holds only
     * the dismiss callback, so removeCallbacksAndMessages(null) clears just that.
     */
    private Handler autoDismissHandler = new Handler();

    public interface OnNotificationClicked {
        void onNotificationClicked(Message messageEnterpriseModel);
    }

    public ShowInAppNotificationManager(Context context) {
        this.context = context;
        // With a null root, the layout is not attached here, so it can later be added to whichever
        // parent setData receives.
        this.parentView = LayoutInflater.from(context).inflate(R.layout.layout_new_message, null, false);
    }



    private OnNotificationClicked onNotificationClickedListener;

    public void setData(Message messageEnterpriseModel, ViewGroup parent) {
        // Clearing the old callback keeps one pending dismiss; with messages 2 s apart the banner
        // stays until 3 s after the second.
        autoDismissHandler.removeCallbacksAndMessages(null);
        autoDismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeAnimation(parent);
            }
        }, AUTO_DISMISS_TIMEOUT);
        // If the banner is closing, the message waits for the detach; if it is open, only its
        // content changes; otherwise a fresh show follows.
        if (isShown) {
            if (isClosing) {
                pendingMessage = messageEnterpriseModel;
                return;
            }
            updateData(messageEnterpriseModel, parent);
            return;
        }

        tvUserName = (TextView) parentView.findViewById(R.id.tvUserName);
        tvFirstParagraph = (TextView) parentView.findViewById(R.id.tvFirstParagraph);
        avatar = (ImageView) parentView.findViewById(R.id.avatar);
        closeButton = (ImageButton) parentView.findViewById(R.id.closeButton);
        rlContentData = (RelativeLayout) parentView.findViewById(R.id.contentData);

        // For a room message the title is the room name and the body is "sender: text" with the
        // sender in bold. With a 3-character sender name the bold span covers characters 0 to 3,
        // the name without the colon.
        if (messageEnterpriseModel.room != null) {
            tvUserName.setText(messageEnterpriseModel.room.name);

            String sender = messageEnterpriseModel.getUser().name;
            String lastMessage = Utils.generateLastMessageText(messageEnterpriseModel, context.getResources());

            lastMessage = messageEnterpriseModel.getUser().name + ": " + lastMessage;

            Spannable spannable = new SpannableString(lastMessage);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvFirstParagraph.setText(spannable);
        } else {

            // A message without a room uses the sender as the title and shows the text unstyled.
            tvUserName.setText(messageEnterpriseModel.getUser().name);

            String message2 = Utils.generateLastMessageText(messageEnterpriseModel, context.getResources());
            tvFirstParagraph.setText(message2);
        }
        UtilsImage.setImage(Utils.getAvatarUrl(messageEnterpriseModel.getUser()), avatar, true, null, null, Utils.getDefaultAvatar(messageEnterpriseModel));
        // A tap on the body hands this message to the listener, if one is set, and then closes the
        // banner.
        rlContentData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onNotificationClickedListener != null)
                    onNotificationClickedListener.onNotificationClicked(messageEnterpriseModel);
                closeAnimation(parent);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAnimation(parent);
            }
        });
        // Setting this before attaching means a second setData during the 100 ms delay takes the
        // updateData path instead of adding the same view again, which addView would reject.
        isShown = true;
        // Kept hidden until openAnimation, so the banner does not appear at its final place before
        // sliding in.
        rlContentData.setVisibility(View.INVISIBLE);
        parent.addView(parentView);

        // openAnimation starts from minus getHeight(), which is 0 until the view has been laid
        // out, hence the short delay after addView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openAnimation();
            }
        }, 100);

    }


    /**
     * Slides the content up by its own height over 200 ms. At the end it detaches the layout and
     * resets both flags before replaying a queued message, so that setData takes the fresh-show
     * path.
     */
    private void closeAnimation(ViewGroup parent) {
        isClosing = true;
        AnimationUtils.translateY(rlContentData, 0, -rlContentData.getHeight(), 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                parent.removeView(parentView);
                isShown = false;
                isClosing = false;
                if (pendingMessage != null) {
                    Message next = pendingMessage;
                    pendingMessage = null;
                    setData(next, parent);
                }
            }
        });
        // Stops the pending timeout so it does not start another close while this one runs.
        autoDismissHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Two phases give an overshoot: from minus its height to offset 50 while scaling 0.7 to 1.2
     * over 300 ms, then back to offset 0 and scale 1 over 100 ms.
     */
    private void openAnimation() {
        rlContentData.setVisibility(View.VISIBLE);
        AnimationUtils.translateY(rlContentData, -rlContentData.getHeight(), 50, 300, null);
        AnimationUtils.scale(rlContentData, .7f, 1.2f, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                AnimationUtils.translateY(rlContentData, 50, 0, 100, null);
                AnimationUtils.scale(rlContentData, 1.2f, 1f, 100, null);
            }
        });
    }


    /**
     * Rebinds title, body, avatar and the body click target on the banner already shown, without
     * running any animation; the close button keeps its listener.
     */
    public void updateData(Message messageEnterpriseModel, ViewGroup parent) {
        tvUserName.setText(messageEnterpriseModel.getUser().name);
        if (messageEnterpriseModel.room != null) {
            tvUserName.setText(messageEnterpriseModel.room.name);

            String sender = messageEnterpriseModel.getUser().name;
            String lastMessage = Utils.generateLastMessageText(messageEnterpriseModel, context.getResources());
            lastMessage = messageEnterpriseModel.getUser().name + ": " + lastMessage;
            Spannable spannable = new SpannableString(lastMessage);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvFirstParagraph.setText(spannable);
        } else {
            tvUserName.setText(messageEnterpriseModel.getUser().name);
            String message2 = Utils.generateLastMessageText(messageEnterpriseModel, context.getResources());
            tvFirstParagraph.setText(message2);
        }
        UtilsImage.setImage(Utils.getAvatarUrl(messageEnterpriseModel.getUser()), avatar, true, null, null, Utils.getDefaultAvatar(messageEnterpriseModel));
        // Replaced so that a tap reports the newest message rather than the one first shown.
        rlContentData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onNotificationClickedListener != null)
                    onNotificationClickedListener.onNotificationClicked(messageEnterpriseModel);
                closeAnimation(parent);
            }
        });
    }

    public void setOnNotificationClickedListener(OnNotificationClicked onNotificationClickedListener) {
        this.onNotificationClickedListener = onNotificationClickedListener;
    }


}
