/*
 * Shows one conversation and sends into it. On create it reads the user and the private, group or
 * room model from the intent, shows the room's stored messages, then asks the server for newer
 * pages until one comes back empty, and for older pages when the list reaches its top. Live
 * changes arrive from local broadcasts about background sends and resends, from SocketManager
 * callbacks while the screen is resumed (moved to the UI thread), and from MessageHelper's send
 * callbacks; most of them are filtered by roomId. Events of the sending bar become uploads and
 * MessageHelper sends, and the gallery, camera, file, contact and location pickers return through
 * onActivityResult. Selecting messages switches the options menu from chat actions to message
 * actions.
 */
package com.ralvaza.kamapp.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.ralvaza.kamapp.ForwardMessagesActivity;
import com.ralvaza.kamapp.GroupDetailsActivity;
import com.ralvaza.kamapp.MessageDetailsActivity;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.UserDetailsActivity;
import com.ralvaza.kamapp.api.BackgroundSendingBroadcastReceiver;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.KeyboardAwareActivity;
import com.ralvaza.kamapp.chat.adapters.ChatAdapter;
import com.ralvaza.kamapp.chat.adapters.SwipeToReplyCallback;
import com.ralvaza.kamapp.chat.media.DocumentsFragment;
import com.ralvaza.kamapp.chat.media.MediaActivity;
import com.ralvaza.kamapp.chat.utils.ChatHelper;
import com.ralvaza.kamapp.chat.utils.MessageHelper;
import com.ralvaza.kamapp.chat.utils.SeenByUtils;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.ChangeWallpaperDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.MediaPreviewActivity;
import com.ralvaza.kamapp.gallery.VideoEditHelper;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.views.EditorEditTextView;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.managers.socket.SocketManagerListener;
import com.ralvaza.kamapp.models.Attributes;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.FileModel;
import com.ralvaza.kamapp.models.GetMessagesModel;
import com.ralvaza.kamapp.models.GroupModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.ReplyMessage;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.SendTyping;
import com.ralvaza.kamapp.models.Sticker;
import com.ralvaza.kamapp.models.UploadFileResult;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.models.post_models.JustMessageIdModel;
import com.ralvaza.kamapp.models.socket_models.OnlineStatus;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.StatusPreviewActivity;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.ChatUtils;
import com.ralvaza.kamapp.utils.EmitJsonCreator;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The conversation screen. It shows the messages of one room (private chat, group or room) from
 * the local database, the server and the socket, and hosts the sending bar (ChatControlsManager)
 * whose events it turns into MessageHelper and ChatHelper calls. The extras are the ones
 * ChatUtils.parseChatIntent writes.
 */
