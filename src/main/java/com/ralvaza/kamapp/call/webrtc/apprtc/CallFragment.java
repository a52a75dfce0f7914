/*
 * Builds and drives the call screen. onCreateView reads the caller, video flag and incoming flag
 * from the arguments, then sets up either the incoming layout (swipe buttons to answer, reject or
 * reply) or the ongoing layout (mute, speaker, video, switch camera, end, minimize), and after
 * that the voice or video control set. User actions go to the hosting activity through
 * OnCallEvents, which onAttach sets and onDetach clears, and each forward checks it for null
 * first. The host later calls switchToOngoingCallMode, callConnected, setMuted and
 * getSnapCoordinates; the in-call toggle buttons do nothing until callConnected has run.
 * onDestroyView clears the view fields, so those public methods need to run while the view exists.
 */
package com.ralvaza.kamapp.call.webrtc.apprtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.chat.utils.MessageHelper;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.SwipeButton;

/**
 * Fragment for incoming and ongoing calls.
 */
public class CallFragment extends Fragment {

    /**
     * Caller taken from the "USER" argument. It supplies the avatar, the phone-number fallback for
     * the name, the room id for canned replies and the name shown in the muted banner.
     */
    private UserModel userModel;

    private RelativeLayout rlAvatar;
    private TextView tvUserName;
    private TextView tvCallStatus;
    private TextView tvCallDescription;
    private ImageView ivAppLogo;
    private ImageButton btnEndCall;
    private ImageButton btnMinimize;
    private Chronometer chronoCallTime;
    private LinearLayout llBottomLayout;
    private LinearLayout llIncomingCall;
    private View overlayAvatarBackground;
    private LinearLayout llMuted;
    private ImageView ivVideoMuted;
    private ImageView ivAudioMuted;
    private TextView tvMutedName;
    private TextView tvMutedChannels;

    /**
     * Host activity cast in onAttach. It is null before attach and after detach, which is why
     * every listener checks it before forwarding.
     */
    private OnCallEvents callEvents;

    private float scale;

    /**
     * Picks the control set in onCreateView and decides which channels getMutedString and setMuted
     * take into account.
     */
    private boolean isVideo = false;
    /**
     * Read once from the arguments and used only to choose the initial layout and status text.
     */
    private boolean isIncoming = false;
    /**
     * Set only by callConnected() and never reset here. Until then the mute, speaker, video and
     * switch-camera buttons return early.
     */
    private boolean callConnected = false;

