/*
 * Fills a group avatar widget built from a RelativeLayout that holds a full-size image, two round
 * member images with text overlays and a loading spinner. setViews must run first, because it
 * looks up and stores those views in fields that the other methods use. Each setGroupsAvatar
 * overload then picks one of three layouts from the model's avatar, usersCount and userModels.
 * resetViews clears the images and texts so the same widget can be filled again. The two overloads
 * share the same branch logic and differ only in the model type and the URL helper used for the
 * group's own avatar.
 */
package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.GroupModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.view.roundimage.RoundImageView;

public class GroupsAvatarManage {
    ImageView firstImageView;
    ImageView secondImageView;
    TextView firstTextView;
    TextView secondTextView;
    ImageView fullImageAvatar;
    ProgressBar pbLoading;

    /**
     * Caches the child views by id. Both member images are cast to RoundImageView, so the layout
     * must provide that type for those ids, and their borders are set to the transparent color.
     */
    public void setViews(RelativeLayout relativeLayout, Context context) {
        firstImageView = relativeLayout.findViewById(R.id.firstImageViewGroupAvatar);
        secondImageView = relativeLayout.findViewById(R.id.secondImageViewGroupAvatar);
        fullImageAvatar = relativeLayout.findViewById(R.id.fullImageViewGroupAvatar);
        ((RoundImageView) firstImageView).setBorderColor(ContextCompat.getColor(context, R.color.transparent));
        ((RoundImageView) secondImageView).setBorderColor(ContextCompat.getColor(context, R.color.transparent));
        pbLoading = relativeLayout.findViewById(R.id.groupAvatarProgressBar);
        firstTextView = relativeLayout.findViewById(R.id.firstTextViewGroupAvatar);
        secondTextView = relativeLayout.findViewById(R.id.secondTextViewGroupAvatar);
    }

    /**
     * Branches are checked in order. A non-null avatar wins first. Then fewer than two users shows
     * the default group icon. Otherwise two member slots are shown side by side.
     */
    public void setGroupsAvatar(RoomModel groupModel) {
        if (groupModel.avatar != null) {
            fullImageAvatar.setVisibility(View.VISIBLE);
            firstTextView.setVisibility(View.GONE);
            secondTextView.setVisibility(View.GONE);
            firstImageView.setVisibility(View.GONE);
            secondImageView.setVisibility(View.GONE);
            // pbLoading and the group icon resource are passed to UtilsImage.setImage with the
            // room URL, so the spinner is not hidden directly on this path.
            UtilsImage.setImage(Utils.getRoomUrl(groupModel), fullImageAvatar, true, pbLoading, null, R.drawable.ic_avatar_group);
        } else if (groupModel.usersCount < 2) {
            fullImageAvatar.setVisibility(View.VISIBLE);
            firstTextView.setVisibility(View.GONE);
            secondTextView.setVisibility(View.GONE);
            firstImageView.setVisibility(View.GONE);
            secondImageView.setVisibility(View.GONE);
            // No remote image is requested on this path, so the spinner is hidden here directly.
            pbLoading.setVisibility(View.GONE);
            fullImageAvatar.setImageResource(R.drawable.ic_avatar_group);
        } else {
            fullImageAvatar.setVisibility(View.GONE);
            firstImageView.setVisibility(View.VISIBLE);
            secondImageView.setVisibility(View.VISIBLE);
            UserModel userModelFirst = null;
            UserModel userModelSecond = null;
            // With exactly two users, both slots show a member; with more than two, only the first
            // does and the second becomes a count badge. The size checks keep get() inside
            // userModels, so a shorter list leaves the user null and the slot falls back to a
            // placeholder.
            if (groupModel.usersCount == 2 && groupModel.userModels.size() > 1) {
                userModelFirst = groupModel.userModels.get(0);
                userModelSecond = groupModel.userModels.get(1);
            }else if (groupModel.usersCount > 2 && groupModel.userModels.size() > 0) {
                userModelFirst = groupModel.userModels.get(0);
            }

            if (userModelFirst != null) {
                firstTextView.setVisibility(View.GONE);
                UtilsImage.setImage(Utils.getAvatarUrl(userModelFirst), firstImageView, true, pbLoading, null, R.drawable.ic_avatar_group);
            } else {
                firstImageView.setImageResource(R.drawable.ic_avatar_group);
                pbLoading.setVisibility(View.GONE);
            }
            if (userModelSecond != null) {
                secondTextView.setVisibility(View.GONE);
                UtilsImage.setImage(Utils.getAvatarUrl(userModelSecond), secondImageView, true, pbLoading, null, R.drawable.ic_avatar_group);
            } else {
                secondTextView.setVisibility(View.VISIBLE);
                // The solid blue drawable serves as the badge background behind secondTextView.
                secondImageView.setImageResource(R.drawable.blue_solid);
                // Counts every member except one, so usersCount 5 gives "+4". With usersCount 2
                // and fewer than two loaded models, the badge reads "+1".
                String str = "+" + (groupModel.usersCount-1);
                secondTextView.setText(str);
            }
        }

    }

