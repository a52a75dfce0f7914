/*
 * Drives the message input bar of a chat or status-reply screen. It binds the text field and
 * buttons found in the activity, swaps the round button between a microphone and a send icon as
 * text appears or disappears, and hosts the sticker and attachment panels through StickersManager
 * and MenuManager. User actions flow out through OnChatControlsEventListener. Attachment actions
 * first pass a runtime-permission check, which may show PermissionRequestDialog and later resume
 * through onRequestPermissionsResult by a numeric request code. One card view is shared by the
 * status preview and the reply preview, so setStatus and setReplyMessage overwrite each other's
 * title, description and thumbnail. The owning activity forwards resume, pause, back presses,
 * keyboard height and permission results, and drafts, keyboard mode and panels depend on those
 * calls.
 */
package com.ralvaza.kamapp.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.KeyboardAwareActivity;
import com.ralvaza.kamapp.chat.menu.MenuManager;
import com.ralvaza.kamapp.chat.menu.OnMenuButtonsListener;
import com.ralvaza.kamapp.chat.menu.OnMenuManageListener;
import com.ralvaza.kamapp.chat.stickers.OnStickersManageListener;
import com.ralvaza.kamapp.chat.stickers.StickersManager;
import com.ralvaza.kamapp.chat.utils.AudioRecordingManager;
import com.ralvaza.kamapp.chat.utils.VCardParser;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.PermissionRequestDialog;
import com.ralvaza.kamapp.gallery.views.EditorEditTextView;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.Sticker;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.PermissionUtils;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

/**
 * Manages attachment and send controls view.
 */
@SuppressWarnings("WeakerAccess")
public class ChatControlsManager {
    /**
     * Source of every view lookup and of keyboard show, hide and measurement; also the context for
     * strings, Glide loads and permission checks.
     */
    private KeyboardAwareActivity activity;
    private StickersManager stickersManager;
    private MenuManager menuManager;
    private OnChatControlsEventListener chatControlsEventListener;
    private LinearLayout rootSendingLayout;
    private CardView statusInfo;
    private ImageView statusImgView;
    private TextView statusTitle, statusDescription;
    private EditorEditTextView etMessage;
    private ProgressBar pbAboveSend;
    private ImageButton btnStickers, btnAttachmentMenu, btnCamera, ibRecordSend;
    private ImageButton btnClosePreview;
    /**
     * Mirrors the icon on ibRecordSend. ANIMATING marks a swap in progress and blocks further
     * swaps until it ends. Starts as RECORD, the state for an empty input.
     */
    private SendRecordState sendRecordState = SendRecordState.RECORD;
    /**
     * Only CHAT slides the camera and attachment buttons during the swap; STATUS_REPLY changes
     * just the send/record icon.
     */
    private ManagerContext managerContext;
    /**
     * Set before the screen is left for a dialog, menu action or sticker send, and read once by
     * the next onResume, which then clears it.
     */
    private boolean keepKeyboardOpen = false;
    /**
     * Becomes true in setKeyboardHeight; until then each tap on the input asks the activity to
     * measure the keyboard.
     */
    private boolean hasKeyboardHeight = false;
    /**
     * Its roomID keys the saved draft; while null, drafts are neither saved nor restored.
     */
    private User activeUser;
    /**
     * Current quoted message; it is shown in the shared preview card and read back through
     * getReplyMessage.
     */
    private Message replyMessage;

    /**
     * Three states, so that taps and text changes during the icon swap can be told apart from a
     * settled button.
     */
    public enum SendRecordState {
        SEND, RECORD, ANIMATING
    }

    public enum ManagerContext {
        CHAT, STATUS_REPLY
    }