    private View.OnClickListener btnMinimizeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callEvents != null) {
                callEvents.onMinimize();
            }
        }
    };
    /**
     * Switching camera before the call connects is ignored, so there is no camera to switch until
     * media is up.
     */
    private View.OnClickListener btnSwitchCameraClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callConnected == false) {
                return;
            }
            if (callEvents != null) {
                callEvents.onCameraSwitch();
            }
        }
    };

    private View.OnClickListener btnEndCallClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onEndCallClicked();
        }
    };


    /**
     * The later layout branches depend on isVideo and isIncoming, so the arguments are read before
     * any views are configured.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View controlView = inflater.inflate(R.layout.fragment_call, container, false);
        userModel = getArguments().getParcelable("USER");
        isVideo = getArguments().getBoolean("IS_VIDEO", false);
        isIncoming = getArguments().getBoolean("IS_INCOMING", false);

        // Create UI controls.
        rlAvatar = controlView.findViewById(R.id.rlAvatar);

        ImageView ivAvatar = controlView.findViewById(R.id.ivAvatar);
        ImageView ivAvatarBackground = controlView.findViewById(R.id.ivAvatarBackground);
        // Prefers the full picture over the thumbnail: if picture is set, its name is used even
        // when a thumbnail exists. The URL stays null when avatar is null or neither image is
        // present.
        String avatarUrl = null;
        if (userModel.avatar != null) {
            if (userModel.avatar.picture != null) {
                avatarUrl = Utils.getAvatarUrl(userModel.avatar.picture.nameOnServer);
            } else {
                if (userModel.avatar.thumbnail != null) {
                    avatarUrl = Utils.getAvatarUrl(userModel.avatar.thumbnail.nameOnServer);
                }
            }
        }

        // Both the avatar and its blurred-style background get the same source. A missing URL, or
        // a user who hides the profile picture, falls back to placeholder drawables.
        if (avatarUrl != null && userModel.shouldShowProfilePicture()) {
            UtilsImage.setImage(avatarUrl, ivAvatar, true, null, null, R.drawable.ic_avatar_contact);
            UtilsImage.setImage(avatarUrl, ivAvatarBackground, true, null, null, R.drawable.img_avatar_contact);
        } else {
            ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
            ivAvatarBackground.setImageResource(R.drawable.img_avatar_contact);
        }

        tvUserName = controlView.findViewById(R.id.tvUserName);
        tvCallStatus = controlView.findViewById(R.id.tvCallStatus);
        tvCallDescription = controlView.findViewById(R.id.tvCallDescription);
        ivAppLogo = controlView.findViewById(R.id.ivAppLogo);

        RelativeLayout rlBtnSpeaker = controlView.findViewById(R.id.rlBtnSpeaker);
        RelativeLayout rlBtnVideo = controlView.findViewById(R.id.rlBtnVideo);
        RelativeLayout rlBtnSwitchCamera = controlView.findViewById(R.id.rlBtnSwitchCamera);

        ImageButton btnSwitchCamera = controlView.findViewById(R.id.btnSwitchCamera);
        btnMinimize = controlView.findViewById(R.id.btnMinimize);

        ImageButton btnMute = controlView.findViewById(R.id.btnMute);
        // Flips the activated state first and then passes the new state, so the host gets true
        // right after the first press. The white circle background marks the activated state.
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callConnected == false) {
                    return;
                }
                btnMute.setActivated(!btnMute.isActivated());
                if (callEvents != null) {
                    callEvents.onToggleMic(btnMute.isActivated());
                }
                if (btnMute.isActivated()) {
                    btnMute.setBackground(getResources().getDrawable(R.drawable.circle_white_trans));
                } else {
                    btnMute.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }
        });

        ImageButton btnSpeaker = controlView.findViewById(R.id.btnSpeaker);
        // Same toggle pattern as mute: the flipped activated state goes to onSpeaker, and the
        // background mirrors it.
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callConnected == false) {
                    return;
                }
                btnSpeaker.setActivated(!btnSpeaker.isActivated());
                if (callEvents != null) {
                    callEvents.onSpeaker(btnSpeaker.isActivated());
                }
                if (btnSpeaker.isActivated()) {
                    btnSpeaker.setBackground(getResources().getDrawable(R.drawable.circle_white_trans));
                } else {
                    btnSpeaker.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }
        });

        ImageButton btnVideo = controlView.findViewById(R.id.btnVideo);
        // Toggles video. Unlike mute and speaker, the background update sits inside the host
        // check, so with no host attached the state flips but the look does not change.
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callConnected == false) {
                    return;
                }
                btnVideo.setActivated(!btnVideo.isActivated());
                if (callEvents != null) {
                    callEvents.onVideoClicked(btnVideo.isActivated());
                    if (btnVideo.isActivated()) {
                        btnVideo.setBackground(getResources().getDrawable(R.drawable.circle_white_trans));
                    } else {
                        btnVideo.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                }
            }
        });

        // End, switch camera and minimize use the shared listener fields declared above.
        btnEndCall = controlView.findViewById(R.id.btnEndCall);
        btnEndCall.setOnClickListener(btnEndCallClicked);
        btnSwitchCamera.setOnClickListener(btnSwitchCameraClicked);
        btnMinimize.setOnClickListener(btnMinimizeClicked);


        RelativeLayout rlTakeVideoCall = controlView.findViewById(R.id.rlTakeVideoCall);
        RelativeLayout rlTakeVoiceCall = controlView.findViewById(R.id.rlTakeVoiceCall);

        TextView tvRejectCall = controlView.findViewById(R.id.tvRejectCall);
        TextView tvMessageReplyCall = controlView.findViewById(R.id.tvMessageReply);

        SwipeButton btnRejectCall = controlView.findViewById(R.id.btnRejectCall);
        SwipeButton btnTakeVideoCall = controlView.findViewById(R.id.btnTakeVideoCall);
        SwipeButton btnTakeVoiceCall = controlView.findViewById(R.id.btnTakeVoiceCall);
        SwipeButton btnMessageReply = controlView.findViewById(R.id.btnMessageReply);


        // Pressing the reject swipe shows its hint label and releasing hides it. Only a completed
        // swipe reports onRejectCall.
        btnRejectCall.setOnSwipeButtonInteractionListener(new SwipeButton.OnSwipeButtonInteractionListener() {
            @Override
            public void onActivated() {
                if (callEvents != null) {
                    callEvents.onRejectCall();
                }
            }

            @Override
            public void onPressed() {
                tvRejectCall.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReleased() {
                tvRejectCall.setVisibility(View.INVISIBLE);
            }
        });
        // Answering as video switches the layout to ongoing before notifying the host. Both steps
        // run only when a host is attached.
        btnTakeVideoCall.setOnSwipeButtonInteractionListener(new SwipeButton.OnSwipeButtonInteractionListener() {
            @Override
            public void onActivated() {
                if (callEvents != null) {
                    switchToOngoingCallMode();
                    callEvents.onTakeVideoCall();
                }
            }

            @Override
            public void onPressed() {

            }

            @Override
            public void onReleased() {

            }
        });

        // Same as the video answer, but it reports a voice answer. The voice branch below hides
        // the video answer control, and the video branch hides this one.
        btnTakeVoiceCall.setOnSwipeButtonInteractionListener(new SwipeButton.OnSwipeButtonInteractionListener() {
            @Override
            public void onActivated() {
                if (callEvents != null) {
                    switchToOngoingCallMode();
                    callEvents.onTakeVoiceCall();
                }
            }

            @Override
            public void onPressed() {

            }

            @Override
            public void onReleased() {

            }
        });

        // A completed swipe opens the canned replies from R.array.callMessageReplies. The chosen
        // index decides whether to open the chat or to send that text.
        btnMessageReply.setOnSwipeButtonInteractionListener(new SwipeButton.OnSwipeButtonInteractionListener() {
            @Override
            public void onActivated() {
                showRadioAlertDialog(getActivity().getResources().getStringArray(R.array.callMessageReplies), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The fifth reply opens the chat instead of sending a canned message.
                        if (which == 4) {
                            // Opens the chat with the caller so the user can type a reply.
                            ChatActivity.startChatActivityWithTargetUser(getActivity(), userModel, null, null, false, null);
                        } else {
                            // The room id comes from the caller plus the current user's created
                            // and _id values. The text is the entry at the chosen index, so which
                            // 0 sends the first reply.
                            MessageHelper messageHelper = new MessageHelper(getActivity(), null);
                            String roomId = Utils.generateRoomIdWithMe(
                                    userModel,
                                    UserSingleton.getInstance().getUser().created,
                                    UserSingleton.getInstance().getUser()._id);
                            messageHelper.sendTextMessage(
                                    getActivity().getResources().getStringArray(R.array.callMessageReplies)[which],
                                    roomId
                            );
                        }
                        // Every choice, including opening the chat, then rejects the call.
                        if (callEvents != null) {
                            callEvents.onRejectCall();
                        }
                    }
                });
            }

            @Override
            public void onPressed() {
                tvMessageReplyCall.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReleased() {
                tvMessageReplyCall.setVisibility(View.INVISIBLE);
            }
        });


        chronoCallTime = controlView.findViewById(R.id.chronoCallTime);
        LinearLayout llTopLayout = controlView.findViewById(R.id.llTopLayout);
        llBottomLayout = controlView.findViewById(R.id.llBottomLayout);
        llIncomingCall = controlView.findViewById(R.id.llIncomingCall);

        overlayAvatarBackground = controlView.findViewById(R.id.overlayAvatarBackground);

        llMuted = controlView.findViewById(R.id.llMuted);
        ivVideoMuted = controlView.findViewById(R.id.ivVideoMuted);
        ivAudioMuted = controlView.findViewById(R.id.ivAudioMuted);
        tvMutedName = controlView.findViewById(R.id.tvMutedName);
        tvMutedChannels = controlView.findViewById(R.id.tvMutedChannels);

        // Keeps the chronometer stopped at zero. callConnected restarts it for voice calls.
        chronoCallTime.stop();

        chronoCallTime.setBase(SystemClock.elapsedRealtime());

        // The incoming layout hides end and minimize together with the bottom controls, and shows
        // the answer area over a dimming overlay.
        if (isIncoming) {
            overlayAvatarBackground.setVisibility(View.VISIBLE);
            btnMinimize.setVisibility(View.GONE);
            btnEndCall.setVisibility(View.GONE);
            llIncomingCall.setVisibility(View.VISIBLE);
            llBottomLayout.setVisibility(View.GONE);

        } else {
            overlayAvatarBackground.setVisibility(View.GONE);
            btnMinimize.setVisibility(View.VISIBLE);
            btnEndCall.setVisibility(View.VISIBLE);
            llIncomingCall.setVisibility(View.GONE);
            llBottomLayout.setVisibility(View.VISIBLE);
        }

        // Video uses transparent bars over the video and no avatar background. It also hides the
        // overlay that the incoming branch made visible, so an incoming video call shows no
        // dimming.
        if (isVideo) {
            rlBtnSwitchCamera.setVisibility(View.VISIBLE);
            rlBtnVideo.setVisibility(View.VISIBLE);
            rlBtnSpeaker.setVisibility(View.GONE);
            rlTakeVoiceCall.setVisibility(View.GONE);
            tvCallDescription.setText(getString(R.string.kamapp_video_call));
            llBottomLayout.setBackgroundResource(R.color.transparent);
            llTopLayout.setBackgroundResource(R.color.transparent);
            ivAvatarBackground.setVisibility(View.GONE);
            overlayAvatarBackground.setVisibility(View.GONE);
        } else {
            rlBtnSwitchCamera.setVisibility(View.GONE);
            rlBtnVideo.setVisibility(View.GONE);
            rlBtnSpeaker.setVisibility(View.VISIBLE);
            // A voice call hides the video answer control, so it can only be answered as voice.
            rlTakeVideoCall.setVisibility(View.GONE);
            tvCallDescription.setText(getString(R.string.kamapp_voice_call));
            llBottomLayout.setBackgroundResource(R.color.default_color);
            llTopLayout.setBackgroundResource(R.color.default_color);
            ivAvatarBackground.setVisibility(View.VISIBLE);
        }

        // Fills in the name through a callback: the contact's display name when a contact matches
        // the caller's id, otherwise the raw phone number.
        ContactsSingleton.getInstance().getContactFromServerId(userModel._id, contactModel -> {
            if (contactModel != null) {
                tvUserName.setText(contactModel.displayName);
            } else {
                tvUserName.setText(userModel.phoneNumber);
            }
        });

        if (isIncoming) {
            tvCallStatus.setText(getString(R.string.incoming));
        } else {
            tvCallStatus.setText(getString(R.string.calling));
        }

        return controlView;
    }


    /**
     * Casts the host directly. An activity that does not implement OnCallEvents makes this throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callEvents = (OnCallEvents) activity;
    }

    @Override
    public void onDetach() {
        callEvents = null;
        super.onDetach();
    }

    /**
     * Drops the view references so the fragment keeps none after its view is gone.
     * getChronoCallTime returns null from then on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Glide.with(this).onDestroy();

        rlAvatar = null;
        tvUserName = null;
        tvCallStatus = null;
        tvCallDescription = null;
        ivAppLogo = null;
        btnEndCall = null;
        chronoCallTime = null;
        btnMinimize = null;
        llIncomingCall = null;
        llBottomLayout = null;
        overlayAvatarBackground = null;
        llMuted = null;
        ivVideoMuted = null;
        ivAudioMuted = null;
        tvMutedName = null;
        tvMutedChannels = null;
    }


    /**
     * Shows a plain item list, not radio buttons. Tapping an item calls the listener with its
     * index, and a touch outside cancels without calling it.
     */
    private void showRadioAlertDialog(String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setItems(items, listener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }


    /**
     * Gives the same visibility as the outgoing branch of onCreateView, but leaves the status
     * text, chronometer and buttons' enabled state untouched.
     */
    public void switchToOngoingCallMode() {
        overlayAvatarBackground.setVisibility(View.GONE);
        btnEndCall.setVisibility(View.VISIBLE);
        llIncomingCall.setVisibility(View.GONE);
        llBottomLayout.setVisibility(View.VISIBLE);
        btnMinimize.setVisibility(View.VISIBLE);
    }

    private void onEndCallClicked() {
        if (callEvents != null) {
            callEvents.onCallEnd();
        }
    }

    /**
     * Lets the host read or drive the call timer. It is null after onDestroyView.
     */
    public Chronometer getChronoCallTime() {
        return chronoCallTime;
    }

    /**
     * Marks the call live, which unlocks the in-call toggles, and hides the avatar. Video hides
     * all header text and never starts the timer. Voice restarts the timer from zero, and
     * INVISIBLE keeps the status line's space in the layout.
     */
    public void callConnected() {
        callConnected = true;
        rlAvatar.setVisibility(View.GONE);
        if (isVideo) {
            tvCallDescription.setVisibility(View.GONE);
            ivAppLogo.setVisibility(View.GONE);
            tvUserName.setVisibility(View.GONE);
            chronoCallTime.setVisibility(View.GONE);
            tvCallStatus.setVisibility(View.GONE);
        } else {
            chronoCallTime.stop();
            chronoCallTime.setBase(SystemClock.elapsedRealtime());
            chronoCallTime.start();
            tvCallStatus.setVisibility(View.INVISIBLE);
            chronoCallTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the top-left x and y in pixels that place a view of the given size in a corner, 16dp
     * from the sides. Top corners sit 80dp down. Bottom corners sit above the bottom control bar.
     * Example at density 2 on a 1080x1920 display, with a 300px bar and a 240x320 view: padding is
     * 32, so BOTTOM_RIGHT gives x=1080-240-32=808 and y=1920-300-320-32=1268.
     */
    public int[] getSnapCoordinates(SnapCorner snapCorner, int viewWidth, int viewHeight) {

        // Uses the full display metrics, not this fragment's view size, so the results are in
        // screen pixels.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        int topY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        int x = 0;
        int y = 0;
        switch (snapCorner) {
            case BOTTOM_LEFT:
                x = padding;
                y = displayHeight - llBottomLayout.getHeight() - viewHeight - padding;
                break;
            case TOP_LEFT:
                x = padding;
                y = topY;
                break;
            case BOTTOM_RIGHT:
                x = displayWidth - viewWidth - padding;
                y = displayHeight - llBottomLayout.getHeight() - viewHeight - padding;
                break;
            case TOP_RIGHT:
                x = displayWidth - viewWidth - padding;
                y = topY;
                break;
            default:
                break;
        }

        return new int[]{x, y};
    }

    /**
     * Voice calls ignore videoMuted entirely. The result is an empty string when no relevant
     * channel is muted.
     */
    private String getMutedString(boolean videoMuted, boolean audioMuted) {
        String muted = "";

        if (isVideo) {
            if (videoMuted && audioMuted) {
                muted = getString(R.string.muted_audio_video);
            } else if (videoMuted) {
                muted = getString(R.string.muted_video);
            } else if (audioMuted) {
                muted = getString(R.string.muted_audio);
            }
        } else {
            if (audioMuted) {
                muted = getString(R.string.muted_audio);
            }
        }
        return muted;
    }

    /**
     * The banner shows whenever a relevant channel is muted, and the icons mirror the flags. The
     * name comes from userModel.displayName, not from the contact name resolved in onCreateView.
     */
    public void setMuted(boolean videoMuted, boolean audioMuted) {
        tvMutedName.setText(userModel.displayName);
        tvMutedChannels.setText(getMutedString(videoMuted, audioMuted));

        if (isVideo) {
            if (audioMuted && videoMuted) {
                llMuted.setVisibility(View.VISIBLE);
                ivAudioMuted.setVisibility(View.VISIBLE);
                ivVideoMuted.setVisibility(View.VISIBLE);
            } else if (audioMuted) {
                llMuted.setVisibility(View.VISIBLE);
                ivAudioMuted.setVisibility(View.VISIBLE);
                ivVideoMuted.setVisibility(View.GONE);
            } else if (videoMuted) {
                llMuted.setVisibility(View.VISIBLE);
                ivAudioMuted.setVisibility(View.GONE);
                ivVideoMuted.setVisibility(View.VISIBLE);
            } else {
                llMuted.setVisibility(View.GONE);
                ivAudioMuted.setVisibility(View.GONE);
                ivVideoMuted.setVisibility(View.GONE);
            }
        } else {
            // For voice calls only the audio flag counts, and the video icon always stays hidden.
            if (audioMuted) {
                llMuted.setVisibility(View.VISIBLE);
                ivAudioMuted.setVisibility(View.VISIBLE);
                ivVideoMuted.setVisibility(View.GONE);
            } else {
                llMuted.setVisibility(View.GONE);
                ivAudioMuted.setVisibility(View.GONE);
                ivVideoMuted.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Interface for the call Fragment. The call Activity is the implementation of this interface.
     */
    public interface OnCallEvents {
        /**
         * Fired by the end call button.
         */
        void onCallEnd();

        /**
         * Fired by the reject swipe and after any message-reply choice.
         */
        void onRejectCall();

        /**
         * Fired after the layout has already switched to ongoing mode.
         */
        void onTakeVideoCall();

        void onTakeVoiceCall();

        void onCameraSwitch();

        /**
         * Receives btnVideo's activated state after the toggle.
         */
        void onVideoClicked(boolean enabled);

        /**
         * Receives btnMute's activated state after the toggle, which is true after the first
         * press.
         */
        void onToggleMic(boolean enabled);

        /**
         * Receives btnSpeaker's activated state after the toggle.
         */
        void onSpeaker(boolean enabled);

        /**
         * Fired by the minimize button, which is hidden while the call is still incoming.
         */
        void onMinimize();
    }

    /**
     * Corner choices that getSnapCoordinates turns into pixel positions.
     */
    public enum SnapCorner {
        TOP_LEFT,
        BOTTOM_LEFT,
        TOP_RIGHT,
        BOTTOM_RIGHT,

    }
}