    /**
     * Same decisions as the RoomModel overload, except that the full avatar URL comes from
     * Utils.getGroupUrl.
     */
    public void setGroupsAvatar(GroupModel groupModel) {
        if (groupModel.avatar != null) {
            fullImageAvatar.setVisibility(View.VISIBLE);
            firstTextView.setVisibility(View.GONE);
            secondTextView.setVisibility(View.GONE);
            firstImageView.setVisibility(View.GONE);
            secondImageView.setVisibility(View.GONE);
            UtilsImage.setImage(Utils.getGroupUrl(groupModel), fullImageAvatar, true, pbLoading, null, R.drawable.ic_avatar_group);
        } else if (groupModel.usersCount < 2) {
            fullImageAvatar.setVisibility(View.VISIBLE);
            firstTextView.setVisibility(View.GONE);
            secondTextView.setVisibility(View.GONE);
            firstImageView.setVisibility(View.GONE);
            secondImageView.setVisibility(View.GONE);
            pbLoading.setVisibility(View.GONE);
            fullImageAvatar.setImageResource(R.drawable.ic_avatar_group);
        } else {
            fullImageAvatar.setVisibility(View.GONE);
            firstImageView.setVisibility(View.VISIBLE);
            secondImageView.setVisibility(View.VISIBLE);
            UserModel userModelFirst = null;
            UserModel userModelSecond = null;
            if (groupModel.usersCount == 2 && groupModel.userModels.size() > 1) {
                userModelFirst = groupModel.userModels.get(0);
                userModelSecond = groupModel.userModels.get(1);
            }else if (groupModel.usersCount > 2 && groupModel.userModels.size() > 0) {
                userModelFirst = groupModel.userModels.get(0);
            }

            if (userModelFirst != null) {
                firstTextView.setVisibility(View.GONE);
                UtilsImage.setImage(Utils.getAvatarUrl(userModelFirst), firstImageView, true, pbLoading, null, R.drawable.ic_avatar_group);
            } else {
                firstImageView.setImageResource(R.drawable.ic_avatar_group);
                pbLoading.setVisibility(View.GONE);
            }
            if (userModelSecond != null) {
                secondTextView.setVisibility(View.GONE);
                UtilsImage.setImage(Utils.getAvatarUrl(userModelSecond), secondImageView, true, pbLoading, null, R.drawable.ic_avatar_group);
            } else {
                secondTextView.setVisibility(View.VISIBLE);
                secondImageView.setImageResource(R.drawable.blue_solid);
                String str = "+" + (groupModel.usersCount-1);
                secondTextView.setText(str);
            }
        }

    }

    /**
     * Every view is null-checked, so this can run before setViews. It does not change any view's
     * visibility except the spinner's, which it shows again.
     */
    public void resetViews() {
        if(firstImageView != null)
            firstImageView.setImageDrawable(null);
        if(secondImageView != null)
            secondImageView.setImageDrawable(null);
        if(fullImageAvatar != null)
            fullImageAvatar.setImageDrawable(null);
        if(firstTextView != null)
            firstTextView.setText("");
        if(secondTextView != null)
            secondTextView.setText("");
        if(pbLoading != null)
            pbLoading.setVisibility(View.VISIBLE);
    }
}
