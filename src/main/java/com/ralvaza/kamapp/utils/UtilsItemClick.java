package com.ralvaza.kamapp.utils;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.UserDetailsActivity;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.dialogs.CustomDialog;
import com.ralvaza.kamapp.models.UserModel;

/**
 * Long press on a user row: the same choices as a call log row (video call, voice call, chat,
 * user details). Calls need the host to be a BaseActivity; the other rows need an Activity.
 */
public class UtilsItemClick {

    public static void onItemUserClick(final UserModel user, final Context context) {
        int color = ContextCompat.getColor(context, R.color.best_gray);
        CustomDialog dialog = CustomDialog.startDialog(context, user.name);
        if (context instanceof BaseActivity) {
            dialog.addTextAndClickListener(true, context.getString(R.string.make_video_call), color,
                    d -> ((BaseActivity) context).makeCall(user, true));
            dialog.addTextAndClickListener(true, context.getString(R.string.make_audio_call), color,
                    d -> ((BaseActivity) context).makeCall(user, false));
        }
        if (context instanceof Activity) {
            dialog.addTextAndClickListener(true, context.getString(R.string.chat), color,
                    d -> ChatActivity.startChatActivityWithTargetUser((Activity) context, user, null, null, false, null));
            dialog.addTextAndClickListener(false, context.getString(R.string.user_details), color,
                    d -> UserDetailsActivity.startActivity((Activity) context, user));
        }
    }
}
