/*
 * Backs a chat RecyclerView with a list of Message objects that it keeps sorted by creation time,
 * and picks a row layout for each message from its type, its sender, its deletion flag and any
 * attached file. Each layout id doubles as the view type, so onCreateViewHolder maps it straight
 * to one of several BaseViewHolder subclasses. Each subclass first lets BaseViewHolder.bindItem
 * draw the shared parts (date separator, selection overlay, bubble background, time and delivery
 * icon, status or reply preview, favourite marker) and then fills in its own content. File
 * downloads report back through the adapter's onDownload* methods, which find the visible holder
 * for the message and update its progress ring. One MediaPlayer and its timer are held at adapter
 * level and shared by every audio row, so starting one clip stops any other.
 */
package com.ralvaza.kamapp.chat.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.DownloadFileManager;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.chat.utils.VCardParser;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.Attributes;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.ReplyMessage;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.AutoDownloadManager;
import com.ralvaza.kamapp.utils.MessageSortByCreated;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsFile;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.roundimage.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Holds the message list and the shared audio-playback state. The holders are inner classes so
 * they can read data, myUser, context and the listener directly. Every mutator below changes data
 * first and then sends the matching notify call, so RecyclerView positions keep matching list
 * indices.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.BaseViewHolder> {

    /**
     * Extra pixels taken off the usable text width in TextViewHolder to allow for the padding
     * inside the bubble background image.
     */
    private static final int NINE_PATCH_PADDING = 30;
    /**
     * Stays null until onAttachedToRecyclerView runs. The download callbacks use it to find the
     * holder showing a message.
     */
    private RecyclerView recyclerView;
    private OnLastItemAndOnClickListener lastItemListener;
    private UserModel privateChatUser;
    /**
     * Holds the list passed to the constructor, not a copy, so the caller sees every add, remove
     * and sort done here.
     */
    private List<Message> data;
    private User myUser;
    private Context context;
    /**
     * When true, a tap toggles a row's selection instead of only reporting the click.
     */
    private boolean isMultiSelectOn = false;
    /**
     * Id of a message whose row flashes its overlay once it is bound. It is never cleared here, so
     * every rebind of that row plays the fade again.
     */
    private String messageIdForSelect;
    /**
     * When this equals 1, sender names are never shown above incoming bubbles.
     */
    private int chatType;
    /**
     * True while any audio row in this adapter is playing. It is shared by all AudioViewHolders,
     * so a tap on any of them first checks it.
     */
    private boolean isPlaying;
    /**
     * Play button and seek bar of the row that last started playback. stopCellAudio resets these,
     * whichever holder calls it.
     */
    private ImageButton activeAudioButton;
    private SeekBar activeSeekBar;
    /**
     * The single player shared by all audio rows. It is released before a new clip starts and
     * whenever playback stops.
     */
    private MediaPlayer player;
    private CountDownTimer timerPlayer;
    /**
     * Whether the active audio row belongs to this user. It is set on each play.
     */
    private boolean isMyButtonActive;

    /**
     * The list given here becomes the adapter's live data and is not sorted at this point. Call
     * setMessages or one of the sorting add methods to get time order.
     */
    public ChatAdapter(List<Message> messages, User myUser, Context context, int chatType) {
        this.data = messages;
        this.myUser = myUser;
        this.context = context;
        this.chatType = chatType;
    }

    public List<Message> getData() {
        return data;
    }

    /**
     * Stamps the message with the current user, then either appends it or, when an equal message
     * is already present, copies the new fields into the existing one. The list is not re-sorted,
     * so a sent message always lands at the bottom.
     */
    public void addSentMessage(Message message) {
        message.user = UserSingleton.getInstance().getUser();
        if (!data.contains(message)) {
            data.add(message);
            notifyItemInserted(data.size() - 1);
        } else {
            updateMessage(message);
        }
        // Rebinds the row just above the end, because a row's bubble background and name
        // visibility depend on its neighbours. For example, with 5 items this rebinds row 3 once
        // the new row 4 exists.
        notifyItemChanged(Math.max(0, data.size() - 2));
    }
    /**
     * Appends each message not already present, without sorting, then announces the inserted block
     * at the end. For example, 10 existing rows plus 3 new messages gives an insert of positions
     * 10 to 12.
     */
    public void addSentMessages(List<Message> messages) {
        for (Message message : messages) {
            message.user = UserSingleton.getInstance().getUser();
            if (!data.contains(message)) {
                data.add(message);
            }
        }
        notifyItemRangeInserted(Math.max(0, data.size() - messages.size()), messages.size());
    }

    /**
     * The index must be taken before removal so notifyItemRemoved gets the old position. A message
     * not in the list (index -1) is ignored.
     */
    public void removeDeletedMessage(Message message) {
        int position = data.indexOf(message);
        if (position != -1) {
            data.remove(message);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes one at a time so each removal sends its own notification with the position that is
     * current after the earlier removals.
     */
    public void removeDeletedMessages(List<Message> messages) {
        for (Message message : messages) {
            removeDeletedMessage(message);
        }
    }

    /**
     * Adds the messages not yet present, re-sorts, and reports the new rows either at the top
     * (older history loaded) or at the bottom. For example, with 20 rows and isLoadMore, 5 new
     * older messages are reported as inserted at 0 to 4.
     */
    public void addMessages(List<Message> messageList, boolean isLoadMore) {
        if(isLoadMore){
            // Row 0 always shows a date separator and fires onLoadMoreItems when bound. Marking it
            // changed lets the old top row be redrawn once older rows sit above it.
            notifyItemRangeChanged(0, 1);
        }
        int num = 0;
        for (Message message : messageList) {
            if (!data.contains(message)) {
                data.add(message);
                num++;
            }
        }
        Collections.sort(data, new MessageSortByCreated());
        if(isLoadMore){
            // This assumes every new message sorted above the existing ones. The count covers only
            // messages that were actually added.
            notifyItemRangeInserted(0, num);
        } else {
            notifyItemRangeInserted(data.size() - num, num);
        }
    }

    /**
     * Adds without a duplicate check, sorts, then reports the insert at the message's sorted index
     * and rebinds the row above it so its bubble shape follows the new neighbour.
     */
    public void addMessageWithSort(Message message) {
        data.add(message);
        Collections.sort(data, new MessageSortByCreated());
        if (data.size() > 1) {
            int index = data.indexOf(message);
            notifyItemInserted(index);
            // Math.max keeps the index at 0 when the new message sorted to the top.
            notifyItemChanged(Math.max(0, index - 1));
        } else {
            // With a single item the list index is 0.
            notifyItemInserted(data.size() - 1);
        }
    }

    /**
     * Replaces the whole list in place, which keeps the caller's list reference valid, and redraws
     * everything.
     */
    public void setMessages(List<Message> messageList) {
        data.clear();
        data.addAll(messageList);
        Collections.sort(data, new MessageSortByCreated());
        notifyDataSetChanged();
    }

    /**
     * Adds the unseen messages, sorts, and redraws the whole list, since sorting can move rows
     * anywhere.
     */
    public void addLatestMessagesWithCheck(List<Message> messages) {
        for (Message message : messages) {
            if (!data.contains(message)) {
                data.add(message);
            }
        }
        Collections.sort(data, new MessageSortByCreated());
        notifyDataSetChanged();
    }

    /**
     * Matches by _id, searching the list from its end, and copies the server version into the
     * existing object with copyMessage. The flag passed on is true only when both the old and new
     * message text are non-null and differ. A visible row is patched in place through updateData,
     * which refreshes time and status, and also the text when it changed. An off-screen row is
     * marked changed instead. When the context is not a ChatActivity, the fields are copied but no
     * row is refreshed.
     */
    public void updateMessages(List<Message> updated) {
        for (int i = data.size() - 1; i >= 0; i--) {
            Message message = data.get(i);

            for (Message u : updated) {
                if (message._id!= null && message._id.equals(u._id)) {
                    boolean isStatusChanged = false;
                    if (message.message != null && u.message != null) {
                        isStatusChanged = !message.message.equals(u.message);
                    }
                    message.copyMessage(u);
                    if (context instanceof ChatActivity) {
                        BaseViewHolder vh = (BaseViewHolder) ((ChatActivity) context).rvMessages.findViewHolderForAdapterPosition(i);
                        if (vh != null) {
                            vh.updateData(true, isStatusChanged);
                        } else {
                            notifyItemChanged(i);
                        }
                    }
                    // Only the first matching update is applied to each message.
                    break;
                }
            }
        }
    }

    /**
     * Finds the newest message equal to the given one and copies its fields across. A visible row
     * is rebound at once through bindItem, and an off-screen row is marked changed. As in
     * updateMessages, nothing is refreshed unless the context is a ChatActivity.
     */
    public void updateMessage(Message message) {
        for (int i = data.size() - 1; i >= 0; i--) {
            Message existing = data.get(i);
            if (existing.equals(message)) {
                boolean isStatusChanged = false;
                if (existing.message != null && message.message  != null) {
                    isStatusChanged = !existing.message.equals(message.message);
                }
                existing.copyMessage(message);
                if (context instanceof ChatActivity) {
                    BaseViewHolder vh = (BaseViewHolder) ((ChatActivity) context).rvMessages.findViewHolderForAdapterPosition(i);
                    if (vh != null) {
                        vh.bindItem(i);
                    } else {
                        notifyItemChanged(i);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the same live list as getData.
     */
    public List<Message> getAllMessage() {
        return data;
    }

    public void clearMessages() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Each single call already sorts and redraws the whole list, so the last sort here only
     * repeats that work for the final state.
     */
    public void addMessageIfNotExists(List<Message> messages) {
        for (Message message : messages) {
            addMessageIfNotExists(message);
        }
        Collections.sort(data, new MessageSortByCreated());
    }

    /**
     * A new message is appended and an existing equal one is updated in place. Either way the list
     * is re-sorted and fully redrawn, because the new item may belong anywhere in time order.
     */
    public void addMessageIfNotExists(Message message) {
        if (!data.contains(message)) {
            data.add(message);
        } else {
            updateMessage(message);
        }
        Collections.sort(data, new MessageSortByCreated());
        notifyDataSetChanged();
    }

    /**
     * String.valueOf turns a null id into the text "null", so a null argument never matches a real
     * message id.
     */
    public void setSelectedMessageId(String messageId) {
        messageIdForSelect = String.valueOf(messageId);
    }

    public void setLastItemListener(OnLastItemAndOnClickListener lastItemListener) {
        this.lastItemListener = lastItemListener;
    }

    public void setMultiSelectOn(boolean isSelectOn) {
        isMultiSelectOn = isSelectOn;
    }

    public void setPrivateChatUser(UserModel nearbyUser) {
        privateChatUser = nearbyUser;
    }

    /**
     * Syncs every message's isSelected flag with membership (by equals) in the given list, and
     * notifies only the rows whose flag actually changes. An empty list clears all selections.
     */
    public void checkSelected(List<Message> messages) {
        if (data == null) {
            return;
        }
        for (int i = data.size() - 1; i >= 0; i--) {
            Message msg = data.get(i);
            if (msg != null) {
                boolean selected = false;

                if (messages.size() != 0) {
                    for (Message message : messages) {
                        if (message.equals(msg)) {
                            selected = true;
                            break;
                        }
                    }
                }

                if (selected != msg.isSelected) {
                    msg.isSelected = selected;
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Returns the newest index whose _id equals the given id, or -1 for an empty id or no match.
     * It is used to jump to a replied-to message, which may not be loaded.
     */
    private int getPositionForId(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return -1;
        }
        for (int i = data.size() - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(data.get(i)._id) && data.get(i)._id.equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Called by RecyclerView when it starts observing this Adapter.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Keeps the RecyclerView so the download callbacks can look up holders by adapter
        // position.
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Row ids come from the message's hashCode. RecyclerView only uses them when stable ids are
     * turned on for the adapter.
     */
    @Override
    public long getItemId(int i) {
        return data != null ? data.get(i).hashCode() : super.getItemId(i);
    }

    public Message getItem(int i) {
        return data.get(i);
    }

    /**
     * Returns a layout resource id, which onCreateViewHolder inflates directly. The checks run in
     * this order: join and leave info rows first, then deleted messages, which always use a plain
     * text bubble whatever their type, and then type-specific layouts chosen by sender side.
     */
    @Override
    public int getItemViewType(int i) {
        Message message = getItem(i);
        boolean isMessageMine = message.isFromUser(myUser);
        if(message.type == 1000 || message.type == 1001){
            return R.layout.item_message_info;
        }
        if (message.deleted > 0) {
            return isMessageMine ? R.layout.item_message_text_right : R.layout.item_message_text_left;
        }
        switch (message.type) {
            case 1:
                // Link metadata takes priority over the image-link check, so a message carrying
                // linkData always gets the link preview layout.
                boolean isMessageLink = message.attributes != null && message.attributes.linkData != null;
                if (isMessageMine) {
                    if (isMessageLink) {
                        return R.layout.item_message_link_right;
                    } else if (Utils.checkIfMessageIsImageLink(message.getDecryptedMessage())) {
                        return R.layout.item_message_image_right;
                    } else {
                        return R.layout.item_message_text_right;
                    }
                } else {
                    if (isMessageLink) {
                        return R.layout.item_message_link_left;
                    } else if (Utils.checkIfMessageIsImageLink(message.getDecryptedMessage())) {
                        return R.layout.item_message_image_left;
                    } else {
                        return R.layout.item_message_text_left;
                    }
                }
            case 2:
                if (isMessageMine) {
                    // Own messages may not have been uploaded yet, so the local file path is
                    // checked as well as the server mime type. The image, then audio, then video
                    // order decides which layout a file gets.
                    if ((message.file != null && Utils.isMimeTypeImage(message.file.file.mimeType)) || (!TextUtils.isEmpty(message.localPath) && Utils.isPathImage(message.localPath))) {
                        return R.layout.item_message_image_right;
                    } else if ((message.file != null && Utils.isMimeTypeAudio(message.file.file.mimeType)) || (!TextUtils.isEmpty(message.localPath) && Utils.isPathAudio(message.localPath))) {
                        return R.layout.item_message_audio_right;
                    } else if ((message.file != null && Utils.isMimeTypeVideo(message.file.file.mimeType) && message.file.thumb != null) || (!TextUtils.isEmpty(message.localPath) && Utils.isPathVideo(message.localPath))) {
                        return R.layout.item_message_image_right;
                    } else {
                        return R.layout.item_message_file_right;
                    }
                } else {
                    // Incoming messages are judged only by the server file. A video without a
                    // thumbnail, or a message with no file, gets the generic file layout.
                    if ((message.file != null && Utils.isMimeTypeImage(message.file.file.mimeType)) || (message.file != null && Utils.isMimeTypeVideo(message.file.file.mimeType) && message.file.thumb != null)) {
                        return R.layout.item_message_image_left;
                    } else if (message.file != null && Utils.isMimeTypeAudio(message.file.file.mimeType)) {
                        return R.layout.item_message_audio_left;
                    } else {
                        return R.layout.item_message_file_left;
                    }
                }
            case 3:
                return isMessageMine ? R.layout.item_message_location_right : R.layout.item_message_location_left;
            case 4:
                return isMessageMine ? R.layout.item_message_contact_right : R.layout.item_message_contact_left;
            case 5:
                return isMessageMine ? R.layout.item_message_sticker_right : R.layout.item_message_sticker_left;
            // Type 7 uses one centred layout for both sides.
            case 7:
                return R.layout.item_message_call;
            // Any other type is drawn as an incoming text bubble.
            default:
                return R.layout.item_message_text_left;
        }

    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType is a layout id from getItemViewType, so it can be inflated as is. The chain
        // below only picks which holder wraps it.
        View view = LayoutInflater.from(context).inflate(viewType, viewGroup, false);
        if (viewType == R.layout.item_message_info) {
            return new MessageInfoHolder(view);
        } else if (viewType == R.layout.item_message_text_left || viewType == R.layout.item_message_text_right) {
            return new TextViewHolder(view);
        } else if (viewType == R.layout.item_message_link_left || viewType == R.layout.item_message_link_right) {
            return new LinkViewHolder(view);
        } else if (viewType == R.layout.item_message_image_left || viewType == R.layout.item_message_image_right) {
            return new ImageViewHolder(view);
        } else if (viewType == R.layout.item_message_file_left || viewType == R.layout.item_message_file_right) {
            return new FileViewHolder(view);
        } else if (viewType == R.layout.item_message_sticker_left || viewType == R.layout.item_message_sticker_right) {
            return new StickerViewHolder(view);
        } else if (viewType == R.layout.item_message_location_left || viewType == R.layout.item_message_location_right) {
            return new LocationViewHolder(view);
        } else if (viewType == R.layout.item_message_audio_left || viewType == R.layout.item_message_audio_right) {
            return new AudioViewHolder(view);
        } else if (viewType == R.layout.item_message_contact_left || viewType == R.layout.item_message_contact_right) {
            return new ContactViewHolder(view);
        } else if (viewType == R.layout.item_message_call) {
            return new MissedCallViewHolder(view);
        } else {
            // Falls back to the text holder for any layout not listed above.
            return new TextViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder baseViewHolder, int i) {
        // Every holder type overrides or inherits bindItem, so each type's own binding runs here.
        baseViewHolder.bindItem(i);
    }

    /**
     * Walks back from the end to find the newest message that has a server id, skipping unsent
     * local messages. It returns "0" when the list is empty or no message has an id.
     */
    public String getNewestMessageId() {
        if (data.size() == 0) {
            return "0";
        }

        for (int i = data.size() - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(data.get(i)._id)) {
                return data.get(i)._id;
            }
        }
        return "0";
    }

    @Nullable
    private File fileInFolder(String folder, String name) {
        String fileName = new File(String.valueOf(name)).getName();
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            return null;
        }
        return new File(folder, fileName);
    }

    /**
     * Uses the year and day of year cached on each message, where -1 means not yet computed. When
     * either is missing, both are computed from created with the default Calendar (local time
     * zone) and stored on both messages, so later binds skip the Calendar work. For example, two
     * messages at 23:50 and 00:10 local time differ in day of year and so are not the same date.
     */
    private boolean isMessageInSameDate(Message currentMessage, Message previousMessage) {
        boolean areSameDate = false;
        if (currentMessage.yearOfCreated == -1 || previousMessage.yearOfCreated == -1) {
            Calendar myCalendarCurrent = Calendar.getInstance();
            Calendar myCalendarPrevious = Calendar.getInstance();

            myCalendarCurrent.setTimeInMillis(currentMessage.created);
            myCalendarPrevious.setTimeInMillis(previousMessage.created);

            if (myCalendarCurrent.get(Calendar.YEAR) == myCalendarPrevious.get(Calendar.YEAR) &&
                    myCalendarCurrent.get(Calendar.DAY_OF_YEAR) == myCalendarPrevious.get(Calendar.DAY_OF_YEAR)) {
                areSameDate = true;
            }
            currentMessage.dayOfYearCreated = myCalendarCurrent.get(Calendar.DAY_OF_YEAR);
            currentMessage.yearOfCreated = myCalendarCurrent.get(Calendar.YEAR);
            previousMessage.dayOfYearCreated = myCalendarPrevious.get(Calendar.DAY_OF_YEAR);
            previousMessage.yearOfCreated = myCalendarPrevious.get(Calendar.YEAR);
        } else {
            if (currentMessage.yearOfCreated == previousMessage.yearOfCreated &&
                    currentMessage.dayOfYearCreated == previousMessage.dayOfYearCreated) {
                areSameDate = true;
            }
        }
        return areSameDate;
    }

    /**
     * Stores the progress on the message so a later rebind shows it, then pushes it to the row's
     * holder only when that row is currently laid out. Off-screen or removed messages return
     * early.
     */
    private void onDownloadProgress(int current, Message message) {
        message.currentProgress = current;
        int adapterPosition = getData().indexOf(message);
        BaseViewHolder vh;
        if (adapterPosition >= 0 && adapterPosition < getItemCount()) {
            vh = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition);
        } else {
            return;
        }

        if (vh == null) {
            return;
        }
        vh.uploadProgress(current);
    }

    /**
     * Progress -1 makes bindItem hide the progress ring. The call handle is dropped so the cancel
     * button cannot cancel a finished request, and the visible row is rebound to show the plain
     * state.
     */
    private void onDownloadCancel(Message message) {
        message.currentProgress = -1;
        message.isDownloading = false;
        message.retrofitCall = null;
        int adapterPosition = getData().indexOf(message);
        BaseViewHolder vh;
        if (adapterPosition >= 0 && adapterPosition < getItemCount()) {
            vh = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition);
        } else {
            return;
        }

        if (vh == null) {
            return;
        }
        vh.bindItem(adapterPosition);
    }

    /**
     * Sets progress to 100, which bindItem treats as finished. The holder's finishProgress is
     * posted to the RecyclerView, so it runs on the main thread even when the download listener
     * calls in from another thread.
     */
    private void onFinishDownload(Message message) {
        message.currentProgress = 100;
        message.isUploading = false;
        int adapterPosition = getData().indexOf(message);
        BaseViewHolder vh;
        if (adapterPosition >= 0 && adapterPosition < getItemCount()) {
            vh = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition);
        } else {
            return;
        }

        if (vh == null)
            return;

        final BaseViewHolder base = vh;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                base.finishProgress();
            }
        });
    }

    /**
     * Forwards a swipe only when a listener is set and the position is valid.
     */
    public void onItemSwipeActivated(int position) {
        if (lastItemListener != null && position != RecyclerView.NO_POSITION) {
            lastItemListener.onItemSwipeActivated(position);
        }
    }

    /**
     * Callbacks to the hosting screen for paging, taps, long presses, swipes, cancel or retry of
     * transfers, favourites, and opening a reply target or a status.
     */
    public interface OnLastItemAndOnClickListener {
        void onLoadMoreItems();
        void onClickItem(Message message, ImageView imageView);
        void onLongClick(Message message, int position);
        void onItemSwipeActivated(int position);
        void onCancelClick(Message message);
        void onRetryClick(Message message);
        void onFavoriteClick(Message message, int position);
        void onReplyMessageClick(ReplyMessage replyMessageData, int position);
        void onStatusClick(Status statusData);
    }

    /**
     * Binding steps each holder provides. setStatus and setReply fill the same preview card.
     */
    public interface Binder {
        void bindItem(int position);

        void setStatus(@Nullable Attributes attributes);

        void setReply(@Nullable Attributes attributes);
    }

    /**
     * Views that a layout lacks are left null by findViewById. That is why several branches check
     * for null before use. The message field is replaced on every bindItem, and the click
     * listeners set in the constructor read it at click time, so they always act on the currently
     * bound message.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {
        ImageView ivMessageStatus;
        TextView time;
        View rlStatus;
        View rlContent;
        TextView name;
        TextView tvDate;
        TextView tvFileSize;
        Message message;
        RelativeLayout rlDownloadFile;
        RelativeLayout rlUpDownProgress;
        CircleProgressView uploadProgress;
        ImageButton cancelUpload;
        CardView statusInfo;
        View vSelectedOverlay;
        View rlInsideContentView;
        View date;
        View favoriteView;
        ImageView statusImage;
        boolean isMessageMine;
        boolean shouldDownload;
        TextView statusTitle;
        TextView statusDescription;
        View parentView;

        public BaseViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            rlContent = itemView.findViewById(R.id.contentView);
            rlInsideContentView = itemView.findViewById(R.id.rlInsideContentView);
            time = itemView.findViewById(R.id.time);
            tvDate = itemView.findViewById(R.id.tvDate);
            date = itemView.findViewById(R.id.date);
            rlStatus = itemView.findViewById(R.id.rlMessageStatus);
            favoriteView = itemView.findViewById(R.id.favoriteView);
            ivMessageStatus = itemView.findViewById(R.id.ivMessageStatus);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
            rlDownloadFile = itemView.findViewById(R.id.rlDownloadFile);
            rlUpDownProgress = itemView.findViewById(R.id.rlUpDownProgress);
            uploadProgress = itemView.findViewById(R.id.upload_progress);
            cancelUpload = itemView.findViewById(R.id.cancel_upload);
            vSelectedOverlay = itemView.findViewById(R.id.vSelectedOverlay);
            parentView = itemView.findViewById(R.id.parentView);
            statusInfo = itemView.findViewById(R.id.statusInfo);
            statusImage = itemView.findViewById(R.id.statusImgView);
            statusTitle = itemView.findViewById(R.id.statusTitle);
            statusDescription = itemView.findViewById(R.id.statusDescription);
            // Deleted rows and rows that are downloading ignore taps. In multi-select mode a tap
            // toggles selection and redraws the row before the listener is told.
            itemView.setOnClickListener(v->{
                if (message.deleted > 0 || message.isDownloading) {
                    return;
                } else if (isMultiSelectOn) {
                    // XOR with true flips the flag.
                    message.isSelected ^= true;
                    notifyItemChanged(getAdapterPosition());
                    if (lastItemListener != null) {
                        lastItemListener.onClickItem(message, null);
                    }
                } else if (lastItemListener != null) {
                    lastItemListener.onClickItem(message, null);
                }
            });
            // Returns false for deleted rows so the long press is not consumed. Otherwise it
            // toggles selection, redraws the row and reports the position.
            itemView.setOnLongClickListener(v -> {
                if (message.deleted > 0) {
                    return false;
                }
                message.isSelected ^= true;
                notifyItemChanged(getAdapterPosition());
                if (lastItemListener != null) {
                    lastItemListener.onLongClick(message, getAdapterPosition());
                }
                return true;
            });
            if (cancelUpload != null) {
                // Marks the message canceled and aborts the running network call when there is
                // one, before letting the listener clean up.
                cancelUpload.setOnClickListener(v -> {
                    message.isCanceled = true;
                    if (message.retrofitCall != null) {
                        message.retrofitCall.cancel();
                    }
                    if (lastItemListener != null) {
                        lastItemListener.onCancelClick(message);
                    }
                });
            }
            if (favoriteView != null) {
                favoriteView.setOnClickListener(v -> {
                    if (lastItemListener != null) {
                        lastItemListener.onFavoriteClick(message, getAdapterPosition());
                    }
                });
            }
            if (statusInfo != null) {
                // In multi-select mode a tap on the preview card acts like a tap on the row.
                // Otherwise a status younger than a day opens the status, else a reply preview
                // jumps to the replied message, whose position is -1 when it is not loaded.
                statusInfo.setOnClickListener(v -> {
                    if (lastItemListener != null) {
                        if (isMultiSelectOn) {
                            itemView.performClick();
                        } else if(message.attributes != null) {
                            if (message.attributes.statusData != null && Utils.areTimestampsWithinDay(System.currentTimeMillis(), message.attributes.statusData.created)) {
                                lastItemListener.onStatusClick(message.attributes.statusData);
                            } else if (message.attributes.replyMessageData != null) {
                                lastItemListener.onReplyMessageClick(message.attributes.replyMessageData, getPositionForId(message.attributes.replyMessageData._id));
                            }
                        }
                    }
                });
                // A long press on the card starts the same selection as a long press on the row.
                statusInfo.setOnLongClickListener(v -> itemView.performLongClick());
            }
        }

        /**
         * Binds the parts every layout shares. Subclasses call this first and then fill their own
         * views, so anything set here can be overridden by them.
         */
        public void bindItem(int position) {
            message = data.get(position);
            isMessageMine = message.isFromUser(myUser);
            // Worked out once per bind and read later by the auto-download checks in
            // ImageViewHolder.
            shouldDownload = checkIfShouldDownloadFile(message);
            if (message.isSelected) {
                vSelectedOverlay.setVisibility(View.VISIBLE);
            } else {
                vSelectedOverlay.setVisibility(View.GONE);
            }

            // Row 0 always gets a date header. Otherwise the header appears only when the previous
            // message falls on another day.
            if (position == 0 || !isMessageInSameDate(message, data.get(Math.max(0, position - 1)))) {
                date.setVisibility(View.VISIBLE);
                tvDate.setText(message.getTimeDateSeparator(context));
            } else {
                date.setVisibility(View.GONE);
            }

            // Call rows stop here, after the date header, and skip progress, sender name, bubble,
            // status and favourite handling.
            if(message.type == 7){
                return;
            }

            if (rlUpDownProgress != null && uploadProgress != null) {
                // The progress ring is shown only while progress is between 0 and 100 and status
                // is neither 0 nor 2. At exactly 0 it spins without a value. Otherwise it shows
                // the stored percentage.
                if (message.currentProgress > 100 || message.currentProgress < 0 || message.status == 2 || message.status == 0) {
                    rlUpDownProgress.setVisibility(View.GONE);
                    if(cancelUpload != null){
                        cancelUpload.setVisibility(View.GONE);
                    }
                } else {
                    if (message.currentProgress  == 0) {
                        uploadProgress.spin();
                    } else {
                        uploadProgress(message.currentProgress);
                    }
                    rlUpDownProgress.setVisibility(View.VISIBLE);
                    if(cancelUpload != null){
                        cancelUpload.setVisibility(View.VISIBLE);
                    }
                }
            }

            // For incoming messages, the sender's display name is resolved once through the
            // contacts list and cached in message.contactModel. When no contact matches, the phone
            // number is used.
            if(!isMessageMine){
                if (message.getUser() != null) {
                    if (message.contactModel == null) {
                        message.contactModel = ContactsSingleton.getInstance().getContactFromServerId(message.getUser()._id);
                        if (message.contactModel != null) {
                            message.getUser().displayName = message.contactModel.displayName;
                        } else {
                            message.getUser().displayName = message.getUser().phoneNumber;
                        }
                    } else if(message.contactModel.displayName != null) {
                        message.getUser().displayName = message.contactModel.displayName;
                    }
                }
            }

            //name
            if (!data.get(Math.max(0, position - 1)).isFromUser(message.getUser()) && !isMessageMine && chatType != 1) {
                name.setVisibility(View.VISIBLE);
                name.setText(message.getUser().displayName);
            } else {
                name.setVisibility(View.GONE);
            }

            //bubble design
            if (data.get(Math.min(data.size() - 1, position + 1)).isFromUser(message.getUser()) && position != data.size() - 1) {
                rlContent.setBackgroundResource(R.drawable.bubble_test);
                if (isMessageMine) {
                    rlContent.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.my_message_background_color), PorterDuff.Mode.MULTIPLY);
                } else {
                    rlContent.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.you_message_background_color), PorterDuff.Mode.MULTIPLY);
                }
            } else if (isMessageMine) {
                rlContent.setBackgroundResource(R.drawable.bubble_out_test);
                rlContent.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.my_message_background_color), PorterDuff.Mode.MULTIPLY);
            } else {
                rlContent.setBackgroundResource(R.drawable.bubble_in_test);
                rlContent.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.you_message_background_color), PorterDuff.Mode.MULTIPLY);
            }

            updateStatusAndTime();
            // A status preview wins over a reply preview. Deleted messages never show either.
            if (message.attributes != null && message.deleted <= 0) {
                if (message.attributes.statusData != null) {
                    setStatus(message.attributes);
                } else if(message.attributes.replyMessageData != null) {
                    setReply(message.attributes);
                } else {
                    if (statusInfo != null) {
                        statusInfo.setVisibility(View.GONE);
                    }
                }
            } else {
                if (statusInfo != null) {
                    statusInfo.setVisibility(View.GONE);
                }
            }

            // Favourite values 2 and -2 mean show or hide with an animation. They are reset to 1
            // or 0 right away so the animation plays only on the first bind after the change. Any
            // other value falls back to isFavorite.
            if (favoriteView != null) {
                if (message.favorite == 1) {
                    favoriteView.setVisibility(View.VISIBLE);
                } else if (message.favorite == 2) {
                    favoriteView.setVisibility(View.VISIBLE);
                    AnimationUtils.fade(favoriteView, 0.0f, 1.0f, 500, null);
                    AnimationUtils.translateY(favoriteView, 50.0f, 0.0f, 500, null);
                    message.favorite = 1;
                    message.isFavorite = 1;
                } else if (message.favorite == -2) {
                    AnimationUtils.fade(favoriteView, 1.0f, 0.0f, 500, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            favoriteView.setVisibility(View.GONE);
                        }
                    });
                    message.favorite = 0;
                    message.isFavorite = 0;
                } else {
                    if (message.isFavorite == 1) {
                        favoriteView.setVisibility(View.VISIBLE);
                    } else {
                        favoriteView.setVisibility(View.GONE);
                    }
                }
            }

            // Binding the top row is the paging trigger: each time row 0 is bound, the listener is
            // asked for older messages.
            if (position == 0 && lastItemListener != null) {
                lastItemListener.onLoadMoreItems();
            }

            // Shows the overlay on the chosen message and fades it out over 2000 ms. When the fade
            // ends, alpha is put back to 1 and the overlay hidden, so later selection can show it
            // at full strength.
            if (!TextUtils.isEmpty(messageIdForSelect) && messageIdForSelect.equals(message._id)) {
                vSelectedOverlay.setVisibility(View.VISIBLE);
                vSelectedOverlay.animate().alpha(0.0f).setDuration(2000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        vSelectedOverlay.setAlpha(1.0f);
                        vSelectedOverlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        }

        @Override
        public void setStatus(@Nullable Attributes attributes) {
            if (statusInfo == null) {
                return;
            }
            if (attributes != null && attributes.statusData != null) {
                Status status = attributes.statusData;
                statusInfo.setVisibility(View.VISIBLE);
                // The owner's contact is cached on message.contactModel, which is the same field
                // that holds the sender's contact.
                if (UserSingleton.userIsMe(status.userId)) {
                    statusTitle.setText(String.format("%s \u2022 %s", context.getString(R.string.you), context.getString(R.string.status)));
                } else {
                    if (message.contactModel != null) {
                        statusTitle.setText(String.format("%s \u2022 %s", message.contactModel.displayName, context.getString(R.string.status)));
                    } else {
                        message.contactModel = ContactsSingleton.getInstance().getContactFromServerId(status.userId);
                        if (message.contactModel  != null) {
                            statusTitle.setText(String.format("%s \u2022 %s", message.contactModel.displayName, context.getString(R.string.status)));
                        } else {
                            statusTitle.setText(message.getUser().phoneNumber);
                        }
                    }
                }
                String url = null;
                if (status.type == 1) {
                    url = Utils.getFileUrlFromId(status.fileId);
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                } else if (status.type == 2) {
                    url = Utils.getFileUrlFromId(status.thumbnailId);
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                } else {
                    statusDescription.setText(status.text);
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(0);
                }
                if (!TextUtils.isEmpty(status.text)) {
                    statusDescription.setText(status.text);
                } else if (status.type == 1) {
                    statusDescription.setText(context.getString(R.string.photo));
                } else if (status.type == 2) {
                    statusDescription.setText(context.getString(R.string.video));
                }
                // The image view is hidden for text-only statuses, where url stays null.
                if (!TextUtils.isEmpty(url)) {
                    statusImage.setVisibility(View.VISIBLE);
                    UtilsImage.setImage(url, statusImage, false, null, null, R.drawable.transparent_solid);
                } else {
                    statusImage.setVisibility(View.GONE);
                }
            } else {
                statusInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public void setReply(@Nullable Attributes attributes) {
            if (statusInfo == null) {
                return;
            }
            if (attributes != null && attributes.replyMessageData != null) {
                ReplyMessage replyMessageData = attributes.replyMessageData;
                statusInfo.setVisibility(View.VISIBLE);
                // The replied message's contact lookup is cached on the ReplyMessage, so later
                // binds skip the search.
                if (UserSingleton.userIsMe(replyMessageData.userId)) {
                    statusTitle.setText(context.getString(R.string.you));
                } else {
                    if (replyMessageData.contactModel != null) {
                        statusTitle.setText(replyMessageData.contactModel.displayName);
                    } else {
                        replyMessageData.contactModel = ContactsSingleton.getInstance().getContactFromServerId(replyMessageData.userId);
                        if (replyMessageData.contactModel != null) {
                            statusTitle.setText(replyMessageData.contactModel.displayName);
                        } else {
                            statusTitle.setText(replyMessageData.phoneNumber);
                        }
                    }
                }
                String url = null;
                boolean showImageView = true;
                if (replyMessageData.type == 2) {
                    if (Utils.isMimeTypeImage(replyMessageData.mimeType)) {
                        url = Utils.getFileUrlFromId(replyMessageData.thumbId);
                        statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_gray_18, 0, 0, 0);
                        statusDescription.setCompoundDrawablePadding(4);
                        statusDescription.setText(replyMessageData.getText());
                    } else if (Utils.isMimeTypeVideo(replyMessageData.mimeType)) {
                        url = Utils.getFileUrlFromId(replyMessageData.thumbId);
                        statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_gray_18, 0, 0, 0);
                        statusDescription.setCompoundDrawablePadding(4);
                        statusDescription.setText(replyMessageData.getText());
                    } else if (Utils.isMimeTypeAudio(replyMessageData.mimeType)) {
                        statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_gray_18, 0, 0, 0);
                        statusDescription.setCompoundDrawablePadding(4);
                        statusDescription.setText(replyMessageData.getText());
                    } else {
                        statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_gray_18, 0, 0, 0);
                        statusDescription.setCompoundDrawablePadding(4);
                        statusDescription.setText(replyMessageData.getText());
                    }
                    // Audio and other files have no thumbnail id, so url stays null and the image
                    // is hidden.
                    if (!TextUtils.isEmpty(url)) {
                        Glide.with(statusImage.getContext())
                                .load(url)
                                .placeholder(R.drawable.transparent_solid)
                                .into(statusImage);
                    } else {
                        showImageView = false;
                    }
                } else if (replyMessageData.type == 4) {
                    // The parser returns the display name first and the first phone number second,
                    // and the name falls back to the no-name string. The avatar is then loaded
                    // from whichever contact matches that phone, in the callback.
                    String[] contact = VCardParser.getNameAndFirstPhoneAndFirstEmail(replyMessageData.message, context.getString(R.string.no_name));
                    ContactsSingleton.getInstance().getContactWithFormattedNumber(contact[1], model -> {
                        if (model != null) {
                            String url1 = Utils.getAvatarUrl(model.userFromServer);
                            Glide.with(context).load(url1).into(statusImage);
                        } else {
                            Glide.with(context).load(R.drawable.ic_avatar_contact).into(statusImage);
                        }
                    });
                    statusDescription.setText(String.format(context.getString(R.string.contact_with_name), contact[0]));
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                } else if (replyMessageData.type == 3) {
                    statusDescription.setText(replyMessageData.getText());
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_gray_18, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(4);
                    Glide.with(context).load(UtilsImage.getMapUrl(replyMessageData.lat, replyMessageData.lng)).into(statusImage);
                } else if (replyMessageData.type == 5) {
                    statusDescription.setText("");
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(0);
                    if (replyMessageData.message.startsWith("http")) {
                        Glide.with(context).load(replyMessageData.getDecryptedMessage()).into(statusImage);
                    } else {
                        Glide.with(context).load(Utils.getUrlForStickers(replyMessageData.getDecryptedMessage())).into(statusImage);
                    }
                } else {
                    statusDescription.setText(replyMessageData.getDecryptedMessage());
                    statusDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    statusDescription.setCompoundDrawablePadding(0);
                    showImageView = false;
                }
                if (showImageView) {
                    statusImage.setVisibility(View.VISIBLE);
                } else {
                    statusImage.setVisibility(View.GONE);
                }
            } else {
                statusInfo.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the ring (starting from 0) if it was hidden. A value lower than the current one is
         * set without animation, so the ring can move backwards. 100 or -1 hides the whole
         * progress container, and other values animate forward. For example, ring at 60 with input
         * 40 jumps to 40, while input 75 animates from 60.
         */
        public void uploadProgress(int current) {
            if (uploadProgress != null) {
                if (uploadProgress.getVisibility() != View.VISIBLE) {
                    uploadProgress.setValue(0);
                    uploadProgress.setVisibility(View.VISIBLE);
                    if(cancelUpload != null){
                        cancelUpload.setVisibility(View.VISIBLE);
                    }
                }

                if (uploadProgress.getCurrentValue() > current) {
                    uploadProgress.setValue(current);
                    Timber.d("ADAPTER PROGRESS %d", current);
                } else if (current == 100
                        ||
                        current == -1) {
                    rlUpDownProgress.setVisibility(View.GONE);
                } else {
                    uploadProgress.setValueAnimated(current);
                    Timber.d("ADAPTER PROGRESS %d", current);
                }
            }
        }

        /**
         * Hides the progress container and cancel button and resets the ring to 0, so the next
         * transfer starts empty.
         */
        public void finishProgress() {
            if (rlUpDownProgress != null && uploadProgress != null) {
                rlUpDownProgress.setVisibility(View.GONE);
                uploadProgress.setValue(0);
                if(cancelUpload != null)
                    cancelUpload.setVisibility(View.GONE);
            }
        }

        /**
         * Inside this method the data parameter hides the adapter's data field. The time flag
         * refreshes the time and delivery icon, the data flag runs the per-type updateMessage
         * hook, and the stored progress is always applied again.
         */
        public void updateData(boolean time, boolean data) {
            if(time) {
               updateStatusAndTime();
            }
            if(data){
                updateMessage();
            }
            uploadProgress(message.currentProgress);
        }

        /**
         * Returns early when the layout has no time view, or when the message is this user's own
         * and there is no status icon to set. Incoming messages only get their time.
         */
        private void updateStatusAndTime() {
            if (time == null || (isMessageMine && ivMessageStatus == null)) {
                return;
            }
            time.setText(message.getTimeCreated(time.getResources()));
            if (isMessageMine) {
                // A seen message shows the delivered icon instead of the seen icon when the chat
                // partner's read-receipt setting rules it out for that creation time.
                if(message.isSeen()) {
                    if(privateChatUser != null && !privateChatUser.shouldShowReadReceipt(message.created)) {
                        ivMessageStatus.setImageResource(R.drawable.chat_delivered_icon);
                    } else {
                        ivMessageStatus.setImageResource(R.drawable.chat_seen_icon);
                    }
                } else {
                    if (message.isDelivered()) {
                        ivMessageStatus.setImageResource(R.drawable.chat_delivered_icon);
                    } else {
                        // Status 1 shows a clock, -1 and -2 show the not-sent icon, and any other
                        // status shows the sent icon.
                        if (message.status == 1) {
                            ivMessageStatus.setImageResource(R.drawable.chat_time_icon);
                        } else if (message.status == -2) {
                            ivMessageStatus.setImageResource(R.drawable.chat_not_sent_icon);
                        } else if (message.status == -1) {
                            ivMessageStatus.setImageResource(R.drawable.chat_not_sent_icon);
                        } else {
                            ivMessageStatus.setImageResource(R.drawable.chat_sent_icon);
                        }
                    }
                }
                ivMessageStatus.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hook for refreshing content text when updateMessages reports a changed body. Only
         * TextViewHolder overrides it here.
         */
        protected void updateMessage() {
        }

        /**
         * The target folder depends on the mime type, and image and video files are added to the
         * gallery once done. Audio is not handled here. It is fetched when played, in
         * AudioViewHolder. An empty file is created first, and if that fails the download is
         * skipped because the file still does not exist.
         */
        protected void downloadFile(Message message){
            boolean saveToGallery;
            File file1;
            if (Utils.isMimeTypeVideo(message.file.file.mimeType)) {
                file1 = fileInFolder(Utils.getVideoFolderPath(), message.file.file.name);
                saveToGallery = true;
            } else if (Utils.isMimeTypeImage(message.file.file.mimeType)) {
                file1 = fileInFolder(Utils.getImageFolderPath(), message.file.file.name);
                saveToGallery = true;
            } else if (Utils.isMimeTypeAudio(message.file.file.mimeType)) {
                return;
            } else {
                file1 = fileInFolder(Utils.getDocumentsFolderPath(), message.file.file.name);
                saveToGallery = false;
            }
            if (file1 == null) {
                return;
            }
            if (!file1.exists()) {
                try {
                    file1.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (file1.exists()) {
                boolean finalSaveToGallery = saveToGallery;
                File finalFile = file1;
                DownloadFileManager.downloadFileMessageInBackground(KamappApplication.getAppContext(), message, file1, new DownloadFileManager.OnDownloadListener() {
                    @Override
                    public void onStart() {
                        // Registers the transfer under its room so the download manager can track
                        // it, and marks the message so taps on it are ignored until it ends.
                        DownloadFileManager.getInstance().addMessageWithChatId(message, message.roomID);
                        message.isDownloading = true;

                        if (rlUpDownProgress != null) {
                            // UI changes are posted to the view because this callback may not run
                            // on the main thread.
                            rlUpDownProgress.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cancelUpload != null) {
                                        cancelUpload.setVisibility(View.VISIBLE);
                                    }
                                    rlUpDownProgress.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelDownload() {
                        if (rlUpDownProgress != null) {
                            rlUpDownProgress.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so that the adapter lookup and rebind run on the main
                                    // thread.
                                    onDownloadCancel(message);
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (rlUpDownProgress != null) {
                            rlUpDownProgress.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Stores the value on the message and updates whichever holder
                                    // is now showing it. The second setValue covers this holder in
                                    // case it has been recycled to another position.
                                    onDownloadProgress(progress, message);
                                    if(uploadProgress != null) {
                                        uploadProgress.setValue(progress);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onSetMax(int max) {

                    }

                    @Override
                    public void onFinishDownload() {
                        // Unregisters the transfer before the gallery scan and UI reset.
                        DownloadFileManager.getInstance().removeMessageWithChatId(message, message.roomID);
                        if (finalSaveToGallery) {
                            UtilsImage.galleryAddFile(KamappApplication.getAppContext(), finalFile);
                        }
                        message.isDownloading = false;
                        ChatAdapter.this.onFinishDownload(message);
                        if (rlUpDownProgress != null) {
                            rlUpDownProgress.post(new Runnable() {
                                @Override
                                public void run() {
                                    rlUpDownProgress.setVisibility(View.GONE);
                                    // Redraws this holder's current position so the row switches
                                    // from the download state to the finished file view.
                                    notifyItemChanged(getAdapterPosition());
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(boolean success, String response) {
                        if (success) {
                            Timber.e("DOWNLOAD RESPONSE " + message.file.file.id + " TO PATH " + finalFile.getPath());
                        } else {
                            Timber.e("DOWNLOAD RESPONSE " + message.file.file.id + " TO PATH " + finalFile.getPath());
                        }
                    }
                });
            }
        }

        /**
         * True only for file messages (type 2) whose local copy, in the folder matching the mime
         * type, is missing or zero bytes. Every other message and every unusable name gives false.
         */
        private boolean checkIfShouldDownloadFile(Message message) {
            if (message.type == 2 && message.file != null && message.file.file != null) {
                File file1;
                if (Utils.isMimeTypeAudio(message.file.file.mimeType)) {
                    file1 = fileInFolder(Utils.getAudioFolderPath(), message.file.file.name);
                } else if (Utils.isMimeTypeImage(message.file.file.mimeType)) {
                    file1 = fileInFolder(Utils.getImageFolderPath(), message.file.file.name);
                } else if (Utils.isMimeTypeVideo(message.file.file.mimeType)) {
                    file1 = fileInFolder(Utils.getVideoFolderPath(), message.file.file.name);
                } else {
                    file1 = fileInFolder(Utils.getDocumentsFolderPath(), message.file.file.name);
                }
                if (file1 == null) {
                    return false;
                }
                return (!file1.exists() || file1.length() <= 0);
            }
            return false;
        }

    }

    /**
     * Draws join and leave notices for types 1000 and 1001. It overrides bindItem without calling
     * super, so none of the bubble, selection, status or favourite logic runs for these rows.
     */
    public class MessageInfoHolder extends BaseViewHolder {
        TextView infoMessageTV, infoMessageDate;
        public MessageInfoHolder(View itemView) {
            super(itemView);
            infoMessageTV = itemView.findViewById(R.id.info);
            infoMessageDate = itemView.findViewById(R.id.info_date);
        }

        @Override
        public void bindItem(int position) {
            message = data.get(position);
            if(message.type == 1000){
                String userMsg =  message.getUser().name + " " + context.getString(R.string.joined_to_conversation);
                infoMessageTV.setText(userMsg);
            } else if (message.type == 1001){
                String userMsg =  message.getUser().name + " " + context.getString(R.string.left_from_conversation);
                infoMessageTV.setText(userMsg);
            }

            if (position == 0 || !isMessageInSameDate(message, data.get(Math.max(0, position - 1)))) {
                date.setVisibility(View.VISIBLE);
                tvDate.setText(message.getTimeDateSeparator(context));
            } else {
                date.setVisibility(View.GONE);
            }

            infoMessageDate.setText(message.getTimeInfoCreated());
        }
    }

    /**
     * Text bubble that chooses where the time and status block sits relative to the text, based on
     * the measured width of the last line.
     */
    public class TextViewHolder extends BaseViewHolder {
        TextView messageTV;
        boolean isLongActivated;
        int usableUpperRowWidth = -1;
        int usableBottomRowWidth = -1;

        public TextViewHolder(View itemView) {
            super(itemView);
            messageTV = itemView.findViewById(R.id.message);
            isLongActivated = false;

        }

        public void bindItem(int position) {
            super.bindItem(position);
            setMessage();
        }

        protected void updateMessage() {
            setMessage();
        }

        private void setMessage() {
            // Any deleted value other than 0 and -1 shows the "message deleted" placeholder in the
            // deleted colour.
            if(message.deleted != -1 && message.deleted != 0) {
                messageTV.setText(isMessageMine ? context.getString(R.string.message_deleted_you) : context.getString(R.string.message_deleted_other));
                messageTV.setTextColor(itemView.getResources().getColor(R.color.chat_deleted_message));
            } else if(message.type == 1000){
                String userMsg =  message.getUser().name + " " + context.getString(R.string.joined_to_conversation);
                messageTV.setText(userMsg);
                messageTV.setTextColor(itemView.getResources().getColor(R.color.chat_deleted_message));
            } else if(message.type == 1001){
                String userMsg =  message.getUser().name + " " + context.getString(R.string.left_from_conversation);
                messageTV.setText(userMsg);
                messageTV.setTextColor(itemView.getResources().getColor(R.color.chat_deleted_message));
            }else {
                messageTV.setText(message.getDecryptedMessage());
                messageTV.setTextColor(itemView.getResources().getColor(R.color.black));
            }

            // Usable text width is the screen width minus the outer paddings, the bubble margins,
            // the inner paddings and the nine-patch allowance. For example, 1080 − 32 − 80 − 48 −
            // 30 = 890 px, and a third of that, 296 px, is the limit for a line that still has
            // room for the time beside it.
            RelativeLayout.LayoutParams rlParams = ((RelativeLayout.LayoutParams) rlContent.getLayoutParams());
            usableUpperRowWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels
                    - (parentView.getPaddingRight() + parentView.getPaddingLeft())
                    - (rlParams.leftMargin + rlParams.rightMargin)
                    - (rlInsideContentView.getPaddingRight() + rlInsideContentView.getPaddingLeft())
                    - NINE_PATCH_PADDING;

            usableBottomRowWidth = (int) (usableUpperRowWidth / (float) 3);

            // Measures the text before it is laid out, so getLineCount and getLayout already
            // reflect the wrapping at the usable width.
            messageTV.measure(
                    View.MeasureSpec.makeMeasureSpec(usableUpperRowWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            // A last line wider than the bottom limit puts the time below the text. Several lines
            // that are all short put it to the right. Several lines with some long ones align it
            // to the text's end at the bottom. A single short line puts it to the right.
            int numOfLines = messageTV.getLineCount();
            if (getLastLineWidth(messageTV) > usableBottomRowWidth) {
                setTextLayoutOnlyUpper();
            } else if (numOfLines > 1) {
                if (allLinesShort(messageTV, message.getDecryptedMessage(), usableBottomRowWidth)) {
                    setTextLayoutMixedShort();
                } else {
                    setTextLayoutMixed();
                }
            } else {
                setTextLayoutOnlyBottom();
            }
         }

        /**
         * Every layout setter sets or clears all four rules, because recycled holders keep the
         * rules from their previous message. Adding a rule with 0 clears it.
         */
        private void setTextLayoutOnlyBottom() {
            RelativeLayout.LayoutParams rlParams = ((RelativeLayout.LayoutParams) rlStatus.getLayoutParams());
            rlParams.addRule(RelativeLayout.RIGHT_OF, R.id.message);
            rlParams.addRule(RelativeLayout.BELOW, 0);
            rlParams.addRule(RelativeLayout.ALIGN_END, 0);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            rlStatus.setLayoutParams(rlParams);
        }

        /**
         * Time block below the text, aligned to its end edge.
         */
        private void setTextLayoutOnlyUpper() {
            RelativeLayout.LayoutParams rlParams = ((RelativeLayout.LayoutParams) rlStatus.getLayoutParams());
            rlParams.addRule(RelativeLayout.RIGHT_OF, 0);
            rlParams.addRule(RelativeLayout.ALIGN_END, R.id.message);
            rlParams.addRule(RelativeLayout.BELOW, R.id.message);
            rlParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            rlStatus.setLayoutParams(rlParams);
        }

        /**
         * Time block aligned to the text's end edge and pinned to the bubble bottom.
         */
        private void setTextLayoutMixed() {
            RelativeLayout.LayoutParams rlParams = ((RelativeLayout.LayoutParams) rlStatus.getLayoutParams());
            rlParams.addRule(RelativeLayout.RIGHT_OF, 0);
            rlParams.addRule(RelativeLayout.ALIGN_END, R.id.message);
            rlParams.addRule(RelativeLayout.BELOW, 0);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            rlStatus.setLayoutParams(rlParams);
        }

        /**
         * Time block to the right of the text, pinned to the bubble bottom.
         */
        private void setTextLayoutMixedShort() {
            RelativeLayout.LayoutParams rlParams = ((RelativeLayout.LayoutParams) rlStatus.getLayoutParams());
            rlParams.addRule(RelativeLayout.RIGHT_OF, R.id.message);
            rlParams.addRule(RelativeLayout.ALIGN_END, 0);
            rlParams.addRule(RelativeLayout.BELOW, 0);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            rlStatus.setLayoutParams(rlParams);
        }

        /**
         * getLineStart and getLineEnd return character offsets, so the width comes from measuring
         * that slice of the text with the view's paint. It needs a layout, which the measure call
         * in setMessage provides.
         */
        private float getLastLineWidth(TextView textView) {
            Layout layout = textView.getLayout();

            float lastLineLeft = layout.getLineStart(textView.getLineCount() - 1);
            float lastLineRight = layout.getLineEnd(textView.getLineCount() - 1);

            float lastLineWidth = textView.getPaint().measureText(textView.getText().toString(), (int) lastLineLeft, (int) lastLineRight);

            return lastLineWidth;
        }

        /**
         * Splits on real line breaks (LF or CRLF) in the decrypted text, not on wrapped lines, and
         * is true only when every such line measures within the threshold.
         */
        private boolean allLinesShort(TextView textView, String originalText, int shortTextThreshold) {
            String[] lines = originalText.split("\\r?\\n");

            boolean allShort = true;
            for (String s : lines) {
                if (textView.getPaint().measureText(s) > shortTextThreshold) {
                    allShort = false;
                }
            }

            return allShort;
        }
    }

    /**
     * Shows the link preview's image, title, description and host above the message text.
     */
    public class LinkViewHolder extends BaseViewHolder {
        RoundedImageView image;
        TextView title, desc, host, messageTV;
        boolean isLongActivated;

        public LinkViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.linkImgView);
            image.setCornerRadius(10.0f);
            title = itemView.findViewById(R.id.linkTitle);
            desc = itemView.findViewById(R.id.linkDescription);
            host = itemView.findViewById(R.id.linkHost);
            messageTV = itemView.findViewById(R.id.textMessage);
            isLongActivated = false;
        }

        public void bindItem(int position) {
            super.bindItem(position);
            image.setImageDrawable(null);

            // Link layouts are chosen only when attributes and linkData are present, so attributes
            // is non-null here. The check still guards the fields read below.
            if (message.attributes.linkData == null) {
                return;
            }

            if (message.attributes.linkData.imageUrl != null) {
                UtilsImage.setImage(message.attributes.linkData.imageUrl, image, true, null, null, R.drawable.ic_avatar_contact);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(message.attributes.linkData.title)) {
                // Falls back to the site name when the page has no title.
                title.setText(message.attributes.linkData.siteName);
            } else {
                title.setText(message.attributes.linkData.title);
            }
            desc.setText(message.attributes.linkData.desc);
            host.setText(message.attributes.linkData.host);

            messageTV.setText(message.getDecryptedMessage());

            // Returns false so the text view still gets the long press. The touch listener below
            // then swallows the ACTION_UP that ends it, so releasing after a long press is not
            // also treated as a tap on the text.
            messageTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (message.deleted > 0) {
                        return false;
                    }
                    message.isSelected ^= true;
                    notifyItemChanged(position);
                    if (lastItemListener != null) {
                        lastItemListener.onLongClick(message, position);
                    }
                    isLongActivated = true;
                    return false;
                }
            });
            messageTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isLongActivated) {
                            isLongActivated = false;
                            return true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Each new touch clears the flag, so only an UP that ends a long press is
                        // swallowed.
                        isLongActivated = false;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Draws images and videos: a thumbnail or full image, a play icon and duration for video, a
     * retry bar for failed sends, and automatic download when allowed.
     */
    public class ImageViewHolder extends BaseViewHolder {
        RoundedImageView imageIV;
        ProgressBar imagePB;
        ImageView videoIcon;
        TextView tvDuration;
        View vCornerGradient;
        LinearLayout llRetry;
        TextView tvDescription;

        public ImageViewHolder(View view) {
            super(view);
            imageIV = view.findViewById(R.id.image);
            imagePB = view.findViewById(R.id.imagePB);
            vCornerGradient = view.findViewById(R.id.vCornerGradient);
            videoIcon = view.findViewById(R.id.video_icon_in_image);
            llRetry = view.findViewById(R.id.llRetry);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDuration = view.findViewById(R.id.tvDuration);
        }

        public void bindItem(int position) {
            super.bindItem(position);
            // Resets the spinner, image and play icon so a recycled holder shows nothing from its
            // previous message while the new image loads.
            imagePB.setVisibility(View.VISIBLE);
            imageIV.setImageDrawable(null);
            videoIcon.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(message.message)) {
                tvDescription.setText(message.getDecryptedMessage());
                tvDescription.setVisibility(View.VISIBLE);
            } else {
                tvDescription.setVisibility(View.GONE);
            }
            if (llRetry != null) {
                // Failed sends (status -1 or -2) hide download and progress views and offer retry.
                if (message.status == -2 || message.status == -1) {
                    if(rlDownloadFile != null) {
                        rlDownloadFile.setVisibility(View.GONE);
                    }
                    if(rlUpDownProgress != null) {
                        rlUpDownProgress.setVisibility(View.GONE);
                    }
                    videoIcon.setVisibility(View.GONE);
                    llRetry.setVisibility(View.VISIBLE);
                    llRetry.setOnClickListener((view)->{
                        if (lastItemListener != null) {
                            lastItemListener.onRetryClick(message);
                        }
                    });
                }  else {
                    llRetry.setVisibility(View.GONE);
                }
            }

            if (checkIsVideo(message)) {
                imagePB.setVisibility(View.GONE);
                if (message.file != null) {
                    tvDuration.setVisibility(View.VISIBLE);
                    // Turns the duration in seconds into minutes:seconds. For example, 125 gives
                    // 02:05.
                    String duration = String.format(Locale.getDefault(), "%02d:%02d", (int) (message.file.file.duration / 60.0f), (int) (message.file.file.duration % 60.0f));
                    tvDuration.setText(duration);
                } else {
                    tvDuration.setVisibility(View.GONE);
                }

                // The play icon appears only when no transfer is running (progress 100 or -1) and
                // the send has not failed with -1.
                if(message.currentProgress == 100 || message.currentProgress == -1) {
                    if (message.status != -1) {
                        videoIcon.setVisibility(View.VISIBLE);
                    } else {
                        videoIcon.setVisibility(View.GONE);
                    }
                } else {
                    videoIcon.setVisibility(View.GONE);
                }
                UtilsImage.setAdapterVideoThumb(message, imageIV);
                // Auto-downloads only messages marked for it whose local file is missing, and only
                // when the video auto-download setting allows it.
                if (message.checkForAutoDownload && shouldDownload && message.file != null &&
                        message.file.file != null && AutoDownloadManager.shouldDownloadVideo()) {
                    downloadFile(message);
                    if(rlDownloadFile != null) {
                        rlDownloadFile.setVisibility(View.GONE);
                    }
                }
            } else {
                tvDuration.setVisibility(View.GONE);
                // Source order: the downloaded file in the image folder, then the server
                // thumbnail, then the full server file. A local path is used for unsent images.
                // Otherwise the message text is loaded as a URL, which covers text messages that
                // are image links.
                File imageFile = null;
                if (message.file != null && message.file.file != null) {
                    imageFile = fileInFolder(Utils.getImageFolderPath(), message.file.file.name);
                }
                if (message.file != null && message.file.file != null && message.file.file.id != null) {
                    if (imageFile != null && imageFile.exists()) {
                        UtilsImage.setFileImage(imageFile, imageIV, null);
                    } else if (message.file.thumb != null) {
                        UtilsImage.setImage(Utils.getFileUrlFromId(message.file.thumb.id), imageIV, true, imagePB);
                    } else if (message.file.file != null) {
                        UtilsImage.setImage(Utils.getFileUrlFromId(message.file.file.id), imageIV, true, imagePB);
                    } else {
                        imageIV.setImageDrawable(null);
                    }
                } else if (!TextUtils.isEmpty(message.localPath)) {
                    UtilsImage.setFileImage(new File(message.localPath), imageIV, true, null);
                } else {
                    UtilsImage.setImage(message.getDecryptedMessage(), imageIV, true, imagePB);
                }
                if (message.checkForAutoDownload && shouldDownload && message.file != null &&
                        message.file.file != null && AutoDownloadManager.shouldDownloadImage()) {
                    downloadFile(message);
                    if(rlDownloadFile != null) {
                        rlDownloadFile.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * A local path wins over the server mime type, because unsent messages have only a path.
         */
        private boolean checkIsVideo(Message message) {
            if (!TextUtils.isEmpty(message.localPath)) {
                return Utils.isPathVideo(message.localPath);
            } else if (message.file != null && message.file.file != null) {
                return Utils.isMimeTypeVideo(message.file.file.mimeType);
            }
            return false;
        }

        /**
         * After a transfer, video rows get their play icon and duration back. Any other row hides
         * the duration before the common reset.
         */
        @Override
        public void finishProgress() {
            if (message.file != null && checkIsVideo(message)) {
                videoIcon.setVisibility(View.VISIBLE);
                tvDuration.setVisibility(View.VISIBLE);
                String duration = String.format(Locale.getDefault(), "%02d:%02d", (int) (message.file.file.duration / 60.0f), (int) (message.file.file.duration % 60.0f));
                tvDuration.setText(duration);
            } else {
                tvDuration.setVisibility(View.GONE);
            }
            super.finishProgress();
        }
    }


    /**
     * Shows the file name and its extension with a generic file icon.
     */
    public class FileViewHolder extends BaseViewHolder {
        ImageView fileIcon;
        TextView title;
        TextView tvExtension;
        public FileViewHolder(View view) {
            super(view);
            fileIcon = view.findViewById(R.id.fileIcon);
            title = view.findViewById(R.id.title);
            tvExtension = view.findViewById(R.id.tvFileExtension);

        }

        public void bindItem(int position) {
            super.bindItem(position);
            if (message.file != null) {
                title.setText(message.file.file.name);
                String extension = getFileExtension(message.file.file.name);
                tvExtension.setText(extension);
            } else {
                title.setText("");
                tvExtension.setText("");
            }
            fileIcon.setImageResource(R.drawable.ic_file_gray_24);
        }

        /**
         * The greedy prefix means the last dot wins, and at least one character must follow it.
         * For example, "report.final.pdf" gives "pdf", while "README" and "file." give "".
         */
        private String getFileExtension(String name) {
            if (name == null) {
                return "";
            }

            final Pattern pattern = Pattern.compile("^.*\\.(.+)$");
            Matcher matcher = pattern.matcher(name);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return "";
        }
    }

    /**
     * Loads a static map image for the message's coordinates. With no location the image stays
     * empty.
     */
    public class LocationViewHolder extends BaseViewHolder {
        RoundedImageView imageIV;
        ProgressBar pbImage;

        public LocationViewHolder(View view) {
            super(view);
            imageIV = view.findViewById(R.id.image);
            pbImage = view.findViewById(R.id.imagePB);
        }

        public void bindItem(int position) {
            super.bindItem(position);
            imageIV.setImageDrawable(null);
            if(message.location != null) {
                Glide.with(context)
                        .load(UtilsImage.getMapUrl(message.location.lat, message.location.lng))
                        .into(imageIV);
            }
        }
    }

    /**
     * Stickers drop the bubble background unless a reply or status card must stay framed. A
     * message starting with http is loaded directly, and any other value is treated as a sticker
     * name.
     */
    public class StickerViewHolder extends BaseViewHolder {
        RoundedImageView imageIV;
        public StickerViewHolder(View view) {
            super(view);
            imageIV = view.findViewById(R.id.image);
            imageIV.setCornerRadius(view.getResources().getDimension(R.dimen.corners_for_bubble));
        }

        public void bindItem(int position) {
            super.bindItem(position);
            imageIV.setImageDrawable(null);
            if (!message.hasReplyMessage() && !message.hasStatus()) {
                rlContent.setBackgroundResource(0);
            }
            if(message.message.startsWith("http")) {
                UtilsImage.setImage(message.message, imageIV, true);
            } else {
                UtilsImage.setImage(Utils.getUrlForStickers(message.message), imageIV, true);

            }
        }
    }

    /**
     * Audio row: avatar, play or pause button, seek bar and time label, backed by the adapter-wide
     * MediaPlayer. The file is fetched or moved into place the first time it is played.
     */
    public class AudioViewHolder extends BaseViewHolder {
        ImageView ivAvatar;
        SeekBar sbAudio;
        TextView tvAudio;
        ImageButton ibPlayPause;
        ProgressBar pbAudioDownload;
        String totalDuration;

        public AudioViewHolder(View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            sbAudio = view.findViewById(R.id.sbAudio);
            tvAudio = view.findViewById(R.id.tvAudio);
            ibPlayPause = view.findViewById(R.id.ibPlayPause);
            pbAudioDownload = view.findViewById(R.id.pbAudioDownload);
        }

        public void bindItem(int position) {
            super.bindItem(position);
            UtilsImage.setImage(Utils.getAvatarUrl(message.getUser()), ivAvatar, true, null, null, R.drawable.ic_avatar_contact);
            if (message.file != null && message.file.file != null) {
                // Same minutes:seconds formatting as the video rows. totalDuration is kept so the
                // label can be restored when playback stops.
                totalDuration = String.format(Locale.getDefault(), "%02d:%02d", (int) (message.file.file.duration / 60.0f), (int) (message.file.file.duration % 60.0f));
                tvAudio.setText(totalDuration);
            }
            ibPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If this row is the one playing, the tap stops it and restores the total
                    // time. If another row is playing, that one is stopped and this one starts
                    // from the beginning. With nothing playing, this one starts.
                    if (isPlaying) {
                        isPlaying = false;
                        if (message.isPlayingItem) {
                            stopCellAudio();
                            tvAudio.setText(totalDuration);
                        } else {
                            stopCellAudio();
                            startPlaying(-1);
                        }
                    } else {
                        startPlaying(-1);
                    }
                }
            });
            sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The progress value is in milliseconds. For example, 75000 ms shows 01:15.
                    String time = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(i) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.MILLISECONDS.toSeconds(i) % TimeUnit.MINUTES.toSeconds(1)
                    );
                    tvAudio.setText(time);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // stopCellAudio resets the active seek bar to 0 of 100, so the dragged
                    // position and max are saved first and put back. startPlaying then reads their
                    // ratio as the start point.
                    int progress = seekBar.getProgress();
                    int max = seekBar.getMax();
                    stopCellAudio();
                    seekBar.setMax(max);
                    seekBar.setProgress(progress);
                    startPlaying(progress);
                }
            });
        }

        /**
         * Audio rows show a spinner in place of the play button while downloading, instead of a
         * progress ring. Zero or negative values change nothing.
         */
        public void uploadProgress(int current) {
            if (current > 0) {
                pbAudioDownload.setVisibility(View.VISIBLE);
                ibPlayPause.setVisibility(View.INVISIBLE);
            }
        }

        public void finishProgress() {
            pbAudioDownload.setVisibility(View.GONE);
            ibPlayPause.setVisibility(View.VISIBLE);
        }

        /**
         * The start point is the seek bar's fraction. For example, 30000 of 60000 gives 0.5. A
         * progress of -1 passes -1, which is not above 0, so no seek is done.
         */
        private void startPlaying(int progress) {
            isPlaying = true;
            message.isPlayingItem = true;
            float progressCount = (float) sbAudio.getProgress() / (float) sbAudio.getMax();
            float start = progressCount;
            // -1 means play from the beginning
            if (progress == -1) {
                start = -1;
            }
            downloadAndPlayCellAudio(message, this, start);

        }

        /**
         * Plays the file from the audio folder if it is there. Otherwise it moves it from the temp
         * folder, or downloads it into the audio folder, and plays once that finishes. The button
         * is hidden and disabled during the download so it cannot be tapped twice.
         */
        private void downloadAndPlayCellAudio(Message message, AudioViewHolder audioViewHolder, float start) {
            if (message.file == null) {
                return;
            }

            File audioFile = fileInFolder(Utils.getAudioFolderPath(), message.file.file.name);
            File f = fileInFolder(Utils.getTempFolderPath(), message.file.file.name);
            if (audioFile == null || f == null) {
                return;
            }
            String path = audioFile.getPath();
            String temppath = f.getPath();
            if (audioFile.exists()) {
                playCellAudio(message, audioViewHolder, start);
            } else if (f.exists()) {
                UtilsFile.moveOrCopyFile(temppath, path, true, new Utils.CopyFileListenerAbs() {
                    @Override
                    public void onFinish(String copiedFilePath) {
                        super.onFinish(copiedFilePath);
                        audioViewHolder.pbAudioDownload.setVisibility(View.GONE);
                        audioViewHolder.ibPlayPause.setVisibility(View.VISIBLE);
                        audioViewHolder.ibPlayPause.setClickable(true);
                        playCellAudio(message, audioViewHolder, start);
                    }
                });
            } else {
                audioViewHolder.pbAudioDownload.setVisibility(View.VISIBLE);
                audioViewHolder.ibPlayPause.setVisibility(View.INVISIBLE);
                audioViewHolder.ibPlayPause.setClickable(false);
                DownloadFileManager.downloadFileById(context, message.file.file.id, audioFile, new DownloadFileManager.OnDownloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCancelDownload() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSetMax(int max) {

                    }

                    @Override
                    public void onFinishDownload() {
                        // The UI is touched only while the hosting activity is still alive, and
                        // always on its UI thread.
                        if (context instanceof Activity && !((Activity) context).isFinishing()) {
                            ((Activity) context).runOnUiThread(() -> {
                                audioViewHolder.pbAudioDownload.setVisibility(View.GONE);
                                audioViewHolder.ibPlayPause.setVisibility(View.VISIBLE);
                                audioViewHolder.ibPlayPause.setClickable(true);
                                playCellAudio(message, audioViewHolder, start);
                            });
                        }
                    }

                    @Override
                    public void onResponse(boolean success, String path) {
                        // On failure the button is restored and any playback state reset. A
                        // success is handled by onFinishDownload.
                        if (!success) {
                            audioViewHolder.pbAudioDownload.setVisibility(View.GONE);
                            audioViewHolder.ibPlayPause.setVisibility(View.VISIBLE);
                            audioViewHolder.ibPlayPause.setClickable(true);
                            stopCellAudio();
                        }
                    }
                });
            }
        }


        /**
         * Any previous player is released before a new one is created, so only one plays.
         * prepare() runs synchronously on the calling thread. Any exception is logged and the
         * playback state is reset.
         */
        private void playCellAudio(Message message, AudioViewHolder audioViewHolder, float start) {
            try {
                File audioFile = fileInFolder(Utils.getAudioFolderPath(), message.file.file.name);
                if (audioFile == null) {
                    return;
                }
                String path = audioFile.getPath();
                // Records this row's button and seek bar as active, so stopCellAudio resets them
                // even if another holder calls it.
                activeAudioButton = audioViewHolder.ibPlayPause;
                activeSeekBar = audioViewHolder.sbAudio;
                isMyButtonActive = message.isFromUser(myUser);
                if (player != null) {
                    player.release();
                    player = null;
                }
                player = new MediaPlayer();
                player.setDataSource(path);
                player.prepare();
                player.start();
                activeAudioButton.setImageResource(R.drawable.ic_pause_gray_36);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        audioViewHolder.tvAudio.setText(audioViewHolder.totalDuration);
                        stopCellAudio();
                    }
                });
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        final int duration = mediaPlayer.getDuration();
                        // Sets the seek bar max to the duration in milliseconds and seeks to the
                        // start fraction of it. The timer runs over the remaining time with a tick
                        // about every 33 ms, and elapsed equals the duration minus the time left.
                        // For example, with a duration of 60000 and a start of 0.5, position 30000
                        // gives a 30000 ms timer whose first tick shows 30000.
                        activeSeekBar.setMax(duration);
                        int position = 0;
                        if (start > 0) {
                            position = (int) (duration * start);
                            player.seekTo(position);
                        }
                        final int currentPosition = position;
                        timerPlayer = new CountDownTimer(duration - currentPosition, 33) {

                            public void onTick(long millisUntilFinished) {
                                long elapsed = duration - millisUntilFinished;
                                audioViewHolder.sbAudio.setProgress((int) elapsed);
                            }

                            public void onFinish() {
                            }
                        };

                        timerPlayer.start();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                if (player != null) {
                    player.release();
                    player = null;
                }
                stopCellAudio();
            }
        }

        /**
         * Clears isPlayingItem on every message, releases the shared player, cancels the progress
         * timer, and resets whichever row was last active to its play icon and an empty seek bar
         * (0 of 100).
         */
        private void stopCellAudio() {
            for (Message m : data) {
                m.isPlayingItem = false;
            }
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
            if (activeAudioButton != null) {
                if (isMyButtonActive) {
                    activeAudioButton.setImageResource(R.drawable.ic_play_gray_36);
                } else {
                    activeAudioButton.setImageResource(R.drawable.ic_play_gray_36);
                }
            }
            if (activeSeekBar != null) {
                activeSeekBar.setProgress(0);
                activeSeekBar.setMax(100);
            }
        }
    }

    /**
     * Shows a shared contact's name from its vCard. The phone number is matched against the
     * contacts list: a match shows that user's avatar and the message action, and no match shows
     * the default avatar and the add-to-contacts action.
     */
    public class ContactViewHolder extends BaseViewHolder {
        RoundedImageView ivAvatar;
        TextView tvContactName;
        TextView tvContactAction;
        public ContactViewHolder(View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvContactName = view.findViewById(R.id.tvContactName);
            tvContactAction = view.findViewById(R.id.tvContactAction);
        }

        public void bindItem(int position) {
            super.bindItem(position);
            String[] contact = VCardParser.getNameAndFirstPhoneAndFirstEmail(message.getDecryptedMessage(), context.getString(R.string.no_name));
            tvContactName.setText(contact[0]);
            ContactsSingleton.getInstance().getContactWithFormattedNumber(contact[1], new ContactsSingleton.GetContact() {
                @Override
                public void getContact(ContactModel contactModel) {
                    if (contactModel != null) {
                        UtilsImage.setImage(Utils.getAvatarUrl(contactModel.userFromServer), ivAvatar, true, null, null, R.drawable.ic_avatar_contact);
                        tvContactAction.setText(R.string.message);
                    } else {
                        ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
                        tvContactAction.setText(R.string.add_to_contacts);
                    }
                }
            });
        }
    }

    /**
     * Row for call records. Text and icon are filled only when callStatus is 6 and this user did
     * not start the call. Call type 1 uses the voice icon and type 2 the video icon, and every
     * other case leaves the text empty.
     */
    public class MissedCallViewHolder extends BaseViewHolder {
        TextView tvMissedCall;
        ImageView ivMissedCallIcon;

        public MissedCallViewHolder(View view) {
            super(view);
            tvMissedCall = view.findViewById(R.id.tvMissedCall);
            ivMissedCallIcon = view.findViewById(R.id.ivMissedCallIcon);
        }

        public void bindItem(int position) {
            super.bindItem(position);
            if (message.attributes == null || message.attributes.callData == null) {
                tvMissedCall.setText("");
            } else if (message.attributes.callData.callStatus == 6 && !message.attributes.callData.isMeInitiator) {
                String text = null;
                if (message.attributes.callData.callType == 1) {
                    text = String.format(context.getString(R.string.voice_call_missed_at), message.attributes.callData.getCallTime());
                    ivMissedCallIcon.setImageResource(R.drawable.ic_missed_voice_call_18);
                } else if (message.attributes.callData.callType == 2) {
                    text = String.format(context.getString(R.string.video_call_missed_at), message.attributes.callData.getCallTime());
                    ivMissedCallIcon.setImageResource(R.drawable.ic_missed_video_call_18);
                }
                tvMissedCall.setText(text);
            } else {
                tvMissedCall.setText("");
            }
        }
    }
}