    public ChatControlsManager(final KeyboardAwareActivity activity, User activeUser, boolean finishSharingAction,
                        final ManagerContext managerContext, final OnChatControlsEventListener chatControlsEventListener) {
        this.activity = activity;
        this.activeUser = activeUser;
        this.managerContext = managerContext;
        this.chatControlsEventListener = chatControlsEventListener;
        // initViews runs before stickersManager and menuManager exist; the listeners it installs
        // reach them only when invoked later. The text watcher and keyboard listener it installs
        // are field initializers, which Java runs before this constructor body, so they are
        // already set.
        initViews();
        AudioRecordingManager.OnAudioRecordEventListener audioRecordEventListener = new AudioRecordingManager.OnAudioRecordEventListener() {
            @Override
            public void onButtonSingleClick() {
                // A single tap on the record button sends only when the icon shows send; in RECORD
                // or ANIMATING this callback does nothing.
                if (sendRecordState == SendRecordState.SEND)
                    onButtonSendClicked();
            }

            @Override
            public void onRecordFinish(String filePath) {
                // The recorded file path goes straight to the listener; nothing is put into the
                // input.
                if (chatControlsEventListener != null)
                    chatControlsEventListener.onSendAudioMessage(filePath);
            }
        };
        // The recorder is not kept in a field; its only link back to this class is the listener
        // above.
        new AudioRecordingManager(activity, audioRecordEventListener);
        OnStickersManageListener onStickersManageListener = new OnStickersManageListener() {
            @Override
            public void onStickerSelected(Sticker sticker) {
                // The sticker's click count is raised and the recent list refreshed before
                // sending, so it shows up under recent at once. With no listener none of this
                // happens.
                if (chatControlsEventListener != null) {
                    KamappApplication.getEnterpriseSharedPreferences().increaseClickSticker(sticker);
                    stickersManager.refreshRecent();
                    chatControlsEventListener.onSendStickerMessage(sticker);
                }
                // Runs even without a listener, marking the keyboard to stay open on the next
                // resume.
                onStickersButtonClicked();
            }

            @Override
            public void onStickersOpened() {
                // While a panel is open the input skips its keyboard-down handling; this pairs
                // with onSkippedHide in localKeyboardListener, which closes both panels.
                etMessage.setSkipKeyboardDown(true);
            }

            @Override
            public void onStickersClosed() {
                etMessage.setSkipKeyboardDown(false);
            }
        };
        // Stickers and the attachment menu share the same menuHolder container.
        stickersManager = new StickersManager(activity, R.id.menuHolder, onStickersManageListener);
        OnMenuButtonsListener onMenuButtonsListener = new OnMenuButtonsListener() {
            @Override
            public void onCameraClicked() {
                // Each menu action first toggles the menu, which closes it since one of its
                // buttons was just pressed, and flags the keyboard to stay open; then its
                // permission-checked handler runs.
                onMenuButtonClicked();
                onAttachmentMenuCamera();
            }

            @Override
            public void onFileClicked() {
                onMenuButtonClicked();
                onAttachmentMenuFile();
            }

            @Override
            public void onVideoClicked() {
                onMenuButtonClicked();
                onAttachmentMenuVideo();
            }

            @Override
            public void onLocationClicked() {
                onMenuButtonClicked();
                onAttachmentMenuLocation();
            }

            @Override
            public void onGalleryClicked() {
                onMenuButtonClicked();
                onAttachmentMenuGallery();
            }

            @Override
            public void onContactClicked() {
                onMenuButtonClicked();
                onAttachmentMenuContact();
            }
        };
        OnMenuManageListener onMenuManageListener = new OnMenuManageListener() {
            @Override
            public void onMenuOpened() {
                etMessage.setSkipKeyboardDown(true);
            }

            @Override
            public void onMenuClosed() {
                etMessage.setSkipKeyboardDown(false);
            }
        };
        // finishSharingAction is handed to the menu unchanged and is not used elsewhere in this
        // class.
        menuManager = new MenuManager(activity, R.id.menuHolder, onMenuManageListener, finishSharingAction, onMenuButtonsListener);
    }

    /**
     * Every id is looked up in the activity's layout and used without a null check, except
     * btnClosePreview.
     */
    private void initViews() {
        rootSendingLayout = activity.findViewById(R.id.layoutForSend);
        etMessage = activity.findViewById(R.id.etMessage);
        etMessage.addTextChangedListener(etMessageTextWatcher);
        etMessage.setOnKeyboardListener(localKeyboardListener);
        etMessage.setOnClickListener(v -> {
            // Measurement is requested on each tap until setKeyboardHeight reports a height, then
            // not again.
            if (!hasKeyboardHeight) {
                activity.getKeyboardHeight();
            }
            etMessage.requestFocus();
        });
        btnAttachmentMenu = activity.findViewById(R.id.btnAttachmentMenu);
        btnAttachmentMenu.setOnClickListener(v -> {
            // The input height is read at tap time, so a taller multi-line input is taken into
            // account each time the menu opens.
            menuManager.setMenuBottomMargin(etMessage.getHeight());
            menuManager.onMenuToggle();
        });
        btnCamera = activity.findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(v -> {
            // The keyboard is hidden while the photo/video choice dialog is up.
            onCameraButtonClicked();
            hideKeyboard();
        });
        btnStickers = activity.findViewById(R.id.btnStickers);
        btnStickers.setOnClickListener(v -> {
            stickersManager.setMenuBottomMargin(etMessage.getHeight());
            stickersManager.onStickersToggle();
        });
        ibRecordSend = activity.findViewById(R.id.ibRecordSend);
        // Unlike the recorder's single-tap callback, this click sends in any state, as long as the
        // trimmed text is not empty.
        ibRecordSend.setOnClickListener(v -> onButtonSendClicked());
        pbAboveSend = activity.findViewById(R.id.loadingAboveSendButton);

        // Status
        statusInfo = activity.findViewById(R.id.statusInfo);
        statusImgView = activity.findViewById(R.id.statusImgView);
        statusTitle = activity.findViewById(R.id.statusTitle);
        statusDescription = activity.findViewById(R.id.statusDescription);

        btnClosePreview = activity.findViewById(R.id.btnClosePreview);
        // The close button may be absent from a layout; when present it clears the reply and hides
        // the card.
        if (btnClosePreview != null) {
            btnClosePreview.setOnClickListener(v -> setReplyMessage(null));
        }
    }