public class ChatActivity extends KeyboardAwareActivity implements ChatControlsManager.OnChatControlsEventListener,
        ChatAdapter.OnLastItemAndOnClickListener, MessageHelper.OnSendMessageListener, SocketManagerListener {

    // Activity result codes; separate from the permission request codes of ChatControlsManager.
    private static final int REQUEST_GALLERY = 101;
    private static final int REQUEST_CAPTURE = 102;
    private static final int REQUEST_FILE = 103;
    private static final int REQUEST_CONTACT = 104;
    // LocationActivity.startLocationActivity uses request code 8.
    private static final int REQUEST_LOCATION = 8;

    public RecyclerView rvMessages;
    private ChatAdapter chatAdapter;
    private ChatControlsManager chatControlsManager;
    private MessageHelper messageHelper;
    private ChatHelper chatHelper;
    /**
     * Null until onCreateOptionsMenu runs; refreshMenu returns without doing anything until then.
     */
    private Menu menu;

    /**
     * Its roomID decides which room is shown; the screen closes if the intent has no USER extra.
     */
    private User activeUser;
    private UserModel targetUser;
    private GroupModel groupModel;
    private RoomModel roomModel;
    /**
     * Every broadcast, socket event and most send callbacks are checked against this id, so only
     * this room's messages are shown.
     */
    private String roomId;
    /**
     * The message to highlight and scroll to on open. When no explicit id is given, the id of
     * MESSAGE_MODEL is used.
     */
    private String lastMessageId;
    /**
     * The last typing state passed to sendTyping, so a new state is emitted only when it changes.
     */
    private boolean isTyping = false;
    /**
     * True while a server page request is pending; onLoadMoreItems asks for no older page
     * meanwhile.
     */
    private boolean loadingFromServer;
    /**
     * Set when an "old" page comes back empty, which stops further paging toward older messages.
     */
    private boolean oldestLoaded;

    /**
     * Opens the chat described by a ChatsModel, such as an entry of the chats list.
     */
    public static void startChatActivityWithRecentModel(Context context, ChatsModel chatsModel, Message messageModel, String lastMessageId, boolean fromPush) {
        context.startActivity(ChatUtils.parseChatIntent(context, null, null, null, chatsModel, null, null,
                messageModel, lastMessageId, fromPush, null, null, null));
    }

    /**
     * Same as the longer form with resetTop false; message, when not null, is put into the text
     * field.
     */
    public static void startChatActivityWithTargetUser(Context context, UserModel userModel, Message messageModel, String lastMessageId, boolean fromPush, String message) {
        startChatActivityWithTargetUser(context, userModel, messageModel, lastMessageId, fromPush, false, message);
    }

    /**
     * resetTop adds NEW_TASK and CLEAR_TOP, so a receiver's context can start the screen too.
     */
    public static void startChatActivityWithTargetUser(Context context, UserModel userModel, Message messageModel, String lastMessageId, boolean fromPush, boolean resetTop, String message) {
        context.startActivity(ChatUtils.parseChatIntent(context, userModel, null, null, null, null, null,
                messageModel, lastMessageId, fromPush, resetTop, message, null, null));
    }

    /**
     * Opens a room chat; message, when not null, is put into the text field.
     */
    public static void startChatActivityWithRoomModel(Context context, RoomModel roomModel, Message messageModel, String lastMessageId, boolean fromPush, String message) {
        context.startActivity(ChatUtils.parseChatIntent(context, null, null, roomModel, null, null, null,
                messageModel, lastMessageId, fromPush, message, null, null));
    }

    /**
     * Opens the chat a stored message belongs to (its roomID is used as is), e.g. a favourite.
     */
    public static void startChatActivityWithMessageModel(Context context, Message message, Message messageModel, String lastMessageId, boolean fromPush) {
        context.startActivity(ChatUtils.parseChatIntent(context, null, null, null, null, null, message,
                messageModel, lastMessageId, fromPush, null, null, null));
    }

    /**
     * Opens the chat of a newly received message (its sender, group or room).
     */
    public static void startChatActivityWithNewEnterpriseModel(Context context, Message message, Message messageModel, String lastMessageId, boolean fromPush) {
        context.startActivity(ChatUtils.parseChatIntent(context, null, null, null, null, message, null,
                messageModel, lastMessageId, fromPush, null, null, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Name and "typing…" go to the custom view that setToolbarTitle/setToolbarSubtitle fill.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The custom view holds the chat name and the typing line, which setToolbarTitle and
        // setToolbarSubtitle fill.
        getSupportActionBar().setCustomView(R.layout.layout_chat_toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Intent intent = getIntent();
        activeUser = intent.getParcelableExtra("USER");
        targetUser = intent.getParcelableExtra("TARGET_USER");
        groupModel = intent.getParcelableExtra("GROUP");
        roomModel = intent.getParcelableExtra("ROOM");
        lastMessageId = intent.getStringExtra("LAST_MESSAGE_ID");
        // Without the user there is no room id to load, so the screen closes at once.
        if (activeUser == null) {
            finish();
            return;
        }
        roomId = activeUser.roomID;

        if (targetUser != null) {
            // The contact's display name is preferred and the account name is the fallback when it
            // is empty.
            setToolbarTitle(TextUtils.isEmpty(targetUser.displayName) ? targetUser.name : targetUser.displayName);
        } else if (groupModel != null) {
            setToolbarTitle(groupModel.name);
        } else if (roomModel != null) {
            setToolbarTitle(roomModel.name);
        }

        rvMessages = findViewById(R.id.rvMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom of the screen, as chats
        // usually show.
        layoutManager.setStackFromEnd(true);
        rvMessages.setLayoutManager(layoutManager);
        // chatType as in ChatsModel: 1 private, 2 group, 3 room. Names show only outside private chats.
        int chatType = targetUser != null ? 1 : (groupModel != null ? 2 : 3);
        chatAdapter = new ChatAdapter(new ArrayList<>(), activeUser, this, chatType);
        chatAdapter.setLastItemListener(this);
        // Null outside private chats.
        chatAdapter.setPrivateChatUser(targetUser);
        rvMessages.setAdapter(chatAdapter);
        // A swipe on a message reaches onItemSwipeActivated, which starts a reply.
        new ItemTouchHelper(new SwipeToReplyCallback(chatAdapter)).attachToRecyclerView(rvMessages);

        messageHelper = new MessageHelper(this, this);
        chatHelper = new ChatHelper();
        chatControlsManager = new ChatControlsManager(this, activeUser, false, ChatControlsManager.ManagerContext.CHAT, this);
        chatControlsManager.afterNewChatData();
        String messageString = intent.getStringExtra("MESSAGE_STRING");
        // Text handed over by a start method, e.g. shared from another screen, is put into the
        // text field.
        if (messageString != null) {
            chatControlsManager.setMessageText(messageString);
        }
        Message messageModel = intent.getParcelableExtra("MESSAGE_MODEL");
        // An explicit LAST_MESSAGE_ID wins; otherwise the id of the message the chat was opened
        // with is used.
        if (lastMessageId == null && messageModel != null) {
            lastMessageId = messageModel._id;
        }

        setWallpaper();
        loadMessages();

        // The four UNDELIVERED actions carry a single MESSAGE_MODEL extra, while the
        // BackgroundSendingBroadcastReceiver actions use its own extras; all of them are handled
        // in messagesReceiver. The receiver is registered only after the checks above pass and is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(BackgroundSendingBroadcastReceiver.ACTION_MESSAGE_UPDATED);
        filter.addAction(BackgroundSendingBroadcastReceiver.ACTION_LOCAL_MESSAGE_ADDED);
        filter.addAction("UNDELIVERED_MESSAGE_START_SENDING_FROM_CONNECTIVITY_RECEIVER");
        filter.addAction("UNDELIVERED_MESSAGE_SENT_FROM_CONNECTIVITY_RECEIVER");
        filter.addAction("UNDELIVERED_MESSAGE_NOT_SENT_FROM_CONNECTIVITY_RECEIVER");
        filter.addAction("UNDELIVERED_MESSAGE_PROGRESS_FROM_CONNECTIVITY_RECEIVER");
        LocalBroadcastManager.getInstance(this).registerReceiver(messagesReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesReceiver);
        super.onDestroy();
    }

    /**
     * Messages of this room changed outside the screen: acknowledged or failed sends
     * (BackgroundSendingBroadcastReceiver) and the resends of OfflineFeatureHelper. A message not
     * shown yet, such as a text sent through MessageHelper, is added.
     */
    private final BroadcastReceiver messagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<Message> messages = new ArrayList<>();
            if (BackgroundSendingBroadcastReceiver.ACTION_MESSAGE_UPDATED.equals(intent.getAction())) {
                ArrayList<Message> updated = intent.getParcelableArrayListExtra(BackgroundSendingBroadcastReceiver.EXTRA_MESSAGES);
                if (updated != null) messages.addAll(updated);
            } else if (BackgroundSendingBroadcastReceiver.ACTION_LOCAL_MESSAGE_ADDED.equals(intent.getAction())) {
                // The extra may be missing; the null is skipped by the room check below.
                messages.add(intent.getParcelableExtra(BackgroundSendingBroadcastReceiver.EXTRA_MESSAGE));
            } else {
                Message message = intent.getParcelableExtra("MESSAGE_MODEL");
                if (message == null) return;
                if ("UNDELIVERED_MESSAGE_NOT_SENT_FROM_CONNECTIVITY_RECEIVER".equals(intent.getAction())) {
                    // The not-sent action gets status -2, and the progress action copies PROGRESS
                    // (0 when absent) into the message before it is merged.
                    message.status = -2;
                } else if ("UNDELIVERED_MESSAGE_PROGRESS_FROM_CONNECTIVITY_RECEIVER".equals(intent.getAction())) {
                    message.currentProgress = intent.getIntExtra("PROGRESS", 0);
                }
                messages.add(message);
            }
            boolean added = false;
            for (Message message : messages) {
                // Messages of other rooms and missing messages are dropped here.
                if (message != null && roomId.equals(message.roomID)) {
                    chatAdapter.addMessageIfNotExists(message);
                    added = true;
                }
            }
            // Scrolls only when at least one message belonged to this room.
            if (added) scrollToBottom();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Set to whichever of the three models this chat has; onPause does not clear it.
        UserSingleton.getInstance().objectForChatActivity = targetUser != null ? targetUser : (groupModel != null ? groupModel : roomModel);
        // Socket events reach this screen only while it is resumed; onPause removes the listener.
        SocketManager.getInstance().setKamappListener(this);
        chatControlsManager.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another screen, e.g. the media preview, which stores a changed star in
        // MessageJsonDB.
        MessageJsonDB.getMessagesAsync(roomId, messages -> {
            // The whole list is redrawn because any stored message may have changed while another
            // screen was in front.
            chatAdapter.updateMessages(messages);
            chatAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onPause() {
        chatControlsManager.onPause();
        SocketManager.getInstance().setKamappListener(null);
        // Tells the other side that typing has stopped; sendTyping emits only if the last state
        // sent was typing.
        sendTyping(false);
        super.onPause();
    }

    @Override
    protected void onKeyboardHeightChanged(int keyboardHeight) {
        // Called from KeyboardAwareActivity.onCreate before the sending bar exists.
        if (chatControlsManager != null) {
            chatControlsManager.setKeyboardHeight(keyboardHeight);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes whatever the sending bar has open, then clears a selection, and only
        // then leaves the screen.
        if (chatControlsManager.onBackPressed()) return;
        if (!getSelectedMessages().isEmpty()) {
            clearSelection();
            return;
        }
        super.onBackPressed();
    }

    private void setWallpaper() {
        ImageView ivWallpaper = findViewById(R.id.ivWallpaper);
        // The wallpaper is one of three kinds: an image from the gallery, a solid colour, or none.
        // Any other value keeps the layout's own background.
        int type = ChangeWallpaperDialog.getWallpaperType();
        String data = ChangeWallpaperDialog.getWallpaperData();
        if (type == ChangeWallpaperDialog.WALLPAPER_GALLERY && !TextUtils.isEmpty(data)) {
            Glide.with(this).load(data).into(ivWallpaper);
        } else if (type == ChangeWallpaperDialog.WALLPAPER_SOLID && !TextUtils.isEmpty(data)) {
            try {
                // The colour is stored either as a "#" colour string or as a decimal integer.
                // Integer.parseInt throws NumberFormatException, which extends
                // IllegalArgumentException, so one catch covers both parse failures.
                ivWallpaper.setImageDrawable(new ColorDrawable(data.startsWith("#") ? Color.parseColor(data) : Integer.parseInt(data)));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (type == ChangeWallpaperDialog.WALLPAPER_NONE) {
            ivWallpaper.setImageDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    //region messages

    private void loadMessages() {
        // The stored messages come back asynchronously, so the callback first checks whether the
        // screen is already closing.
        MessageJsonDB.getMessagesAsync(roomId, messages -> {
            if (isFinishing()) return;
            chatAdapter.setMessages(messages);
            int position = -1;
            // The loop keeps the last index whose id matches and does not run at all when
            // lastMessageId is empty, so without a match the list opens at the bottom.
            for (int i = 0; i < messages.size() && !TextUtils.isEmpty(lastMessageId); i++) {
                if (lastMessageId.equals(chatAdapter.getItem(i)._id)) position = i;
            }
            if (position >= 0) {
                chatAdapter.setSelectedMessageId(lastMessageId);
                rvMessages.scrollToPosition(position);
            } else {
                scrollToBottom();
            }
            markSeen(messages);
            // Server paging starts from the newest message now in the adapter.
            loadFromServer(chatAdapter.getNewestMessageId(), "new");
        });
        // Opening the chat resets the room's unread count at once, without waiting for the load.
        RecentJsonDB.updateUnreadToZero(roomId, null);
    }

    /**
     * Fetches the room's messages from the server: those after the newest shown ("new"; "0" gives
     * the latest page) until none is left, or one page before the oldest ("old"). They are stored,
     * merged into the list and marked seen.
     */
    private void loadFromServer(String messageId, String direction) {
        // Set for both directions, so onLoadMoreItems waits until any request has finished.
        loadingFromServer = true;
        RetrofitClient.kamapp().getMessages(roomId, messageId, direction, NetworkUtils.getHeaders(this)).enqueue(new CustomResponse<GetMessagesModel>(this, false, false) {
            @Override
            public void onCustomSuccess(Call<GetMessagesModel> call, Response<GetMessagesModel> response) {
                super.onCustomSuccess(call, response);
                loadingFromServer = false;
                // Assumes a successful response always has a body with data.
                List<Message> messages = response.body().data.messages;
                if (isFinishing()) return;
                // Pages are stored in MessageJsonDB even when the screen is closing, after the
                // flag has been cleared.
                MessageJsonDB.addMessagesList(messages, null);
                if ("old".equals(direction)) {
                    // An empty page of older messages marks the start of the conversation, so
                    // paging toward older messages stops.
                    oldestLoaded = messages.isEmpty();
                    chatAdapter.addMessages(messages, true);
                } else {
                    chatAdapter.addLatestMessagesWithCheck(messages);
                    if (!messages.isEmpty()) {
                        scrollToBottom();
                        // Each non-empty page of newer messages asks for the next one from the new
                        // newest id. For example, two pages of unseen messages take three
                        // requests, and the third, empty one ends the chain.
                        loadFromServer(chatAdapter.getNewestMessageId(), "new");
                    }
                }
                markSeen(messages);
            }

            @Override
            public void onCustomFailed(Call<GetMessagesModel> call, Response<GetMessagesModel> response) {
                super.onCustomFailed(call, response);
                // Clearing the flag on failure lets paging try again on the next scroll to the
                // top.
                loadingFromServer = false;
            }

            @Override
            public void onFailure(Call<GetMessagesModel> call, Throwable t) {
                super.onFailure(call, t);
                loadingFromServer = false;
            }

            @Override
            public void onNewToken() {
                // After a token refresh the same request is sent again with the same id and
                // direction.
                loadFromServer(messageId, direction);
            }
        });
    }

    private void scrollToBottom() {
        // Does nothing on an empty list, where position -1 would be invalid.
        if (chatAdapter.getItemCount() > 0) {
            rvMessages.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Tells the server which shown messages the user has now seen.
     */
    private void markSeen(List<Message> messages) {
        // Needs a connected socket; otherwise nothing is sent and this method does not try again
        // later.
        if (!SocketManager.getInstance().isEnterpriseSocketConnect()) return;
        List<String> unSeen = SeenByUtils.getUnSeenMessages(messages, activeUser);
        // Messages without a server id give null entries, which are removed before the ids are
        // sent.
        unSeen.removeAll(Collections.singleton((String) null));
        if (unSeen.isEmpty()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("messageIDs", new JSONArray(unSeen));
            json.put("userID", activeUser.userID);
            // One openMessage event carries all ids plus the viewer's userID.
            SocketManager.getInstance().emitEnterpriseMessage("openMessage", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendTyping(boolean typing) {
        // isTyping is updated even when the socket is down, so a typing state that could not be
        // sent is not emitted again.
        if (typing == isTyping || activeUser == null) return;
        isTyping = typing;
        if (!SocketManager.getInstance().isEnterpriseSocketConnect()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("userID", activeUser.userID);
            // 1 means typing and 0 stopped, the same values onTyping(SendTyping) reads from other
            // users.
            json.put("type", typing ? 1 : 0);
            json.put("roomID", roomId);
            json.put("userName", activeUser.name);
            SocketManager.getInstance().emitEnterpriseMessage("sendTyping", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendFileMessage(FileModel file, String description) {
        // An empty description sends the file alone; otherwise the description goes with it.
        if (TextUtils.isEmpty(description)) {
            messageHelper.sendFile(file, roomId);
        } else {
            messageHelper.sendFile(file, description, roomId);
        }
    }

    /**
     * Uploads the picked or captured media (videos trimmed, with their preview) and sends one
     * message per file.
     */
    private void sendGalleryFiles(ArrayList<GalleryFile> files) {
        // Each file is uploaded on its own, and its message is sent when that upload finishes.
        // Errors, failed compression and cancels send nothing.
        if (files == null) return;
        for (GalleryFile file : files) {
            if (Utils.isPathVideo(file.path)) {
                // Cut to the editor's trim window and given a preview frame first, as statuses are.
                VideoEditHelper.prepareVideoForUpload(file, new VideoEditHelper.PrepareVideoListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onThumb(String thumbName, String thumbPath) {
                    }

                    @Override
                    public void onCompressError() {
                    }

                    @Override
                    public void onFinish(GalleryFile videoFile, String compressedFilePath, String thumbPath) {
                        chatHelper.uploadVideo(compressedFilePath, thumbPath, ChatActivity.this, new ChatHelper.ResponseUploadMulti() {
                            @Override
                            public void onResponseWithData(FileModel result) {
                                // The description of the file the user picked is used, not the one
                                // of the prepared copy.
                                sendFileMessage(result, file.description);
                            }

                            @Override
                            public void onResponseError(String pathOriginal) {
                            }

                            @Override
                            public void onCanceled(String filePath) {
                            }
                        });
                    }
                });
            } else {
                // Every file that is not detected as a video is uploaded as an image (type 4).
                uploadAndSend(4, file.path, file.description);
            }
        }
    }

    /**
     * type as ChatHelper.uploadFile takes it: 1 audio, 2 video, 3 document, 4 image.
     */
    private void uploadAndSend(int type, String path, String description) {
        chatHelper.uploadFile(type, path, this, null, new ChatHelper.ResponseUpload() {
            @Override
            public void onResponseWithData(UploadFileResult result) {
                sendFileMessage(result.data, description);
            }

            @Override
            public void onResponseError(String pathOriginal) {
            }

            @Override
            public void onCanceled(String filePath) {
            }
        });
    }

    private void sendContact(Uri contactUri) {
        // The picked contact's lookup key is read first; a missing contact ends the method without
        // sending.
        try (Cursor cursor = getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return;
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, cursor.getString(0));
            AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
            // The whole vCard text becomes the message body.
            String vCard = new String(Utils.readBytes(fd.createInputStream()));
            Message message = new Message();
            message.fillMessageForSend(activeUser, vCard, 4, null, null);
            message.attributes = new Attributes();
            messageHelper.sendMessage(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than the five of this screen go to super, so other screens' results are not
        // swallowed.
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAPTURE && requestCode != REQUEST_FILE
                && requestCode != REQUEST_CONTACT && requestCode != REQUEST_LOCATION) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled picker or a result without data sends nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == REQUEST_GALLERY) {
            // The gallery returns its picks as selectedMedia, while the camera returns
            // PATHS_TO_UPLOAD.
            sendGalleryFiles(data.getParcelableArrayListExtra("selectedMedia"));
        } else if (requestCode == REQUEST_CAPTURE) {
            sendGalleryFiles(data.getParcelableArrayListExtra("PATHS_TO_UPLOAD"));
        } else if (requestCode == REQUEST_FILE) {
            // The picked content is first resolved to a path, then uploaded as a document (type 3)
            // with no description.
            chatHelper.getFile(data, this, (ChatHelper.PathSelected) path -> uploadAndSend(3, path, null));
        } else if (requestCode == REQUEST_CONTACT) {
            sendContact(data.getData());
        } else {
            // LocationActivity returns the point as LATLNG and the address text as ADDRESS.
            LatLng latLng = data.getParcelableExtra("LATLNG");
            messageHelper.sendLocation(data.getStringExtra("ADDRESS"), latLng, roomId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The sending bar handles the permission codes it asked for and returns true for them; any
        // other code goes to super.
        if (!chatControlsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //endregion

    //region menu and selection

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        this.menu = menu;
        // Details open a user or a room, so the item is hidden in group chats, where neither model
        // is set.
        menu.findItem(R.id.menuDetails).setVisible(targetUser != null || roomModel != null);
        refreshMenu();
        return true;
    }

    /**
     * With no message selected the chat actions show, with calls only in private chats; with any
     * selected the message actions show instead.
     */
    private void refreshMenu() {
        if (menu == null) return;
        List<Message> selected = getSelectedMessages();
        boolean selecting = !selected.isEmpty();
        menu.setGroupVisible(R.id.groupDefault, !selecting);
        menu.findItem(R.id.menuCall).setVisible(!selecting && targetUser != null);
        menu.findItem(R.id.menuVideoCall).setVisible(!selecting && targetUser != null);
        menu.setGroupVisible(R.id.groupMessagesSelected, selecting);
        boolean single = selected.size() == 1;
        menu.findItem(R.id.menuReply).setVisible(single);
        // Info is shown only for a single message sent by the signed-in user.
        menu.findItem(R.id.menuInfo).setVisible(single && selected.get(0).isFromUser(UserSingleton.getInstance().getUser()));
        // Copy is shown only for a single text message (type 1).
        menu.findItem(R.id.menuCopy).setVisible(single && selected.get(0).type == 1);
        // A favourite needs a server id, so messages not yet sent cannot be starred.
        menu.findItem(R.id.menuFavorite).setVisible(single && !TextUtils.isEmpty(selected.get(0)._id));
    }

    /**
     * Scans the adapter's whole list on each call, so the selection is always current.
     */
    private List<Message> getSelectedMessages() {
        List<Message> selected = new ArrayList<>();
        for (Message message : chatAdapter.getData()) {
            if (message.isSelected) selected.add(message);
        }
        return selected;
    }

    private void clearSelection() {
        // An empty list unselects every message before multi-select is switched off.
        chatAdapter.checkSelected(new ArrayList<>());
        chatAdapter.setMultiSelectOn(false);
        refreshMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        List<Message> selected = getSelectedMessages();
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through onBackPressed, so it also closes an open
                // panel or a selection first.
                onBackPressed();
                return true;
            case R.id.menuCall:
                makeCall(targetUser, false);
                return true;
            case R.id.menuVideoCall:
                makeCall(targetUser, true);
                return true;
            case R.id.menuDetails:
                if (targetUser != null) {
                    UserDetailsActivity.startActivity(this, targetUser);
                } else {
                    // The details item is visible only with a target user or a room, so roomModel
                    // is not null in this branch.
                    GroupDetailsActivity.startActivity(this, roomModel, UserSingleton.userIsMe(roomModel.owner));
                }
                return true;
            case R.id.menuMedia:
                MediaActivity.start(this, targetUser, roomModel);
                return true;
            case R.id.menuReply:
                chatControlsManager.setReplyMessage(selected.get(0));
                chatControlsManager.showKeyboard();
                break;
            case R.id.menuCopy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the decrypted text, not the stored form.
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.message), selected.get(0).getDecryptedMessage()));
                break;
            case R.id.menuForward:
                ForwardMessagesActivity.start(this, new ArrayList<>(selected));
                break;
            case R.id.menuInfo:
                MessageDetailsActivity.startActivity(this, selected.get(0), targetUser);
                break;
            case R.id.menuFavorite:
                toggleFavorite(selected.get(0));
                break;
            case R.id.menuDelete:
                deleteMessages(selected);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Message actions fall through to here and end the selection; the chat actions above
        // return earlier.
        clearSelection();
        return true;
    }

    /**
     * Favourite values 2 and -2 make ChatAdapter play the star's show or hide animation once.
     */
    private void toggleFavorite(Message message) {
        // Only isFavorite 1 counts as starred, so any other value leads to an add.
        boolean add = message.isFavorite != 1;
        JustMessageIdModel body = new JustMessageIdModel(message._id);
        Call<BaseModel> call = add ? RetrofitClient.message().addToFavorite(body, NetworkUtils.getHeaders(this))
                : RetrofitClient.message().removeFromFavorites(body, NetworkUtils.getHeaders(this));
        call.enqueue(new CustomResponse<BaseModel>(this, true, true) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                message.favorite = add ? 2 : -2;
                message.isFavorite = add ? 1 : 0;
                // The change is stored so that the reload in onRestart keeps the star.
                MessageJsonDB.addMessage(message.roomID, message);
                chatAdapter.updateMessage(message);
            }

            @Override
            public void onNewToken() {
                // After a token refresh the same toggle is sent again.
                toggleFavorite(message);
            }
        });
    }

    /**
     * Only the sender may delete for everyone; the others delete their own copy.
     */
    private void deleteMessages(List<Message> messages) {
        // Deleting for everyone is offered only when every selected message was sent by this user
        // and has a server id.
        boolean allMine = true;
        for (Message message : messages) {
            if (!message.isFromUser(UserSingleton.getInstance().getUser()) || TextUtils.isEmpty(message._id)) {
                allMine = false;
            }
        }
        final boolean forAllAllowed = allMine;
        BasicDialog dialog = BasicDialog.startTwoButtonDialog(this, getString(R.string.delete_message), getString(R.string.are_you_sure));
        // When deleting for everyone is allowed, the left button deletes for this user and the
        // right one for all; otherwise they are cancel and delete for this user. Both paths run
        // from onOkClicked and onCancelClicked below.
        dialog.setButtonsText(forAllAllowed ? getString(R.string.delete_message_for_me) : getString(R.string.cancel),
                forAllAllowed ? getString(R.string.delete_message_for_all) : getString(R.string.delete_message_for_me));
        dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
            @Override
            public void onOkClicked(BasicDialog basicDialog) {
                basicDialog.dismiss();
                for (Message message : messages) {
                    if (forAllAllowed) {
                        // The deleteMessage event goes to the server, the stored message is marked
                        // deleted, and the deleted time is set so that the row is redrawn as
                        // deleted.
                        JSONObject json = EmitJsonCreator.createEmitDeleteMessage(activeUser.userID, message._id);
                        SocketManager.getInstance().emitEnterpriseMessage("deleteMessage", json);
                        MessageJsonDB.updateDeletedMessageByIdAsync(message._id, null);
                        message.deleted = System.currentTimeMillis();
                        chatAdapter.updateMessage(message);
                    } else {
                        deleteForMe(message);
                    }
                }
            }

            @Override
            public void onCancelClicked(BasicDialog basicDialog) {
                basicDialog.dismiss();
                // When both options are offered, the cancel button is the "for me" button, so it
                // deletes; otherwise it only closes the dialog.
                if (forAllAllowed) {
                    for (Message message : messages) deleteForMe(message);
                }
            }
        });
    }

    /**
     * Messages never sent have no server id and are removed by their local id; sent ones are
     * removed by _id.
     */
    private void deleteForMe(Message message) {
        if (TextUtils.isEmpty(message._id)) {
            MessageJsonDB.removeMessageByLocalIdAsync(message.localID, null);
        } else {
            MessageJsonDB.deleteMessageLocallyByIdAsync(message._id, null);
        }
        // The row leaves the list whichever of the two stores held the message.
        chatAdapter.removeDeletedMessage(message);
    }

    //endregion

    //region ChatControlsManager.OnChatControlsEventListener

    @Override
    public void onSendTextMessage(String message) {
        Message replyMessage = chatControlsManager.getReplyMessage();
        if (replyMessage == null) {
            messageHelper.sendTextMessage(message, roomId);
        } else {
            // MessageHelper has no reply form, so the reply is built here.
            Message newMessage = new Message();
            // The text is encrypted with Cryptor and sent as a text message (type 1) carrying the
            // reply data.
            newMessage.fillMessageForSend(activeUser, Cryptor.getInstance().encryptString(message), 1, null, null);
            newMessage.attributes = new Attributes();
            newMessage.attributes.replyMessageData = new ReplyMessage(replyMessage);
            // The reply is shown in the list at once, before MessageHelper sends it.
            chatAdapter.addSentMessage(newMessage);
            scrollToBottom();
            messageHelper.sendMessage(newMessage);
        }
        // The text field and the reply are cleared after both kinds of send.
        chatControlsManager.setMessageText("");
        chatControlsManager.setReplyMessage(null);
    }

    @Override
    public void onSendAudioMessage(String filePath) {
        // Audio is uploaded as type 1 with no description.
        uploadAndSend(1, filePath, null);
    }

    @Override
    public void onSendStickerMessage(Sticker sticker) {
        messageHelper.sendSticker(sticker.url, roomId);
    }

    @Override
    public void onTyping(int length) {
        // Any text in the field counts as typing, and an empty field stops it.
        sendTyping(length > 0);
    }

    @Override
    public void onKeyboardStateChanged(EditorEditTextView editText, boolean isShowing) {
        // Keeps the newest message visible above the keyboard when it opens.
        if (isShowing) scrollToBottom();
    }

    @Override
    public void onCameraButtonTakePhoto() {
        GalleryActivity.startPhotoRecord(this, REQUEST_CAPTURE);
    }

    @Override
    public void onCameraButtonRecordVideo() {
        GalleryActivity.startVideoRecord(this, 30, REQUEST_CAPTURE);
    }

    @Override
    public void onAttachmentMenuCamera() {
        onCameraButtonTakePhoto();
    }

    @Override
    public void onAttachmentMenuFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any openable file type can be picked; the result returns as REQUEST_FILE.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_FILE);
    }

    @Override
    public void onAttachmentMenuVideo() {
        onCameraButtonRecordVideo();
    }

    @Override
    public void onAttachmentMenuLocation() {
        LocationActivity.startLocationActivity(this);
    }

    @Override
    public void onAttachmentMenuGallery() {
        GalleryActivity.startGalleryActivity(this, GalleryActivity.GalleryContent.MIXED, null, 30, 30, REQUEST_GALLERY);
    }

    @Override
    public void onAttachmentMenuContact() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
    }

    @Override
    public void onPermissionDialogDismissed() {
    }

    //endregion

    //region ChatAdapter.OnLastItemAndOnClickListener

    @Override
    public void onLoadMoreItems() {
        // No request while one is pending, after the start of the conversation has been reached,
        // or when the oldest row has no server id to page from.
        if (loadingFromServer || oldestLoaded || TextUtils.isEmpty(chatAdapter.getItem(0)._id)) return;
        loadFromServer(chatAdapter.getItem(0)._id, "old");
    }

    @Override
    public void onClickItem(Message message, ImageView imageView) {
        // While any message is selected, a click only changes the selection, so the menu is
        // refreshed, and selection mode ends when nothing is left selected.
        if (!getSelectedMessages().isEmpty() || message.isSelected) {
            refreshMenu();
            if (getSelectedMessages().isEmpty()) clearSelection();
            return;
        }
        // Locations (type 3) open on a map. Files (type 2) open in the preview when they are
        // images, videos or audio and as a document otherwise.
        if (message.type == 3 && message.location != null) {
            LocationActivity.startShowLocationActivity(this, message.location.lat, message.location.lng);
        } else if (message.type == 2 && message.file != null && message.file.file != null
                && (Utils.isMimeTypeImage(message.file.file.mimeType) || Utils.isMimeTypeVideo(message.file.file.mimeType) || Utils.isMimeTypeAudio(message.file.file.mimeType))) {
            MediaPreviewActivity.startFromChat(this, targetUser, roomModel, message);
        } else if (message.type == 2 && message.file != null && message.file.file != null) {
            DocumentsFragment.openDocument(this, message);
        }
    }

    @Override
    public void onLongClick(Message message, int position) {
        // The adapter has already toggled the message's selection.
        chatAdapter.setMultiSelectOn(!getSelectedMessages().isEmpty());
        refreshMenu();
    }

    @Override
    public void onItemSwipeActivated(int position) {
        // A swipe makes the swiped message the reply and opens the keyboard.
        chatControlsManager.setReplyMessage(chatAdapter.getItem(position));
        chatControlsManager.showKeyboard();
    }

    @Override
    public void onCancelClick(Message message) {
        // Cancelling a pending send removes the message as a delete for this user.
        deleteForMe(message);
    }

    @Override
    public void onRetryClick(Message message) {
        // The status is reset to 1 and the row redrawn before the same message is sent again.
        message.status = 1;
        chatAdapter.updateMessage(message);
        messageHelper.sendMessage(message);
    }

    @Override
    public void onFavoriteClick(Message message, int position) {
        toggleFavorite(message);
    }

    @Override
    public void onReplyMessageClick(ReplyMessage replyMessageData, int position) {
        // A negative position means the replied-to message is not in the list, so nothing is
        // highlighted.
        if (position < 0) return;
        chatAdapter.setSelectedMessageId(replyMessageData._id);
        chatAdapter.notifyItemChanged(position);
        rvMessages.scrollToPosition(position);
    }

    @Override
    public void onStatusClick(Status statusData) {
        StatusPreviewActivity.start(this, statusData);
    }

    //endregion

    //region MessageHelper.OnSendMessageListener

    @Override
    public void onSendMessageSocketSuccess(Message message) {
        // Added without a room check, unlike the API success and failure callbacks below.
        chatAdapter.addSentMessage(message);
    }

    @Override
    public void onSendMessageApiSuccess(Message message) {
        // Only messages of this room are added and scrolled to.
        if (roomId.equals(message.roomID)) {
            chatAdapter.addSentMessage(message);
            scrollToBottom();
        }
    }

    @Override
    public void onSendMessagesSocketSuccess(List<Message> message) {
        chatAdapter.addSentMessages(message);
    }

    @Override
    public void onSendMessagesApiSuccess(List<Message> message) {
        chatAdapter.addSentMessages(message);
    }

    @Override
    public void onSendMessageFailure(Message messageFailed) {
        if (roomId.equals(messageFailed.roomID)) {
            chatAdapter.addSentMessage(messageFailed);
        }
    }

    @Override
    public void onSendMessagesFailure(List<Message> messagesFailed) {
        chatAdapter.addSentMessages(messagesFailed);
    }

    //endregion

    //region SocketManagerListener (callbacks may come from the socket thread)

    @Override
    public void onConnect() {
    }

    @Override
    public void onSocketError(int code) {
    }

    @Override
    public void onSocketFailed() {
    }

    @Override
    public void onMessageReceived(Message message) {
        // Socket callbacks may come from the socket thread, so all list work is moved to the UI
        // thread.
        runOnUiThread(() -> {
            if (message == null || !roomId.equals(message.roomID)) return;
            chatAdapter.addMessageIfNotExists(message);
            scrollToBottom();
            List<Message> received = new ArrayList<>();
            received.add(message);
            // The user is looking at the chat, so the new message is marked seen and the unread
            // count reset.
            markSeen(received);
            RecentJsonDB.updateUnreadToZero(roomId, null);
        });
    }

    @Override
    public void onMessagesUpdated(List<Message> enterpriseMessages) {
        runOnUiThread(() -> {
            List<Message> ofThisRoom = new ArrayList<>();
            for (Message message : enterpriseMessages) {
                if (roomId.equals(message.roomID)) ofThisRoom.add(message);
            }
            // Only this room's messages are passed on to the adapter.
            chatAdapter.updateMessages(ofThisRoom);
        });
    }

    @Override
    public void onTyping(SendTyping typing) {
        runOnUiThread(() -> {
            // Typing in other rooms and the user's own typing echo are ignored; type 1 shows the
            // typing text, and any other value clears it.
            if (typing == null || !roomId.equals(typing.roomID) || UserSingleton.userIsMe(typing.userID)) return;
            setToolbarSubtitle(typing.type == 1 ? getString(R.string.typing) : "");
        });
    }

    @Override
    public void onNewUser(Object... data) {
    }

    @Override
    public void onUserLeft(User user) {
    }

    @Override
    public void onUserOnlineStatusChange(OnlineStatus onlineStatus) {
    }

    //endregion
}
