/*
 * Tracks messages whose files are uploading, grouped by chat id, in one lazily created shared
 * instance. It also keeps a single ongoing system notification showing the total count. Every add
 * or remove refreshes that notification, which is cancelled while the chat screen is in front and
 * the app is active. Upload code calls isCanceled with a file's local path: the upload counts as
 * cancelled once no tracked message has that path. updateUploadingMessageLocalPath keeps paths
 * matching when a file moves. UploadProgressHolder and the listener types send progress and
 * completion events to whichever UI listener is current.
 */
package com.ralvaza.kamapp.chat.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.notifications.NotificationChannelManager;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class UploadFileManager {
    /**
     * A fixed id means each notify replaces the same notification and each cancel removes it.
     */
    private static final int UPLOAD_FILE_NOTIFICATION_ID = 54321;

    /**
     * Maps a chat id to that chat's uploading messages. It is null until the first add, and the
     * getters then return null.
     */
    private HashMap<String, List<Message>> uploadingMessages;

    private static UploadFileManager singleton;

    public static UploadFileManager getInstance() {
        if (singleton == null) {
            singleton = new UploadFileManager();
        }
        return singleton;
    }

    /**
     * A message already in the chat's list, judged by Message equality, is not added twice; the
     * notification is refreshed either way.
     */
    public void addMessageWithChatId(Message message, String chatId) {
        if (uploadingMessages == null) {
            uploadingMessages = new HashMap<>();
        }
        List<Message> uploadFiles = uploadingMessages.get(chatId);
        if (uploadFiles == null) {
            uploadFiles = new ArrayList<>();
        }
        if (!uploadFiles.contains(message)) {
            uploadFiles.add(message);
        }
        // Only needed when the list was just created; an existing list is already the same object
        // held in the map.
        uploadingMessages.put(chatId, uploadFiles);
        setBackgroundUploadNotification();
    }

    public void removeMessageWithChatId(Message message, String chatId) {
        if (uploadingMessages == null) return;
        List<Message> uploadFiles = uploadingMessages.get(chatId);
        if (uploadFiles != null && uploadFiles.indexOf(message) != -1) {
            uploadFiles.remove(message);
        }
        if (uploadFiles != null) {
            uploadingMessages.put(chatId, uploadFiles);
        }
        // The refresh runs even when nothing was removed, for example for an unknown chat id.
        setBackgroundUploadNotification();
    }

    public List<Message> getMessagesForChatId(String chatId) {
        if (uploadingMessages == null) {
            return null;
        }
        return uploadingMessages.get(chatId);
    }

    /**
     * Returns the live map itself, so changes made by callers alter the tracked uploads.
     */
    public HashMap<String, List<Message>> getUploadingMessages() {
        if (uploadingMessages == null) {
            return null;
        }
        return uploadingMessages;
    }

    public void updateUploadingMessageLocalPath(String previousLocalPath, String newLocalPath) {
        if (uploadingMessages == null) {
            return;
        }
        Collection<List<Message>> values = uploadingMessages.values();
        for (List<Message> value : values) {
            for (Message message : value) {
                // An empty previousLocalPath matches nothing, so no message is rewritten for it.
                if (!TextUtils.isEmpty(previousLocalPath) && message.localPath.equals(previousLocalPath)) {
                    message.localPath = newLocalPath;
                }
            }
        }
    }

    public boolean isCanceled(String uploadFileLocalPath) {
        // With nothing tracked, every path counts as cancelled. Likewise, once
        // removeMessageWithChatId drops the only message with a path, this returns true for that
        // path.
        if (uploadingMessages == null) return true;
        Collection<List<Message>> values = uploadingMessages.values();
        for (List<Message> value : values) {
            for (Message message : value) {
                if (message.localPath.equals(uploadFileLocalPath)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setBackgroundUploadNotification() {
        NotificationManager mNotificationManager = (NotificationManager) KamappApplication.getAppContext().getSystemService
                (Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Cancels when nothing was ever tracked. It also cancels when ChatActivity is the
            // recorded active activity and the app is active; all three UserSingleton checks must
            // hold for that second case.
            if (uploadingMessages == null || (UserSingleton.getInstance().activeActivityClassName != null && ChatActivity.class.getName().equals(UserSingleton.getInstance().activeActivityClassName) && UserSingleton.getInstance().isAppActive())) {
                // APP ACTIVE
                mNotificationManager.cancel(UPLOAD_FILE_NOTIFICATION_ID);
            } else {
                // APP IN BACKGROUND
                int totalUploadingMessages = 0;
                Collection<List<Message>> collectionUploading = uploadingMessages.values();
                for (List<Message> messages : collectionUploading) {
                    // Counts across all chats. For example, two uploads in one chat and one in
                    // another give 3, which is passed into the sending_files format string.
                    totalUploadingMessages = totalUploadingMessages + messages.size();
                }
                if (totalUploadingMessages == 0) {
                    mNotificationManager.cancel(UPLOAD_FILE_NOTIFICATION_ID);
                } else {
                    String mainChannelId = NotificationChannelManager.getGeneralNotificationChannel(KamappApplication.getAppContext());
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(KamappApplication.getAppContext(), mainChannelId);
                    builder.setContentTitle(KamappApplication.getAppContext().getString(R.string.app_name));
                    builder.setContentText(String.format(KamappApplication.getAppContext().getString(R.string.sending_files), totalUploadingMessages));
                    builder.setSmallIcon(R.drawable.kamapp_logo_white);
                    // An ongoing notification cannot be swiped away. The single-zero vibration
                    // pattern and the null sound ask for no buzz or tone on each refresh.
                    builder.setOngoing(true);
                    builder.setVibrate(new long[]{0L});
                    builder.setSound(null);
                    Notification notification = builder.build();
                    mNotificationManager.notify(UPLOAD_FILE_NOTIFICATION_ID, notification);
                }
            }
        }
    }

    /**
     * Gives the uploader one stable mainUploadListener whose progress calls are forwarded to the
     * current uploadListenerForChanged. initListener must run first, because mainUploadListener is
     * null until then.
     */
    public static class UploadProgressHolder {
        public UploadHolderAbstractInterface uploadListenerForChanged;
        public ChatHelper.UploadProgress mainUploadListener;

        public void initListener(UploadHolderAbstractInterface uploadListenerForChanged) {
            this.uploadListenerForChanged = uploadListenerForChanged;
            this.mainUploadListener = progress -> {
                if (UploadProgressHolder.this.uploadListenerForChanged != null) {
                    UploadProgressHolder.this.uploadListenerForChanged.onProgress(progress);
                }
            };
        }

        /**
         * Swaps the forwarding target without replacing mainUploadListener, so the uploader keeps
         * reporting to the same object. A null target drops progress.
         */
        public void changeUploadListener(UploadHolderAbstractInterface uploadListenerForChanged) {
            this.uploadListenerForChanged = uploadListenerForChanged;
        }
    }

    public interface UploadHolderInterface {
        void onProgress(int progress);

        void onError();

        void onSuccess();

        void onCanceled();

        void onSent();

        void onNotify();
    }

    /**
     * Sends error, success, cancel and sent events to onNotify, which does nothing by default.
     * Subclasses need only implement onProgress, and can override onNotify to react to any
     * outcome.
     */
    public static abstract class UploadHolderAbstractInterface implements UploadHolderInterface {

        @Override
        public void onError() {
            onNotify();
        }

        @Override
        public void onSuccess() {
            onNotify();
        }

        @Override
        public void onCanceled() {
            onNotify();
        }

        @Override
        public void onSent() {
            onNotify();
        }

        @Override
        public void onNotify() {

        }
    }
}