    /**
     * The menu gets the first chance; because || short-circuits, the sticker panel is asked only
     * if the menu did not consume the press. False means neither panel handled it.
     */
    public boolean onBackPressed() {
        return menuManager.onBackPressed() || stickersManager.onBackPressed();
    }

    public void onResume() {
        // Re-reports the current text length so the listener's typing state matches the field, for
        // example 0 for an empty input.
        if (etMessage != null && chatControlsEventListener != null) {
            chatControlsEventListener.onTyping(etMessage.getText().toString().length());
        }
        // Keeps the keyboard up after returning from a picker or dialog opened from these
        // controls; otherwise it stays hidden.
        if (keepKeyboardOpen) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Cleared so that only the resume right after such an action keeps the keyboard.
        keepKeyboardOpen = false;
    }

    public void onPause() {
        if (activeUser != null) {
            // Drafts are stored per room, for example roomID 42 gives the key 42_LAST_MESSAGE;
            // afterNewChatData reads the same key.
            String chatPreKey = activeUser.roomID + "_LAST_MESSAGE";
            // Text is stored untrimmed, as typed; an empty field removes the key so no stale draft
            // comes back.
            if (etMessage.getText().toString().length() > 0) {
                KamappApplication.getEnterpriseSharedPreferences().setCustomString(chatPreKey, etMessage.getText().toString());
            } else {
                KamappApplication.getEnterpriseSharedPreferences().removePreference(chatPreKey);
            }
        }
    }

    /**
     * Restores the room's draft into the input; does nothing without an active user or when no
     * draft is saved.
     */
    public void afterNewChatData() {
        if (activeUser == null) return;
        String chatPreKey = activeUser.roomID + "_LAST_MESSAGE";
        String chatLastMessage = KamappApplication.getEnterpriseSharedPreferences().getCustomString(chatPreKey);
        if (!TextUtils.isEmpty(chatLastMessage)) {
            // setText fires the text watcher, which already starts the swap to send; the following
            // call then finds ANIMATING or SEND and returns.
            etMessage.setText(chatLastMessage);
            animateSendButton(true);
        }
    }

    public void showKeyboard() {
        etMessage.requestFocus();
        activity.showKeyboard(etMessage);
    }

