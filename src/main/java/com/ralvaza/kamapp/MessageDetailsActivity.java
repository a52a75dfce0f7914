/*
 * Shows a details screen for one outgoing chat message: a preview of its bubble at the top and,
 * below it, when the message was delivered and read. onCreate reads the message and chat user from
 * the intent, picks a bubble layout with getMessageLayout and inflates it, then getSeenBy fetches
 * delivery and read receipts from the server. Only after that response arrives is the bubble
 * filled (setBaseMessageData, then setMessageTypeSpecificData) and the receipt section built,
 * either the per-member group lists or the two private timestamps. Audio bubbles share one
 * MediaPlayer, its progress timer and the isPlaying flag; stopCellAudio resets all three and
 * onDestroy calls it.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.api.DownloadFileManager;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.utils.VCardParser;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.Attributes;
import com.ralvaza.kamapp.models.DeliveredToModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.ReplyMessage;
import com.ralvaza.kamapp.models.SeenByMessageDataModel;
import com.ralvaza.kamapp.models.SeenByModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.StatusPreviewActivity;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.roundimage.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class MessageDetailsActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Layout resource id chosen once by getMessageLayout. setMessageTypeSpecificData switches on
     * it, so the bubble views looked up later by id must exist in this layout.
     */
    private int messageLayout;
    private Message message;
    /**
     * The other participant of a private chat, passed in as the "USER" extra. Later code allows it
     * to be null, and its read-receipt setting decides whether seen states are shown.
     */
    private UserModel privateChatUser;
    private TextView tvGroupSeenByRemaining, tvGroupDeliveredToRemaining;

    //Views
    private LinearLayout llDeliveredToListForGroupChat, llSeenByListForGroupChat, llDetailsPrivate, llDetailsGroup;

    private RelativeLayout rlMessagePreview;

    //Reply messages
    private CardView statusInfo;
    private ImageView statusImage, ivMessageStatus;
    private TextView statusTitle, statusDescription, name, time;
    /**
     * Members who received the message but do not appear in seenBy. getSeenBy fills it, so a group
     * member is listed either as delivered or as read, never both.
     */
    private List<DeliveredToModel> deliveredListToDisplay = new ArrayList<>();
    private NestedScrollView nestedScrollView;
    private View parentView, rlContent, rlInsideContentView;
    private View date, rlStatus;

    /**
     * timerPlayer moves the seek bar while audio plays and player is the one MediaPlayer for the
     * audio bubble; stopCellAudio releases both together.
     */
    private CountDownTimer timerPlayer;
    private MediaPlayer player;
    /**
     * Audio length as "mm:ss", set in setAudioMessageData and written back to the audio label when
     * playback completes.
     */
    private String totalDuration;
    /**
     * Set true as soon as the user asks for playback and cleared by stopCellAudio or by a failed
     * start; the play/pause button reads it to choose between stopping and starting.
     */
    private boolean isPlaying;

    /**
     * Entry point for opening this screen. The "MESSAGE" and "USER" keys must match the ones
     * onCreate reads back with getParcelable.
     */
    public static void startActivity(Activity activity, Message message, UserModel user) {
        Intent i = new Intent(activity, MessageDetailsActivity.class);
        i.putExtra("MESSAGE", message);
        i.putExtra("USER", user);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_details);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.message_information));

        // The message extra must be present because almost every later step reads it; the user is
        // read the same way, but later code checks it for null.
        message = getIntent().getExtras().getParcelable("MESSAGE");
        privateChatUser = getIntent().getExtras().getParcelable("USER");

        llDeliveredToListForGroupChat = findViewById(R.id.llDeliveredToListForGroupChat);
        llSeenByListForGroupChat = findViewById(R.id.llReadByListForGroupChat);
        llDetailsPrivate = findViewById(R.id.llDetailsPrivate);
        llDetailsGroup = findViewById(R.id.llDetailsGroup);
        tvGroupSeenByRemaining = findViewById(R.id.tvGroupReadByRemaining);
        tvGroupDeliveredToRemaining = findViewById(R.id.tvGroupDeliveredToRemaining);

        rlMessagePreview = findViewById(R.id.rlMessagePreview);
        // The layout must be chosen before inflating, because it decides which bubble the preview
        // holds; every later findViewById for bubble parts (time, message, image, audio controls)
        // resolves inside this inflated layout.
        messageLayout = getMessageLayout();

        // attachToRoot is true, so the bubble is added directly as a child of rlMessagePreview.
        LayoutInflater.from(this).inflate(messageLayout, rlMessagePreview, true);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        // Fades the toolbar in as the preview scrolls away. Alpha is scrollY divided by the
        // preview height, capped at 1. Example: with a preview 400 px high, scrollY 100 gives 0.25
        // and an alpha component of 63; at scrollY 400 or more the toolbar is fully opaque (255).
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            int defaultColor = getResources().getColor(R.color.default_color);
            // Calculate the new alpha value based on the scrolled position
            float alpha = (float) scrollY / rlMessagePreview.getHeight();
            if (alpha > 1) alpha = 1;
            // Set the toolbar background color with the new alpha value
            toolbar.setBackgroundColor(ColorUtils.setAlphaComponent(defaultColor, (int) (alpha * 255)));
        });

        name = findViewById(R.id.name);
        rlContent = findViewById(R.id.contentView);
        rlInsideContentView = findViewById(R.id.rlInsideContentView);
        parentView = findViewById(R.id.parentView);
        time = findViewById(R.id.time);
        rlStatus = findViewById(R.id.rlMessageStatus);
        ivMessageStatus = findViewById(R.id.ivMessageStatus);
        date = findViewById(R.id.date);
        // The bubble layouts carry a date header, which this screen never shows.
        date.setVisibility(View.GONE);
        statusInfo = findViewById(R.id.statusInfo);
        statusImage = findViewById(R.id.statusImgView);
        statusTitle = findViewById(R.id.statusTitle);
        statusDescription = findViewById(R.id.statusDescription);

        // Room ids start with "3-" (see isRoom). Rooms get the per-member delivered and read
        // lists; other chats get the two private timestamps.
        if (isRoom(message.roomID)) {
            llDetailsPrivate.setVisibility(View.GONE);
            llDetailsGroup.setVisibility(View.VISIBLE);
        } else {
            llDetailsPrivate.setVisibility(View.VISIBLE);
            llDetailsGroup.setVisibility(View.GONE);
        }

        // Everything that depends on the receipts, including the bubble contents, is filled in
        // from the response callback, so the preview stays unfilled until the request succeeds.
        getSeenBy();

    }

    /**
     * Requests seenBy and deliveredTo for this message and shows progress until a response
     * arrives. On a token refresh and on "try again" the callback calls this method again,
     * repeating the same request.
     */
    private void getSeenBy() {
        showProgress();
        RetrofitClient.message().seenBy(message._id, NetworkUtils.getHeaders(this)).enqueue(new CustomResponse<SeenByMessageDataModel>(this, true, true) {

            @Override
            public void onNewToken() {
                getSeenBy();
            }

            @Override
            public void onCustomSuccess(Call<SeenByMessageDataModel> call, Response<SeenByMessageDataModel> response) {
                super.onCustomSuccess(call, response);
                hideProgress();
                // The lists the message arrived with are replaced by the server's current ones
                // before anything is drawn.
                message.seenBy = response.body().data.seenBy;
                message.deliveredTo = response.body().data.deliveredTo;

                // Builds the delivered-only list. A delivered entry is kept only if no seenBy
                // entry has the same user id. Example: delivered to A, B and C and seen by B gives
                // A and C.
                for (DeliveredToModel deliveredTo : message.deliveredTo) {
                    boolean isRead = false;
                    for (SeenByModel seenBy : message.seenBy) {
                        if (seenBy.getUserId().equals(deliveredTo.userId)) {
                            isRead = true;
                            break;
                        }
                    }
                    if (isRead) continue;
                    deliveredListToDisplay.add(deliveredTo);
                }

                // Base data goes first because it sets the bubble background, which
                // setStickerMessageData may then remove.
                setBaseMessageData();
                setMessageTypeSpecificData();
                // The group path uses deliveredListToDisplay built above; the private path reads
                // message.deliveredTo and message.seenBy directly.
                if (isRoom(message.roomID)) {
                    setGroupDelivered();
                    setGroupRead();
                } else {
                    setPrivateDeliveredRead();
                }
            }

            @Override
            public void onTryAgain(Call<SeenByMessageDataModel> call, Response<SeenByMessageDataModel> response) {
                // The success handler hides progress, so it is shown again before the retry.
                super.onTryAgain(call, response);
                showProgress();
                getSeenBy();
            }
        });
    }

    /**
     * Fills the parts shared by every bubble: the outgoing background tinted with the own-message
     * color, a hidden sender name, the creation time, the status tick and the status or reply
     * banner.
     */
    private void setBaseMessageData() {

        // MULTIPLY keeps the bubble drawable's shape and shading while applying the own-message
        // color.
        rlContent.setBackgroundResource(R.drawable.bubble_out_test);
        rlContent.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.my_message_background_color), PorterDuff.Mode.MULTIPLY);
        name.setVisibility(View.GONE);

        // A layout with no time view stops here, so it also gets no status icon and no status or
        // reply banner.
        if (time == null) return;
        time.setText(message.getTimeCreated(time.getResources()));

        // Order matters: seen beats delivered, which beats the numeric states. In a private chat
        // (room null) a seen message shows only the delivered tick when the other user's read
        // receipts are off for the creation time; in a room, seen always shows the seen tick.
        // Status 1, -2 and -1 all show the clock; any other value shows the sent tick.
        if (message.isSeen()) {
            if (message.room == null) {
                if (privateChatUser != null && !privateChatUser.shouldShowReadReceipt(message.created)) {
                    ivMessageStatus.setImageResource(R.drawable.chat_delivered_icon);
                } else {
                    ivMessageStatus.setImageResource(R.drawable.chat_seen_icon);
                }
            } else {
                ivMessageStatus.setImageResource(R.drawable.chat_seen_icon);
            }
        } else if (message.isDelivered()) {
            ivMessageStatus.setImageResource(R.drawable.chat_delivered_icon);
        } else if (message.status == 1) {
            ivMessageStatus.setImageResource(R.drawable.chat_time_icon);
        } else if (message.status == -2) {
            ivMessageStatus.setImageResource(R.drawable.chat_time_icon);
        } else if (message.status == -1) {
            ivMessageStatus.setImageResource(R.drawable.chat_time_icon);
        } else {
            ivMessageStatus.setImageResource(R.drawable.chat_sent_icon);
        }

        ivMessageStatus.setVisibility(View.VISIBLE);

        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.deleted > 0) return;

                if (message.isDownloading) {
                    return;
                }
            }
        });

        // statusData takes precedence over replyMessageData; with neither, or with no attributes,
        // the banner is hidden.
        if (message.attributes != null) {
            if (message.attributes.statusData != null) {
                setStatus(message.attributes);
            } else if (message.attributes.replyMessageData != null) {
                setReply(message.attributes);
            } else {
                if (statusInfo != null)
                    statusInfo.setVisibility(View.GONE);
            }
        } else {
            if (statusInfo != null)
                statusInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Layouts not listed here, such as the info and link bubbles, get only what setBaseMessageData
     * set.
     */
    private void setMessageTypeSpecificData() {
        switch (messageLayout) {
            case R.layout.item_message_audio_right:
                setAudioMessageData();
                break;
            case R.layout.item_message_contact_right:
                setContactMessageData();
                break;
            case R.layout.item_message_file_right:
                setFileMessageData();
                break;
            case R.layout.item_message_image_right:
                setImageMessageData();
                break;
            case R.layout.item_message_location_right:
                setLocationMessageData();
                break;
            case R.layout.item_message_sticker_right:
                setStickerMessageData();
                break;
            case R.layout.item_message_text_right:
                setTextMessageData();
                break;
        }
    }

    /**
     * Sets the text, then places the time and status block relative to the text view, depending on
     * how wide the last wrapped line is and whether there are several lines.
     */
    private void setTextMessageData() {
        TextView tvMessage = findViewById(R.id.message);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlContent.getLayoutParams();

        // Width the text may use: screen width minus parent padding, bubble margins, inner padding
        // and another 50 px. Example: a 1080 px screen with padding 32, margins 80 and inner
        // padding 24 gives 894, so maxWidth is 447.
        int roomWidth = (int) (getResources().getDisplayMetrics().widthPixels -
                (parentView.getPaddingRight() + parentView.getPaddingLeft()) -
                (lp.leftMargin + lp.rightMargin) -
                (rlInsideContentView.getPaddingRight() + rlInsideContentView.getPaddingLeft()) - 50);
        int maxWidth = (int) (roomWidth / 2f);

        tvMessage.setText(message.getDecryptedMessage());

        // Measure the TextView to get the number of lines
        tvMessage.measure(View.MeasureSpec.makeMeasureSpec(roomWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Line count and the last-line width below come from the AT_MOST measure just done, so
        // they reflect wrapping at roomWidth even before the view is laid out on screen.
        int lineCount = tvMessage.getLineCount();
        float lastLineWidth = getLastLineWidth(tvMessage);

        // Four cases: last line wider than maxWidth puts the status below the text; several lines,
        // each hard line within maxWidth, puts it to the right; several lines with some long one
        // aligns it to the text's end and bottom; a single short line puts it to the right, bottom
        // aligned.
        if (lastLineWidth > maxWidth) {
            setTextLayoutOnlyUpper(rlStatus);
        } else {
            if (lineCount > 1) {
                if (allLinesShort(tvMessage, message.getDecryptedMessage(), maxWidth)) {
                    setTextLayoutMixedShort(rlStatus);
                } else {
                    setTextLayoutMixed(rlStatus);
                }
            } else {
                setTextLayoutOnlyBottom(rlStatus);
            }
        }
    }

    /**
     * Width in pixels of the last wrapped line, measured with the view's own paint over that
     * line's character range in the current layout.
     */
    private float getLastLineWidth(TextView textView) {
        Layout layout = textView.getLayout();
        return textView.getPaint().measureText(textView.getText().toString(),
                layout.getLineStart(textView.getLineCount() - 1),
                layout.getLineEnd(textView.getLineCount() - 1));
    }

    /**
     * Splits only on hard line breaks (\n or \r\n), so a paragraph that wraps on screen still
     * counts as one long line. Returns false if any such line is wider than maxWidth, true
     * otherwise.
     */
    private boolean allLinesShort(TextView textView, String text, int maxWidth) {
        String[] lines = text.split("\\r?\\n");
        boolean allShort = true;

        for (String line : lines) {
            float lineWidth = textView.getPaint().measureText(line);
            if (lineWidth > maxWidth) {
                allShort = false;
            }
        }

        return allShort;
    }

    /**
     * Each of the four placement helpers sets all four rules, and a subject of 0 clears a rule, so
     * whichever helper runs fully replaces any earlier placement. Here the status sits right of
     * the message and shares its bottom edge.
     */
    private void setTextLayoutOnlyBottom(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.message);
        lp.addRule(RelativeLayout.ALIGN_END, 0);
        lp.addRule(RelativeLayout.BELOW, 0);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message);
        view.setLayoutParams(lp);
    }

    /**
     * Status drops below the message with right edges aligned, used when the last line leaves no
     * room beside it.
     */
    private void setTextLayoutOnlyUpper(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.RIGHT_OF, 0);
        lp.addRule(RelativeLayout.ALIGN_END, R.id.message);
        lp.addRule(RelativeLayout.BELOW, R.id.message);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        view.setLayoutParams(lp);
    }

    /**
     * Status is aligned to the message's end and bottom without being placed beside or below it,
     * so it sits inside the message's bottom-right corner area.
     */
    private void setTextLayoutMixed(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.RIGHT_OF, 0);
        lp.addRule(RelativeLayout.ALIGN_END, R.id.message);
        lp.addRule(RelativeLayout.BELOW, 0);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message);
        view.setLayoutParams(lp);
    }

    /**
     * Same rules as setTextLayoutOnlyBottom; kept as the placement for multi-line text whose hard
     * lines are all short.
     */
    private void setTextLayoutMixedShort(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.message);
        lp.addRule(RelativeLayout.ALIGN_END, 0);
        lp.addRule(RelativeLayout.BELOW, 0);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message);
        view.setLayoutParams(lp);
    }

    /**
     * Image or video bubble. The spinner is shown and any old drawable cleared first; a caption
     * appears only when the message text is non-empty.
     */
    private void setImageMessageData() {
        ImageView ivImage = findViewById(R.id.image);
        ProgressBar progressBar = findViewById(R.id.imagePB);
        ImageView ivVideoIcon = findViewById(R.id.video_icon_in_image);
        TextView tvDescription = findViewById(R.id.tvDescription);
        TextView tvDuration = findViewById(R.id.tvDuration);

        progressBar.setVisibility(View.VISIBLE);
        ivImage.setImageDrawable(null);
        ivVideoIcon.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(message.message)) {
            tvDescription.setText(message.getDecryptedMessage());
            tvDescription.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setVisibility(View.GONE);
        }

        // Videos: hide the spinner, show the duration when a server file exists, and pick the
        // thumbnail from the local thumb path, then a cached thumb file, then the server thumbnail
        // URL.
        if (checkIsVideo(message)) {
            progressBar.setVisibility(View.GONE);
            if (message.file != null) {
                tvDuration.setVisibility(View.VISIBLE);
                // Treats duration as seconds: 125 gives "02:05".
                tvDuration.setText(String.valueOf(String.format(Locale.getDefault(), "%02d:%02d",
                        (int) (message.file.file.duration / 60), (int) (message.file.file.duration % 60))));
            } else {
                tvDuration.setVisibility(View.GONE);
            }
            ivVideoIcon.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(message.localThumbPath)) {
                UtilsImage.setFileImage(new File(message.localThumbPath), ivImage, null);
            } else if (message.file != null && message.file.thumb != null) {
                // fileInFolder returns null when the name resolves outside the cache folder, and
                // this branch then loads the thumbnail from the server instead.
                File file = fileInFolder(Utils.getImageCacheFolderPath(), message.file.thumb.name);
                if (file != null && file.exists()) {
                    UtilsImage.setFileImage(file, ivImage, null);
                } else {
                    UtilsImage.setImage(Utils.getFileUrlFromId(message.file.thumb.id), ivImage, true, null);
                }
            } else {
                ivImage.setImageDrawable(null);
            }
        } else {
            tvDuration.setVisibility(View.GONE);

            // Images: with no server file, use the local path or else the message text itself as a
            // URL; with a server file, prefer the stored full image, then the server thumbnail,
            // then the server original.
            File imageFile = null;
            if (message.file != null && message.file.file != null) {
                imageFile = fileInFolder(Utils.getImageFolderPath(), message.file.file.name);
            }
            if (message.file == null) {
                //Is local image
                if (!TextUtils.isEmpty(message.localPath)) {
                    UtilsImage.setFileImage(new File(message.localPath), ivImage, null);
                } else {
                    //The message text is the image url
                    UtilsImage.setImage(message.getDecryptedMessage(), ivImage, true, progressBar);
                }
            } else if (imageFile != null && imageFile.exists()) {
                //Image is already stored locally
                UtilsImage.setFileImage(imageFile, ivImage, null);
            } else if (message.file.thumb != null) {
                // load thumbnail first
                UtilsImage.setImage(Utils.getFileUrlFromId(message.file.thumb.id), ivImage, true, progressBar);
            } else if (message.file.file != null) {
                //there in no thumbnail, so original image
                UtilsImage.setImage(Utils.getFileUrlFromId(message.file.file.id), ivImage, true, progressBar);
            } else {
                ivImage.setImageDrawable(null);
            }
        }
    }

    /**
     * Resolves name inside folderPath and returns the file only when its canonical path starts
     * with the folder's canonical path plus a separator; the trailing separator stops "/a/imagesX"
     * matching "/a/images". Example: "pic.jpg" gives folder/pic.jpg, while "../pic.jpg" resolves
     * to the parent folder and gives null. An IOException while resolving also gives null, and
     * callers treat null as not available locally.
     */
    private static File fileInFolder(String folderPath, String name) {
        File file = new File(folderPath + "/" + name);
        try {
            String base = new File(folderPath + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    //Works with local files and with files from the server
    private boolean checkIsVideo(Message message) {
        // A local path takes precedence and is judged by its path; otherwise the server file's
        // mime type decides; with neither the message is not a video.
        if (!TextUtils.isEmpty(message.localPath)) {
            return Utils.isPathVideo(message.localPath);
        } else if (message.file != null && message.file.file != null) {
            return Utils.isMimeTypeVideo(message.file.file.mimeType);
        }
        return false;
    }

    /**
     * Sticker bubble. The bubble background is removed unless a reply or status banner sits inside
     * it; the text is either a full http URL or a sticker name mapped to a URL by
     * getUrlForStickers.
     */
    private void setStickerMessageData() {
        RoundedImageView image = findViewById(R.id.image);
        image.setCornerRadius(getResources().getDimension(R.dimen.corners_for_bubble));

        if (!message.hasReplyMessage() && !message.hasStatus())
            rlContent.setBackgroundResource(0);

        if (message.message.startsWith("http")) {
            UtilsImage.setImage(message.message, image, true);
        } else {
            UtilsImage.setImage(Utils.getUrlForStickers(message.message), image, true);
        }
    }

    /**
     * Shows the server file's name and the extension from getFileExtension; with no file both
     * labels are emptied. The icon is always the generic file icon.
     */
    private void setFileMessageData() {
        ImageView ivFileIcon = findViewById(R.id.fileIcon);
        TextView tvTitle = findViewById(R.id.title);
        TextView tvFileExtension = findViewById(R.id.tvFileExtension);

        if (message.file != null) {
            tvTitle.setText(message.file.file.name);
            String fileExtension = getFileExtension(message.file.file.name);
            tvFileExtension.setText(fileExtension);
        } else {
            tvTitle.setText("");
            tvFileExtension.setText("");
        }

        ivFileIcon.setImageResource(R.drawable.ic_file_gray_24);

    }

    /**
     * Status banner. The title is "You • Status" for one's own status, otherwise the contact's
     * display name once the async lookup returns, or the sender's phone number when there is no
     * contact. Type 1 is a photo (image from fileId, camera icon), type 2 a video (image from
     * thumbnailId, video icon); any other type is text with no icon and no image.
     */
    public void setStatus(@Nullable Attributes attributes) {
        if (statusInfo == null) return;
        if (attributes == null || attributes.statusData == null) {
            statusInfo.setVisibility(View.GONE);
        } else {
            Status status = attributes.statusData;
            if (UserSingleton.userIsMe(status.userId)) {
                statusTitle.setText(String.format("%s • %s", getString(R.string.you), getString(R.string.status)));
            } else {
                ContactsSingleton.getInstance().getContactFromServerId(status.userId, contactModel -> {
                    if (contactModel != null) {
                        statusTitle.setText(String.format("%s • %s", contactModel.displayName, getString(R.string.status)));
                    } else {
                        statusTitle.setText(String.format("%s • %s", message.getUser().phoneNumber, getString(R.string.status)));
                    }
                });
            }

            String image = null;
            if (status.type == 1) {
                image = Utils.getFileUrlFromId(status.fileId);
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_gray_18, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(4);
            } else if (status.type == 2) {
                image = Utils.getFileUrlFromId(status.thumbnailId);
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_gray_18, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(4);
            } else {
                statusDescription.setText(status.text);
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(0);
            }

            // A non-empty caption wins for every type; with an empty caption photos and videos
            // fall back to a "Photo" or "Video" label, while a text status keeps the text set
            // above.
            if (!TextUtils.isEmpty(status.text)) {
                statusDescription.setText(status.text);
            } else {
                if(status.type == 1){
                    statusDescription.setText(getString(R.string.photo));
                } else if (status.type == 2){
                    statusDescription.setText(getString(R.string.video));
                }
            }

            if (!TextUtils.isEmpty(image)) {
                Glide.with(this)
                        .load(image)
                        .into(statusImage);
                statusImage.setVisibility(View.VISIBLE);
            } else {
                statusImage.setVisibility(View.GONE);
            }

            // Opens the status preview only while the status was created within a day of now;
            // older statuses ignore the click.
            statusInfo.setOnClickListener(v -> {
                if (message.attributes != null && message.attributes.statusData != null && Utils.areTimestampsWithinDay(System.currentTimeMillis(), message.attributes.statusData.created)) {
                    StatusPreviewActivity.start(MessageDetailsActivity.this, status);
                }
            });

            statusInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reply banner. The title is "You", an already cached contact name, or the result of an async
     * lookup that is stored back on reply.contactModel so later calls skip the lookup, falling
     * back to the reply's phone number.
     */
    public void setReply(@Nullable Attributes attributes) {
        if (statusInfo == null) return;
        if (attributes == null || attributes.replyMessageData == null) {
            statusInfo.setVisibility(View.GONE);
        } else {
            ReplyMessage reply = attributes.replyMessageData;
            statusInfo.setVisibility(View.VISIBLE);

            if (UserSingleton.userIsMe(reply.userId)) {
                statusTitle.setText(getString(R.string.you));
            } else if (reply.contactModel != null) {
                statusTitle.setText(reply.contactModel.displayName);
            } else {
                ContactsSingleton.getInstance().getContactFromServerId(reply.userId, contactModel -> {
                    if (contactModel != null) {
                        reply.contactModel = contactModel;
                        statusTitle.setText(contactModel.displayName);
                    } else {
                        statusTitle.setText(reply.phoneNumber);
                    }
                });
            }

            String image = null;
            boolean hideStatusImage = true;

            // Reply types follow the message types used in getMessageLayout: 2 file (split by mime
            // type), 4 contact, 3 location, 5 sticker, anything else text. The image stays hidden
            // unless a branch clears hideStatusImage.
            if (reply.type == 2) {
                if (Utils.isMimeTypeImage(reply.mimeType)) {
                    image = Utils.getFileUrlFromId(reply.thumbId);
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                    statusDescription.setText(reply.getText());
                } else if (Utils.isMimeTypeVideo(reply.mimeType)) {
                    image = Utils.getFileUrlFromId(reply.thumbId);
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                    statusDescription.setText(reply.getText());
                } else if (Utils.isMimeTypeAudio(reply.mimeType)) {
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                    statusDescription.setText(reply.getText());
                } else {
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                    statusDescription.setText(reply.getText());
                }

                // Within type 2, only image and video replies produce a thumbnail URL; audio and
                // other files show just an icon and text.
                if (!TextUtils.isEmpty(image)) {
                    Glide.with(statusImage.getContext())
                            .load(image)
                            .placeholder(R.drawable.transparent_solid)
                            .into(statusImage);
                    hideStatusImage = false;
                }
            } else if (reply.type == 4) {
                // The vCard yields the name at index 0 and the first phone at index 1; the phone
                // finds a matching contact for the avatar and the name goes into the description.
                String[] contact = VCardParser.getNameAndFirstPhoneAndFirstEmail(reply.message, getString(R.string.no_name));
                //Get avatar
                ContactsSingleton.getInstance().getContactWithFormattedNumber(contact[1], contactModel -> {
                    if (contactModel != null) {
                        String url = Utils.getAvatarUrl(contactModel.userFromServer);
                        Glide.with(MessageDetailsActivity.this)
                                .load(url)
                                .into(statusImage);
                    } else {
                        Glide.with(MessageDetailsActivity.this)
                                .load(R.drawable.ic_avatar_contact)
                                .into(statusImage);
                    }
                });

                statusDescription.setText(String.format(getString(R.string.contact_with_name), contact[0]));
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact_gray_18, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(4);
                hideStatusImage = false;
            } else if (reply.type == 3) {
                statusDescription.setText(reply.getText());
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_gray_18, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(4);
                Glide.with(MessageDetailsActivity.this)
                        .load(UtilsImage.getMapUrl(reply.lat, reply.lng))
                        .into(statusImage);
                hideStatusImage = false;
            } else if (reply.type == 5) {
                statusDescription.setText("");
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(0);

                // As in setStickerMessageData, an http prefix means a full URL; otherwise the text
                // is a sticker name turned into a URL.
                if (reply.message.startsWith("http")) {
                    Glide.with(MessageDetailsActivity.this)
                            .load(reply.getDecryptedMessage())
                            .into(statusImage);
                } else {
                    Glide.with(MessageDetailsActivity.this)
                            .load(Utils.getUrlForStickers(reply.getDecryptedMessage()))
                            .into(statusImage);
                }

                hideStatusImage = false;
            } else {
                statusDescription.setText(reply.getDecryptedMessage());
                statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                statusDescription.setCompoundDrawablePadding(0);
            }

            if (hideStatusImage)
                statusImage.setVisibility(View.GONE);
            else
                statusImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The greedy ".*" puts the capture after the last dot: "report.final.pdf" gives "pdf",
     * ".bashrc" gives "bashrc", and a name with no dot or ending in a dot ("file.") gives "".
     */
    private String getFileExtension(String filename) {
        if (filename == null) return "";
        String regex = "^.*\\.(.+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(filename);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Loads a map image for the message's latitude and longitude into the bubble.
     */
    private void setLocationMessageData() {
        RoundedImageView imageView = findViewById(R.id.image);
        imageView.setImageDrawable(null);
        Glide.with(this)
                .load(UtilsImage.getMapUrl(message.location.lat, message.location.lng))
                .into(imageView);
    }

    /**
     * Audio bubble: sender avatar when the profile picture may be shown, total duration, a
     * play/pause button and a seek bar that counts milliseconds once playback has prepared.
     */
    private void setAudioMessageData() {
        ImageView ivAvatar = findViewById(R.id.ivAvatar);
        SeekBar sbAudio = findViewById(R.id.sbAudio);
        TextView tvAudio = findViewById(R.id.tvAudio);
        ImageButton ibPlayPause = findViewById(R.id.ibPlayPause);
        ProgressBar pbAudioDownload = findViewById(R.id.pbAudioDownload);


        if (message.getUser().shouldShowProfilePicture()) {
            String userAvatarUrl = Utils.getAvatarUrl(message.getUser());
            UtilsImage.setImage(userAvatarUrl, ivAvatar, true, null, null, R.drawable.ic_avatar_contact);
        } else {
            ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
        }

        if (message.file != null && message.file.file != null) {
            totalDuration = String.format(Locale.getDefault(), "%02d:%02d",
                    (int) (message.file.file.duration / 60), ((int) (message.file.file.duration % 60)));
            tvAudio.setText(totalDuration);
        }

        // Starting sets isPlaying before the download or preparation begins, so a second tap stops
        // instead of starting twice. The start position is the seek bar's fraction of its max,
        // which holds both before the first playback and after max becomes the duration.
        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying) {
                    stopCellAudio();
                    ibPlayPause.setImageResource(R.drawable.ic_play_gray_36);
                } else {
                    isPlaying = true;

                    float playProgress = (float) sbAudio.getProgress() / sbAudio.getMax();
                    downloadAndPlayCellAudio(message, playProgress, ibPlayPause, sbAudio, tvAudio, totalDuration, pbAudioDownload);
                }
            }
        });

        sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Once max is the duration, progress is in milliseconds: 75000 gives "01:15"; the
                // modulo keeps minutes under 60 and seconds under 60.
                String text = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(progress) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(progress) % TimeUnit.MINUTES.toSeconds(1));
                tvAudio.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Releasing the thumb starts playback from the new position even when the audio was
            // paused.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isPlaying = true;

                float playProgress = (float) sbAudio.getProgress() / sbAudio.getMax();
                downloadAndPlayCellAudio(message, playProgress, ibPlayPause, sbAudio, tvAudio, totalDuration, pbAudioDownload);
            }
        });
    }

    /**
     * Makes sure the audio sits in the audio folder, then plays it: an existing file plays at
     * once; a copy in the temp folder is copied over first; otherwise it is downloaded by id, with
     * the spinner replacing the button meanwhile. Does nothing when the message has no file or the
     * name resolves outside the audio folder.
     */
    private void downloadAndPlayCellAudio(Message message, float playProgress, ImageButton ibPlayPause, SeekBar sbAudio, TextView tvAudio, String totalDuration, ProgressBar pbAudioDownload) {
        if (message.file == null) return;

        File file = fileInFolder(Utils.getAudioFolderPath(), message.file.file.name);
        File tempFile = fileInFolder(Utils.getTempFolderPath(), message.file.file.name);
        if (file == null) return;
        if (file.exists()) {
            playCellAudio(message, playProgress, ibPlayPause, sbAudio, tvAudio, totalDuration);
        } else if (tempFile != null && tempFile.exists()) {
            Utils.copyFile(tempFile, new File(Utils.getAudioFolderPath() + "/" + tempFile.getName()), new DownloadFileManager.OnDownloadListener() {
                @Override
                public void onSetMax(int fileSizeInKB) {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onResponse(boolean successful, String resultMessage) {
                    // Playback is attempted whatever the copy result; playCellAudio's catch resets
                    // the button if the file cannot be prepared.
                    pbAudioDownload.setVisibility(View.GONE);
                    ibPlayPause.setVisibility(View.VISIBLE);
                    ibPlayPause.setClickable(true);
                    playCellAudio(message, playProgress, ibPlayPause, sbAudio, tvAudio, totalDuration);

                }

                @Override
                public void onCancelDownload() {

                }

                @Override
                public void onFinishDownload() {

                }
            });


        } else {
            pbAudioDownload.setVisibility(View.VISIBLE);
            ibPlayPause.setVisibility(View.INVISIBLE);
            ibPlayPause.setClickable(false);
            DownloadFileManager.downloadFileById(MessageDetailsActivity.this, message.file.file.id, file, new DownloadFileManager.OnDownloadListener() {
                @Override
                public void onSetMax(int fileSizeInKB) {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onResponse(boolean successful, String resultMessage) {
                    // Restores the button and plays whether or not the download succeeded, relying
                    // on playCellAudio's catch when the file is missing.
                    pbAudioDownload.setVisibility(View.GONE);
                    ibPlayPause.setVisibility(View.VISIBLE);
                    ibPlayPause.setClickable(true);
                    playCellAudio(message, playProgress, ibPlayPause, sbAudio, tvAudio, totalDuration);
                }

                @Override
                public void onCancelDownload() {

                }

                @Override
                public void onFinishDownload() {

                }
            });
        }
    }

    /**
     * Builds a fresh MediaPlayer for the stored file, releasing any previous one first so only one
     * player exists. Once prepared, the seek bar max becomes the duration in milliseconds,
     * playback seeks to the playProgress fraction, and a countdown timer ticking every 33 ms moves
     * the seek bar.
     */
    private void playCellAudio(Message message, float playProgress, ImageButton ibPlayPause, SeekBar sbAudio, TextView tvAudio, String totalDuration) {


        try {
            File audioFile = fileInFolder(Utils.getAudioFolderPath(), message.file.file.name);
            if (audioFile == null) return;
            String path = audioFile.getPath();

            if (player != null) {
                player.release();
                player = null;
            }

            player = new MediaPlayer();
            player.setDataSource(path);

            // On completion the label returns to the total duration, the bar to 0 and the icon to
            // play, then the player and timer are released.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    tvAudio.setText(totalDuration);
                    sbAudio.setProgress(0);
                    ibPlayPause.setImageResource(R.drawable.ic_play_gray_36);
                    stopCellAudio();
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int duration = mediaPlayer.getDuration();
                    sbAudio.setMax(duration);
                    int startFrom = 0;
                    if (playProgress > 0) {
                        // Example: duration 60000 ms and playProgress 0.5 give startFrom 30000;
                        // the timer then runs 30000 ms, so the first tick reports about 30000 and
                        // the last about 60000.
                        startFrom = (int) (duration * playProgress);
                        player.seekTo(startFrom);
                    }

                    timerPlayer = new CountDownTimer(duration - startFrom, 33) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            long progress = duration - millisUntilFinished;
                            sbAudio.setProgress((int) progress);
                        }

                        @Override
                        public void onFinish() {

                        }
                    };
                    timerPlayer.start();
                }
            });
            // prepare() is synchronous and can throw on a missing or unreadable file. The catch
            // below resets the playback state, and nothing is played.
            player.prepare();
            player.start();
            ibPlayPause.setImageResource(R.drawable.ic_pause_gray_36);
        } catch (Exception e) {
            e.printStackTrace();
            isPlaying = false;
            if (player != null) {
                player.release();
                player = null;
            }
            ibPlayPause.setImageResource(R.drawable.ic_play_gray_36);
        }

    }

    /**
     * Works when nothing is playing: both null checks skip the release, and only isPlaying is
     * cleared.
     */
    private void stopCellAudio() {
        isPlaying = false;

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (timerPlayer != null) {
            timerPlayer.cancel();
            timerPlayer = null;
        }
    }

    /**
     * Contact bubble: the vCard name is shown, and a contact lookup by phone decides the avatar
     * and whether the action reads "Message" or "Add to contacts".
     */
    private void setContactMessageData() {
        RoundedImageView ivAvatar = findViewById(R.id.ivAvatar);
        TextView tvContactName = findViewById(R.id.tvContactName);
        TextView tvContactAction = findViewById(R.id.tvContactAction);

        String[] contactInfo = VCardParser.getNameAndFirstPhoneAndFirstEmail(message.message, getString(R.string.no_name));
        tvContactName.setText(contactInfo[0]);

        ContactsSingleton.getInstance().getContactWithFormattedNumber(contactInfo[1], new ContactsSingleton.GetContact() {
            @Override
            public void getContact(ContactModel contactModel) {
                if (contactModel != null && contactModel.userFromServer.shouldShowProfilePicture()) {
                    String userAvatarUrl = Utils.getAvatarUrl(contactModel.userFromServer);
                    UtilsImage.setImage(userAvatarUrl, ivAvatar, true, null, null, R.drawable.ic_avatar_contact);
                    tvContactAction.setText(R.string.message);
                } else {
                    ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
                    tvContactAction.setText(R.string.add_to_contacts);
                }
            }
        });
    }

    /**
     * Private receipts: the delivered time comes from the first deliveredTo entry; the seen time
     * shows only when a seen entry exists and the other user's read receipts are on for the
     * creation time; otherwise each shows "-".
     */
    private void setPrivateDeliveredRead() {
        TextView tvDeliveredTime = findViewById(R.id.tvDeliveredTime);
        TextView tvSeenTime = findViewById(R.id.tvSeenTime);
        if (message.deliveredTo != null && message.deliveredTo.size() > 0) {
            tvDeliveredTime.setText(getTimeString(message.deliveredTo.get(0).at));
        } else {
            tvDeliveredTime.setText("-");
        }

        if (message.seenBy != null && message.seenBy.size() > 0 && privateChatUser != null && privateChatUser.shouldShowReadReceipt(message.created)) {
            tvSeenTime.setText(getTimeString(message.seenBy.get(0).at));
        } else {
            tvSeenTime.setText("-");
        }

        // This fallback reads the first seen entry without consulting shouldShowReadReceipt,
        // unlike the seen field above.
        if (message.deliveredTo == null || message.deliveredTo.size() == 0) {
            // Without a delivery entry, fall back to the seen time
            if (message.seenBy != null && message.seenBy.size() > 0) {
                tvDeliveredTime.setText(getTimeString(message.seenBy.get(0).at));
            } else {
                tvDeliveredTime.setText("-");
            }
        }

    }

    /**
     * One row per delivered-but-not-seen member: avatar when the profile picture may be shown, the
     * contact name from an async lookup by phone or else the phone number, and the relative
     * delivery time.
     */
    private void setGroupDelivered() {
        for (DeliveredToModel deliveredTo : deliveredListToDisplay) {
            View view = LayoutInflater.from(MessageDetailsActivity.this).inflate(R.layout.item_status_message_details, llDeliveredToListForGroupChat, false);
            ImageView ivAvatar = view.findViewById(R.id.ivAvatar);
            TextView tvName = view.findViewById(R.id.tvName);
            TextView tvTime = view.findViewById(R.id.tvTime);

            if (deliveredTo.user.shouldShowProfilePicture()) {
                String userAvatarUrl = Utils.getAvatarUrl(deliveredTo.user);
                UtilsImage.setImage(userAvatarUrl, ivAvatar, false, null, null, R.drawable.ic_avatar_contact);
            } else {
                ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
            }

            ContactsSingleton.getInstance().getContactWithFormattedNumber(deliveredTo.user.phoneNumber, new ContactsSingleton.GetContact() {
                @Override
                public void getContact(ContactModel contactModel) {
                    String name;
                    if (contactModel != null) {
                        name = contactModel.displayName;
                    } else {
                        name = deliveredTo.user.phoneNumber;
                    }

                    tvName.setText(name);
                }
            });

            tvTime.setText(getTimeString(deliveredTo.at));
            llDeliveredToListForGroupChat.addView(view);
        }


        // Remaining equals recipients minus delivered-only minus seen. Example: sent to 10, 4
        // delivered-only and 3 seen gives "3 remaining"; zero or less hides the label.
        int seenTo = message.seenBy != null ? message.seenBy.size() : 0;
        int sentTo = message.sentTo != null ? message.sentTo.size() : 0;
        int remaining = sentTo - deliveredListToDisplay.size() - seenTo;
        if (remaining <= 0) {
            tvGroupDeliveredToRemaining.setVisibility(View.GONE);
        } else {
            tvGroupDeliveredToRemaining.setText(String.format(getString(R.string._remaining), remaining));
        }
    }

    /**
     * Same row layout for every seenBy entry, filled with the user's avatar, name and seen time.
     */
    private void setGroupRead() {

        for (SeenByModel seenBy : message.seenBy) {
            View view = LayoutInflater.from(MessageDetailsActivity.this).inflate(R.layout.item_status_message_details, llSeenByListForGroupChat, false);
            ImageView ivAvatar = view.findViewById(R.id.ivAvatar);
            TextView tvName = view.findViewById(R.id.tvName);
            TextView tvTime = view.findViewById(R.id.tvTime);

            if (seenBy.getUser().shouldShowProfilePicture()) {
                String userAvatarUrl = Utils.getAvatarUrl(seenBy.getUser());
                UtilsImage.setImage(userAvatarUrl, ivAvatar, false, null, null, R.drawable.ic_avatar_contact);
            } else {
                ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
            }

            ContactsSingleton.getInstance().getContactWithFormattedNumber(seenBy.getUser().phoneNumber, new ContactsSingleton.GetContact() {
                @Override
                public void getContact(ContactModel contactModel) {
                    String name;
                    if (contactModel != null) {
                        name = contactModel.displayName;
                    } else {
                        name = seenBy.getUser().phoneNumber;
                    }

                    tvName.setText(name);
                }
            });

            tvTime.setText(getTimeString(seenBy.at));
            llSeenByListForGroupChat.addView(view);
        }

        // Remaining readers equal recipients minus seen: 10 sent and 3 seen gives 7; zero or less
        // hides the label.
        int seenTo = message.seenBy != null ? message.seenBy.size() : 0;
        int sentTo = message.sentTo != null ? message.sentTo.size() : 0;
        int remaining = sentTo - seenTo;

        if (remaining <= 0) {
            tvGroupSeenByRemaining.setVisibility(View.GONE);
        } else {
            tvGroupSeenByRemaining.setText(String.format(getString(R.string._remaining), remaining));
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and cancels the progress timer so neither outlives the screen.
        stopCellAudio();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks the bubble layout: types 1000 and 1001 use the info layout; deleted messages always
     * use the text bubble; otherwise 1 is link, image link or text, 2 is decided by local path or
     * server mime type, 3 location, 4 contact, 5 sticker, and any other type text.
     */
    public int getMessageLayout() {
        if (message.type == 1000 || message.type == 1001) {
            return R.layout.item_message_info;
        }

        if (message.deleted > 0) {
            return R.layout.item_message_text_right;
        }

        int outCommingMessageType;
        switch (message.type) {
            case 1:
                if (message.attributes != null && message.attributes.linkData != null) {
                    outCommingMessageType = R.layout.item_message_link_right;
                } else if (Utils.checkIfMessageIsImageLink(message.getDecryptedMessage())) {
                    //If image is sent as link from server
                    outCommingMessageType = R.layout.item_message_image_right;
                } else {
                    outCommingMessageType = R.layout.item_message_text_right;
                }
                break;
            case 2:
                // && binds tighter than ||, so each test reads "a local path of this kind, or a
                // server file of this kind". A server video needs a thumbnail to use the image
                // bubble; without one it falls through to the file bubble.
                if (!TextUtils.isEmpty(message.localPath) && Utils.isPathImage(message.localPath) ||
                        message.file != null && Utils.isMimeTypeImage(message.file.file.mimeType)) {
                    outCommingMessageType = R.layout.item_message_image_right;
                } else if (!TextUtils.isEmpty(message.localPath) && Utils.isPathAudio(message.localPath) ||
                        message.file != null && Utils.isMimeTypeAudio(message.file.file.mimeType)) {
                    outCommingMessageType = R.layout.item_message_audio_right;
                } else if (!TextUtils.isEmpty(message.localPath) && Utils.isPathVideo(message.localPath) ||
                        message.file != null && Utils.isMimeTypeVideo(message.file.file.mimeType) && message.file.thumb != null) {
                    outCommingMessageType = R.layout.item_message_image_right;
                } else {
                    outCommingMessageType = R.layout.item_message_file_right;
                }
                break;
            case 4:
                outCommingMessageType = R.layout.item_message_contact_right;
                break;
            case 5:
                outCommingMessageType = R.layout.item_message_sticker_right;
                break;
            case 3:
                outCommingMessageType = R.layout.item_message_location_right;
                break;
            default:
                outCommingMessageType = R.layout.item_message_text_right;
        }
        return outCommingMessageType;
    }


    //-----------------------------Time


    private String getTimeString(long messageTime) {
        // Formats a time relative to now with abbreviated units, and replaces it with "just now"
        // when it lies within 5 seconds of now or in the future.
        long now = System.currentTimeMillis();

        String messageTimeFormatted;
        // A time of 0 is formatted as the current moment rather than the epoch; since its
        // difference from now is large, the just-now override does not apply to it.
        if (messageTime == 0) {
            messageTimeFormatted = DateUtils.getRelativeTimeSpanString(now, now,
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        } else {
            messageTimeFormatted = DateUtils.getRelativeTimeSpanString(messageTime, now,
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        long difference = now - messageTime;
        String justNow = getString(R.string.just_now);
        if (difference <= 5 * DateUtils.SECOND_IN_MILLIS) {
            messageTimeFormatted = justNow;
        }


        return messageTimeFormatted;

    }

    /**
     * Example: "3-abc" is a room, while "1-abc" or null is not.
     */
    private boolean isRoom(String roomId) {
        return roomId != null && roomId.startsWith("3-");
    }
}