    public void hideKeyboard() {
        // Focus is cleared as well, so the input does not keep focus with the keyboard gone.
        etMessage.clearFocus();
        activity.hideKeyboard(etMessage);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setStatus(@Nullable Status status) {
        if (status == null) {
            statusInfo.setVisibility(View.GONE);
            statusInfo.setOnTouchListener(null);
        } else {
            if (UserSingleton.userIsMe(status.userId)) {
                this.statusTitle.setText(activity.getString(R.string.my_status));
            } else {
                // The title is filled asynchronously from the contact lookup; if no contact is
                // found the previous title text stays.
                ContactsSingleton.getInstance().getContactFromServerId(status.userId, contactModel -> {
                    if (contactModel != null) {
                        this.statusTitle.setText(String.format("%s • %s", contactModel.displayName, activity.getString(R.string.status)));
                    }
                });
            }

            String thumbUrl = null;
            // Type 1 uses the file itself as thumbnail and type 2 uses its thumbnailId; any other
            // type is shown as text with no icon and no image.
            if (status.type == 1) {
                thumbUrl = Utils.getFileUrlFromId(status.fileId);
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_gray_18, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(4);
            } else if (status.type == 2) {
                thumbUrl = Utils.getFileUrlFromId(status.thumbnailId);
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_gray_18, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(4);
            } else {
                this.statusDescription.setText(status.text);
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(0);
            }
            // Caption text wins over the type label: a type 2 status with empty text shows the
            // video string, while one with text shows the text. For other types the text set above
            // stays.
            if (!TextUtils.isEmpty(status.text))
                this.statusDescription.setText(status.text);
            else if (status.type == 1)
                this.statusDescription.setText(activity.getString(R.string.photo));
            else if (status.type == 2)
                this.statusDescription.setText(activity.getString(R.string.video));
            // Clearing the image matters because the card is reused and may still hold an earlier
            // thumbnail.
            if (!TextUtils.isEmpty(thumbUrl))
                Glide.with(activity).load(thumbUrl).into(this.statusImgView);
            else
                statusImgView.setImageDrawable(null);
            // Consuming every touch keeps taps on the card from reaching views beneath it.
            statusInfo.setOnTouchListener((v, event) -> true);
            statusInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a message being replied to in the shared card, choosing title, icon, description and
     * thumbnail by message type; null clears the reply and hides the card.
     */
    public void setReplyMessage(@Nullable Message replyMessage) {
        this.replyMessage = replyMessage;
        if (replyMessage == null) {
            setReplyVisibility(false);
        } else {
            // Own messages are titled with the you string; others get the contact name, or the
            // message user's phone number when no contact matches, once the asynchronous lookup
            // returns.
            if (UserSingleton.userIsMe(replyMessage.userID)) {
                this.statusTitle.setText(activity.getString(R.string.you));
            } else {
                ContactsSingleton.getInstance().getContactFromServerId(replyMessage.userID, contactModel -> {
                    if (contactModel != null)
                        statusTitle.setText(contactModel.displayName);
                    else
                        statusTitle.setText(replyMessage.getUser().phoneNumber);
                });
            }

            String imageUrl = null;

            // Type 2 with a file: image, video, audio and other mime types each get their own icon
            // and text; only images and videos can supply a thumbnail URL.
            if (replyMessage.type == 2 && replyMessage.file != null && replyMessage.file.file != null) {
                if (Utils.isMimeTypeImage(replyMessage.file.file.mimeType)) {
                    // Images prefer the thumbnail id and fall back to the full file id; videos use
                    // only a thumbnail, so a video without one shows no image.
                    if (replyMessage.file.thumb != null)
                        imageUrl = Utils.getFileUrlFromId(replyMessage.file.thumb.id);
                    else
                        imageUrl = Utils.getFileUrlFromId(replyMessage.file.file.id);
                    this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_gray_18, 0, 0, 0);
                    this.statusDescription.setCompoundDrawablePadding(4);
                    this.statusDescription.setText(activity.getString(R.string.photo));
                } else if (Utils.isMimeTypeVideo(replyMessage.file.file.mimeType)) {
                    if (replyMessage.file.thumb != null)
                        imageUrl = Utils.getFileUrlFromId(replyMessage.file.thumb.id);
                    this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_gray_18, 0, 0, 0);
                    this.statusDescription.setCompoundDrawablePadding(4);
                    // The duration is formatted by Utils.formatMediaDuration and placed into the
                    // localized video or voice pattern.
                    this.statusDescription.setText(String.format(activity.getString(R.string.video_with_time), Utils.formatMediaDuration(replyMessage.file.file.duration)));
                } else if (Utils.isMimeTypeAudio(replyMessage.file.file.mimeType)) {
                    this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_gray_18, 0, 0, 0);
                    this.statusDescription.setCompoundDrawablePadding(4);
                    this.statusDescription.setText(String.format(activity.getString(R.string.voice_with_time), Utils.formatMediaDuration(replyMessage.file.file.duration)));
                } else {
                    this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_gray_18, 0, 0, 0);
                    this.statusDescription.setCompoundDrawablePadding(4);
                    this.statusDescription.setText(activity.getString(R.string.last_message_document));
                }
            } else if (replyMessage.type == 4) {
                // Index 0 of the parsed vCard fills the description and index 1 is looked up as a
                // formatted number to choose the avatar; with no match a default contact avatar is
                // loaded.
                String[] vcardInfo = VCardParser.getNameAndFirstPhoneAndFirstEmail(replyMessage.message, activity.getString(R.string.no_name));
                ContactsSingleton.getInstance().getContactWithFormattedNumber(vcardInfo[1], contactModel -> {
                    if (contactModel != null) {
                        String thumbUrl = Utils.getAvatarUrl(contactModel.userFromServer);
                        Glide.with(activity).load(thumbUrl).into(statusImgView);
                    } else {
                        Glide.with(activity).load(R.drawable.ic_avatar_contact).into(statusImgView);
                    }
                });
                this.statusDescription.setText(String.format(activity.getString(R.string.contact_with_name), vcardInfo[0]));
                this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact_gray_18, 0, 0, 0);
                this.statusDescription.setCompoundDrawablePadding(4);
            } else if (replyMessage.type == 3) {
                this.statusDescription.setText(activity.getString(R.string.last_message_location));
                this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_gray_18, 0, 0, 0);
                this.statusDescription.setCompoundDrawablePadding(4);
                // Location replies load a static map image for the message's coordinates.
                String imageUrlL = UtilsImage.getMapUrl(replyMessage.location.lat, replyMessage.location.lng);
                Glide.with(activity).load(imageUrlL).into(this.statusImgView);
            } else if (replyMessage.type == 5) {
                this.statusDescription.setText("");
                this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.statusDescription.setCompoundDrawablePadding(0);
                // Sticker messages whose value starts with http load it directly; otherwise the
                // value is turned into a sticker URL.
                if (replyMessage.message.startsWith("http"))
                    Glide.with(activity).load(replyMessage.message).into(this.statusImgView);
                else
                    Glide.with(activity).load(Utils.getUrlForStickers(replyMessage.message)).into(this.statusImgView);
            } else {
                // Any other type is treated as text and shown decrypted.
                this.statusDescription.setText(replyMessage.getDecryptedMessage());
                this.statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.statusDescription.setCompoundDrawablePadding(0);
            }
            // Types 3, 4 and 5 load their own image above, so the image is cleared only for the
            // rest when no URL was chosen, for example an audio reply of type 2.
            if (!TextUtils.isEmpty(imageUrl))
                Glide.with(activity).load(imageUrl).into(this.statusImgView);
            else if (replyMessage.type != 3 && replyMessage.type != 4 && replyMessage.type != 5)
                statusImgView.setImageDrawable(null);

            // Focus moves to the input so the reply can be typed at once, then the card is shown.
            etMessage.requestFocus();
            setReplyVisibility(true);
        }
    }

    public Message getReplyMessage() {
        return replyMessage;
    }

    /**
     * Switches the input background together with the card; the early returns skip background
     * changes when the card is already in the requested state.
     */
    private void setReplyVisibility(boolean visible) {
        if (visible) {
            if (statusInfo.getVisibility() == View.VISIBLE) return;
            rootSendingLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.status_reply_text_background));
            statusInfo.setVisibility(View.VISIBLE);
        } else {
            if (statusInfo.getVisibility() == View.GONE) return;
            rootSendingLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.chat_text_background));
            statusInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the round button between send and record icons and, in CHAT, slides the camera and
     * attachment buttons out or back. Example: typing one letter calls this with true; state
     * becomes ANIMATING, the icon shrinks for 75 ms, turns into the send icon, grows back, and
     * state becomes SEND. If the field was emptied meanwhile, the recheck at the end calls this
     * with false and the swap reverses.
     */
    private void animateSendButton(final boolean toSend) {
        // Only one swap may run at a time, and a request for the current state is ignored. When a
        // swap finishes, the state is checked against the current text again.
        if (sendRecordState == SendRecordState.ANIMATING) return;
        if (toSend && sendRecordState == SendRecordState.SEND) return;
        if (!toSend && sendRecordState == SendRecordState.RECORD) return;

        sendRecordState = SendRecordState.ANIMATING;

        if (managerContext == ManagerContext.CHAT) {
            // Slide distance is the camera width plus its right margin, for example 48 + 8 = 56
            // pixels, so the camera moves fully out of its slot.
            int marginHuge = ((LinearLayout.LayoutParams) btnCamera.getLayoutParams()).rightMargin;
            int width = btnCamera.getWidth() + marginHuge;

            if (toSend) {
                // Both buttons slide right together while the camera fades; at the end the camera
                // is GONE and the attachment button's offset is reset so its layout position takes
                // over.
                btnAttachmentMenu.animate().translationX(width).setDuration(100).start();
                btnCamera.animate().translationX(width).alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        btnCamera.setVisibility(View.GONE);
                        btnAttachmentMenu.setTranslationX(0);
                    }
                }).start();
            } else {
                // The reverse starts the attachment button offset by the same distance and makes
                // the camera visible again, offset and fading in, with both sliding back to zero.
                btnAttachmentMenu.setTranslationX(width);
                btnAttachmentMenu.animate().translationX(0).setDuration(100).start();
                btnCamera.setVisibility(View.VISIBLE);
                btnCamera.setTranslationX(width);
                btnCamera.animate().translationX(0).alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        btnAttachmentMenu.setTranslationX(0);
                    }
                });
            }
        }

        // The icon is changed only at scale zero, so the swap itself is not seen; the grow-back
        // reuses the 75 ms duration and the interpolator already set on this view's animator.
        ibRecordSend.animate().scaleX(0).scaleY(0).setInterpolator(new AccelerateInterpolator()).setDuration(75).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (toSend)
                    ibRecordSend.setImageResource(R.drawable.ic_send_white_24);
                else
                    ibRecordSend.setImageResource(R.drawable.ic_mic_white);
                ibRecordSend.animate().scaleX(1).scaleY(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Only here does the state leave ANIMATING.
                        if (toSend)
                            sendRecordState = SendRecordState.SEND;
                        else
                            sendRecordState = SendRecordState.RECORD;
                        animateSendButton(etMessage.getText().length() > 0);
                    }
                });
            }
        });
    }

    /**
     * Only afterTextChanged does work: each edit picks the target icon from the new length and
     * reports that length so the listener can track typing.
     */
    private TextWatcher etMessageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                animateSendButton(false);
            } else {
                animateSendButton(true);
            }
            if (chatControlsEventListener != null)
                chatControlsEventListener.onTyping(s.length());
        }
    };

    /**
     * Keyboard visibility is forwarded to both panels first and then to the outside listener.
     */
    private EditorEditTextView.KeyboardListener localKeyboardListener = new EditorEditTextView.KeyboardListener() {
        @Override
        public void onStateChanged(EditorEditTextView editText, boolean isShowing) {
            menuManager.setKeyboardShowing(isShowing);
            stickersManager.setKeyboardShowing(isShowing);
            if (chatControlsEventListener != null)
                chatControlsEventListener.onKeyboardStateChanged(editText, isShowing);
        }

        // When the input skips a keyboard-down event, both panels are closed.
        @Override
        public void onSkippedHide() {
            menuManager.closeMenu();
            stickersManager.closeMenu();
        }
    };

    /**
     * Sticker selection only flags the keyboard to stay open on the next resume; the sticker panel
     * is not toggled here.
     */
    private void onStickersButtonClicked() {
        keepKeyboardOpen = true;
    }

    /**
     * Toggling here closes the attachment menu after one of its buttons was used.
     */
    private void onMenuButtonClicked() {
        keepKeyboardOpen = true;
        menuManager.onMenuToggle();
    }

    /**
     * Shows a two-button chooser; the ok callback leads to photo capture and the cancel callback
     * to video recording, each with its own permission check.
     */
    private void onCameraButtonClicked() {
        keepKeyboardOpen = true;
        BasicDialog basicDialog = BasicDialog.startTwoButtonDialog(activity, activity.getString(R.string.choose), activity.getString(R.string.choose_photo_or_video));
        basicDialog.setButtonsText(activity.getString(R.string.video), activity.getString(R.string.photo));
        basicDialog.setCanceledOnTouchOutside(true);
        basicDialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
            @Override
            public void onOkClicked(BasicDialog dialog) {
                dialog.dismiss();
                onCameraButtonTakePhoto();
            }

            @Override
            public void onCancelClicked(BasicDialog dialog) {
                dialog.dismiss();
                onCameraButtonRecordVideo();
            }
        });
    }

    /**
     * Leading and trailing whitespace is trimmed and a blank input sends nothing. The field is not
     * cleared here, and the quoted message stays in replyMessage for the caller to read through
     * getReplyMessage.
     */
    private void onButtonSendClicked() {
        String message = etMessage.getText().toString().trim();
        if (message.isEmpty()) return;
        if (chatControlsEventListener != null)
            chatControlsEventListener.onSendTextMessage(message);
    }

    /**
     * Null or empty text animates to record, anything else to send; the watcher fired by setText
     * has already requested the same state.
     */
    public void setMessageText(String message) {
        etMessage.setText(message);
        animateSendButton(!TextUtils.isEmpty(message));
    }

    public void setActiveUser(User activeUser) {
        this.activeUser = activeUser;
    }

    /**
     * The attachment button becomes INVISIBLE rather than GONE, so its space is kept while the
     * progress bar shows.
     */
    public void showLinkProgress(boolean visible) {
        btnAttachmentMenu.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        pbAboveSend.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The same height sizes both panels, matching the area the keyboard takes.
     */
    public void setKeyboardHeight(int height) {
        hasKeyboardHeight = true;
        menuManager.setMenuHeight(height);
        stickersManager.setMenuHeight(height);
    }

    /**
     * Request code 14 leads back here through onRequestPermissionsResult once granted. With
     * permissions present, the keyboard is shown first, and a call in progress then blocks the
     * camera with a warning.
     */
    private void onAttachmentMenuCamera() {
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStorageCameraPermissions(14);
            hideKeyboard();
        } else {
            showKeyboard();
            if (UserSingleton.getInstance().isInCall)
                BasicDialog.startOneButtonDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.please_end_call_to_use_this_feature));
            else if (chatControlsEventListener != null) {
                chatControlsEventListener.onAttachmentMenuCamera();
            }
        }
    }

    private void onAttachmentMenuFile() {
        // Only storage is checked; code 1 leads back here after a grant.
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStoragePermission(1);
            hideKeyboard();
        } else {
            showKeyboard();
            if (chatControlsEventListener != null) {
                chatControlsEventListener.onAttachmentMenuFile();
            }
        }
    }

    /**
     * Code 13 leads back here. Unlike the camera action, the call check comes before the keyboard,
     * so during a call the keyboard is not reopened.
     */
    private void onAttachmentMenuVideo() {
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStorageCameraPermissions(13);
            hideKeyboard();
        } else {
            if (UserSingleton.getInstance().isInCall) {
                BasicDialog.startOneButtonDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.please_end_call_to_use_this_feature));
            } else {
                showKeyboard();
                if (chatControlsEventListener != null) {
                    chatControlsEventListener.onAttachmentMenuVideo();
                }
            }
        }
    }

    /**
     * Code 4, fixed inside requestLocationPermission, leads back here.
     */
    private void onAttachmentMenuLocation() {
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocationPermission();
            hideKeyboard();
        } else {
            showKeyboard();
            if (chatControlsEventListener != null) {
                chatControlsEventListener.onAttachmentMenuLocation();
            }
        }
    }

    /**
     * Code 10 leads back here; only storage is checked.
     */
    private void onAttachmentMenuGallery() {
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStoragePermission(10);
            hideKeyboard();
        } else {
            showKeyboard();
            if (chatControlsEventListener != null) {
                chatControlsEventListener.onAttachmentMenuGallery();
            }
        }
    }

    /**
     * Only READ_CONTACTS is checked; code 5 leads back here and also records the grant in
     * preferences.
     */
    private void onAttachmentMenuContact() {
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
            requestContactPermission();
            hideKeyboard();
        } else {
            showKeyboard();
            if (chatControlsEventListener != null) {
                chatControlsEventListener.onAttachmentMenuContact();
            }
        }
    }

    /**
     * Reached from the camera chooser; code 16 leads back here. No keyboard change is made on this
     * path.
     */
    private void onCameraButtonTakePhoto() {
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStorageCameraPermissions(16);
        } else {
            if (chatControlsEventListener != null) {
                chatControlsEventListener.onCameraButtonTakePhoto();
            }
        }
    }

    /**
     * Reached from the camera chooser; code 15 leads back here.
     */
    private void onCameraButtonRecordVideo() {
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStorageCameraPermissions(15);
        } else {
            if (chatControlsEventListener != null) {
                chatControlsEventListener.onCameraButtonRecordVideo();
            }
        }
    }

    /**
     * Builds one permission dialog for camera and storage, picking icons and text by which of the
     * two are missing. Its callers call it only after the check for camera and both storage
     * permissions has failed, so the case where both are granted does not reach it.
     */
    private void requestStorageCameraPermissions(int code) {
        boolean cameraGranted = PermissionUtils.hasPermissions(activity, Manifest.permission.CAMERA);
        boolean storageGranted = PermissionUtils.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean cameraAlreadyAsked = PermissionUtils.haveAskedPermission(Manifest.permission.CAMERA);
        boolean storageAlreadyAsked = PermissionUtils.haveAskedPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String permissionDescription = "";
        int[] img = null;
        boolean markAsNeverAsk = false;
        String[] permissions = null;
        // Both missing: folder and camera icons, and all three permissions requested together
        // unless either one is blocked.
        if (!cameraGranted && !storageGranted) {
            img = new int[]{R.drawable.ic_folder_white_48, R.drawable.ic_photo_camera_white_48};
            // Asked before with no rationale to show is Android's sign that further prompts are
            // blocked; the dialog then adds the settings text, sets markAsNeverAsk and leaves
            // permissions null instead of asking again.
            if ((cameraAlreadyAsked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) || (storageAlreadyAsked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                permissionDescription = activity.getString(R.string.permission_storage_camera_description) + " " + activity.getString(R.string.permission_storage_camera_settings);
                markAsNeverAsk = true;
            } else {
                permissionDescription = activity.getString(R.string.permission_storage_camera_description);
                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

        } else if (cameraGranted && !storageGranted) {
            // Camera granted, storage missing: only the two storage permissions are asked.
            img = new int[]{R.drawable.ic_folder_white_48};
            if (storageAlreadyAsked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionDescription = activity.getString(R.string.permission_storage_description_capture) + " " + activity.getString(R.string.permission_storage_settings);
                markAsNeverAsk = true;
            } else {
                permissionDescription = activity.getString(R.string.permission_storage_description_capture);
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
        } else if (!cameraGranted) {
            // Storage granted, camera missing: only the camera is asked.
            img = new int[]{R.drawable.ic_photo_camera_white_48};
            if (cameraAlreadyAsked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                permissionDescription = activity.getString(R.string.permission_camera_description_capture) + " " + activity.getString(R.string.permission_camera_settings);
                markAsNeverAsk = true;
            } else {
                permissionDescription = activity.getString(R.string.permission_camera_description_capture);
                permissions = new String[]{Manifest.permission.CAMERA};
            }
        }

        // The positive button does nothing here; the outcome arrives through
        // onRequestPermissionsResult with the given code. The negative button restores the
        // keyboard and informs the listener.
        PermissionRequestDialog.requestPermissions(activity, permissionDescription, img, permissions, code, markAsNeverAsk, new PermissionRequestDialog.PermissionDialogButtonListener() {
            @Override
            public void onPositiveClicked(PermissionRequestDialog dialog) {
            }

            @Override
            public void onNegativeClicked(PermissionRequestDialog dialog) {
                showKeyboard();
                if (chatControlsEventListener != null)
                    chatControlsEventListener.onPermissionDialogDismissed();
            }
        });
    }

    /**
     * Same pattern for storage alone, but the asked-before flag comes from the app's shared
     * preferences rather than PermissionUtils, and only read storage is checked for a rationale.
     */
    private void requestStoragePermission(int code) {
        String storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        String description;
        String[] permissions = null;
        boolean markAsNeverAsk = false;

        int[] img = new int[]{R.drawable.ic_folder_white_48};

        if (KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(storagePermission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, storagePermission)) {
            description = activity.getString(R.string.permission_storage_description_send_media) + " " + activity.getString(R.string.permission_storage_settings);
            markAsNeverAsk = true;
        } else {
            description = activity.getString(R.string.permission_storage_description_send_media);
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        PermissionRequestDialog.requestPermissions(activity, description, img, permissions, code, markAsNeverAsk, new PermissionRequestDialog.PermissionDialogButtonListener() {
            @Override
            public void onPositiveClicked(PermissionRequestDialog dialog) {
            }

            @Override
            public void onNegativeClicked(PermissionRequestDialog dialog) {
                showKeyboard();
                if (chatControlsEventListener != null)
                    chatControlsEventListener.onPermissionDialogDismissed();
            }
        });
    }

    /**
     * Checks READ_CONTACTS for the blocked case but asks for write access too, always with request
     * code 5.
     */
    private void requestContactPermission() {
        String contactPermission = Manifest.permission.READ_CONTACTS;
        String description;
        String[] permissions = null;
        boolean markAsNeverAsk = false;
        int[] img = new int[]{R.drawable.ic_contacts_white_48};

        if (KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(contactPermission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, contactPermission)) {
            description = activity.getString(R.string.permission_contacts_description_message) + " " + activity.getString(R.string.permission_contacts_settings);
            markAsNeverAsk = true;
        } else {
            description = activity.getString(R.string.permission_contacts_description_message);
            permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        }

        PermissionRequestDialog.requestPermissions(activity, description, img, permissions, 5, markAsNeverAsk, new PermissionRequestDialog.PermissionDialogButtonListener() {
            @Override
            public void onPositiveClicked(PermissionRequestDialog dialog) {
            }

            @Override
            public void onNegativeClicked(PermissionRequestDialog dialog) {
                showKeyboard();
                if (chatControlsEventListener != null)
                    chatControlsEventListener.onPermissionDialogDismissed();
            }
        });
    }

    /**
     * Only coarse location is consulted for the blocked case while both coarse and fine are
     * requested, with code 4.
     */
    private void requestLocationPermission() {
        String description;
        String[] permissions = null;
        boolean markAsNeverAsk = false;
        int[] img = new int[]{R.drawable.ic_location_white_48};

        if (PermissionUtils.haveAskedPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            description = activity.getString(R.string.permission_location_description) + " " + activity.getString(R.string.permission_location_settings);
            markAsNeverAsk = true;
        } else {
            description = activity.getString(R.string.permission_location_description);
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }

        PermissionRequestDialog.requestPermissions(activity, description, img, permissions, 4, markAsNeverAsk, new PermissionRequestDialog.PermissionDialogButtonListener() {
            @Override
            public void onPositiveClicked(PermissionRequestDialog dialog) {
            }

            @Override
            public void onNegativeClicked(PermissionRequestDialog dialog) {
                showKeyboard();
                if (chatControlsEventListener != null)
                    chatControlsEventListener.onPermissionDialogDismissed();
            }
        });
    }

    /**
     * Resumes the action that asked for a permission, matched by request code; returns true when
     * the code is one this class knows and every result was granted.
     */
    boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denial, as judged by Utils.checkGrantResults, restores the keyboard, informs the
        // listener and returns false for every code; for contacts, code 5, the preference is also
        // set to false.
        if (!Utils.checkGrantResults(grantResults)) {
            showKeyboard();
            if (requestCode == 5) {
                KamappApplication.getEnterpriseSharedPreferences().setContactsPermission(false);
            }
            if (chatControlsEventListener != null)
                chatControlsEventListener.onPermissionDialogDismissed();
            return false;
        }

        // Each granted code reruns its action, which now passes the permission check: 4 location,
        // 5 contact, 16 photo, 15 video capture, 10 gallery, 14 camera attachment, 1 file, 13
        // video attachment.
        switch (requestCode) {
            case 4:
                showKeyboard();
                onAttachmentMenuLocation();
                return true;
            case 5:
                showKeyboard();
                onAttachmentMenuContact();
                KamappApplication.getEnterpriseSharedPreferences().setContactsPermission(true);
                return true;
            case 16:
                showKeyboard();
                onCameraButtonTakePhoto();
                return true;
            case 15:
                showKeyboard();
                onCameraButtonRecordVideo();
                return true;
            case 10:
                // Gallery opens without showing the keyboard, then falls through
                onAttachmentMenuGallery();
            // Codes 7 and 17 are accepted with no action, and code 10 ends here as well.
            case 7:
            case 17:
                return true;
            case 14:
                showKeyboard();
                onAttachmentMenuCamera();
                return true;
            case 1:
                showKeyboard();
                onAttachmentMenuFile();
                return true;
            case 13:
                showKeyboard();
                onAttachmentMenuVideo();
                return true;
            // Codes not listed are reported as not handled.
            default:
                return false;
        }
    }

    /**
     * Every outgoing event of the controls; each call site here checks the listener for null
     * first, so a null listener just silences them.
     */
    public interface OnChatControlsEventListener {
        void onSendTextMessage(String message);

        void onSendAudioMessage(String filePath);

        void onSendStickerMessage(Sticker sticker);

        /**
         * Receives the raw text length after each edit and on resume; 0 means an empty field.
         */
        void onTyping(int length);

        void onKeyboardStateChanged(EditorEditTextView editText, boolean isShowing);

        void onCameraButtonTakePhoto();

        void onCameraButtonRecordVideo();

        void onAttachmentMenuCamera();

        void onAttachmentMenuFile();

        void onAttachmentMenuVideo();

        void onAttachmentMenuLocation();

        void onAttachmentMenuGallery();

        void onAttachmentMenuContact();

        /**
         * Fires when a permission dialog's negative button is pressed or a permission result comes
         * back denied.
         */
        void onPermissionDialogDismissed();
    }
}
