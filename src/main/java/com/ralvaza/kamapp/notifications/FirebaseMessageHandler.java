/*
 * Turns FCM data pushes into either an incoming call screen or a per-chat inbox notification.
 * onMessageReceived hands the data map to the static onDataMessage, which parses it into a
 * NotificationModel and picks the branch, so it can also be driven with a plain map and any
 * Context. Message lines build up in shared preferences under the chat key, and each notify with
 * the same tag and MESSAGE_NOTIFICATION_ID replaces the previous notification with one that shows
 * every stored line.
 */
package com.ralvaza.kamapp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.NotificationModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.BadgeUtils;
import com.ralvaza.kamapp.utils.NotificationDismissedReceiver;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import java.util.Map;
import java.util.Random;

import timber.log.Timber;

/**
 * Push service. A data message carries the keys sender, message, roomId, file, location, room,
 * group (each a JSON string except roomId) and timestamp; they fill the NotificationModel parts of
 * the same names, the sender its "from" part (FCM keeps the data key "from" for itself and drops
 * it). A call push carries sender and mediaType (2 = video), as the socket's call_request does,
 * and opens the incoming call screen.
 * Any other push becomes a message notification per chat (tag roomId): its lines are kept in the
 * preference named by the room id, which NotificationDismissedReceiver removes when the
 * notification is swiped away; a tap opens HomeActivity with PUSH_DATA.
 */
public class FirebaseMessageHandler extends FirebaseMessagingService {

    /**
     * Shared by all message notifications; the tag, not this id, separates one chat's notification
     * from another's.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 90;

    private static final Random random = new Random();

    /**
     * A random number between min and max, both included.
     */
    public static int randInt(int min, int max) {
        // nextInt(n) returns 0 to n-1, so adding 1 to the span makes max reachable: randInt(0,
        // 9999999) yields one of 10,000,000 values. Used as PendingIntent request codes so a new
        // notification's intent is not matched to an earlier PendingIntent that carries older
        // extras.
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // HomeActivity sends a stored token that the server has not confirmed yet.
        KamappApplication.getEnterpriseSharedPreferences().setPushToken(token);
        KamappApplication.getEnterpriseSharedPreferences().removePreference("PUSH_TOKEN_INITIALIZED");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the data payload is read; a push without data yields an empty map, which
        // onDataMessage drops.
        onDataMessage(this, remoteMessage.getData());
    }

    /**
     * Any map with a mediaType key is treated as a call and never shows a message notification,
     * even when the sender is missing; otherwise a notification appears only when the model has a
     * message part.
     */
    public static void onDataMessage(Context context, Map<String, String> data) {
        if (data == null || data.isEmpty()) return;
        Timber.d("PUSH DATA: %s", data);

        NotificationModel model = new NotificationModel();
        // A failure in any part drops the whole push after logging, rather than showing a
        // half-filled notification.
        try {
            model.generateFromStrings(data.get("sender"), data.get("message"), data.get("roomId"),
                    data.get("file"), data.get("location"), data.get("room"), data.get("group"));
        } catch (Exception e) {
            Timber.e(e, "Unreadable push");
            return;
        }
        // The timestamp is optional; a missing or non-numeric value leaves model.timestamp as it
        // was, and the notification then uses the current time when it is not above 0.
        if (!TextUtils.isEmpty(data.get("timestamp"))) {
            try {
                model.timestamp = Long.parseLong(data.get("timestamp"));
            } catch (NumberFormatException ignored) {
            }
        }

        // Only the key's presence picks the call branch; its value only selects video for "2", so
        // "1" or "" still starts the call with false.
        if (data.containsKey("mediaType")) {
            if (model.from != null) {
                CallActivity.startIncomingCallFromPush(context, model.from.getUserModelFromThisModel(), "2".equals(data.get("mediaType")));
            }
            return;
        }

        // Pushes with neither mediaType nor a message part end here without any notification.
        if (model.message == null) return;
        showMessageNotification(context, model);
    }

    /**
     * Appends this message's line to the lines stored for the chat, posts a notification showing
     * all of them under the chat's tag (replacing the earlier one), and raises the badge by one.
     */
    private static void showMessageNotification(Context context, NotificationModel model) {
        // The mute check prefers the room id, then the group id, then the sender id; a direct
        // message with no room or group part is muted by its sender's id.
        String chatId = model.room != null ? model.room.id : (model.group != null ? model.group.id : (model.from != null ? model.from.id : null));
        // The open chat shows the message itself, and muted chats stay silent.
        if (UserSingleton.checkIsChatWithRoomIdActive(model.roomId)) return;
        if (chatId != null && UserSingleton.getInstance().mutedUsers.contains(chatId)) return;

        // A room or group part makes this true even when its name is empty; the title then stays
        // the sender's name and the text gets no sender prefix.
        boolean isGroup = model.room != null || model.group != null;
        String senderName = model.from != null && !TextUtils.isEmpty(model.from.name) ? model.from.name : context.getString(R.string.no_name);
        String title = senderName;
        String text = generateMessageText(context, model);
        if (model.room != null && !TextUtils.isEmpty(model.room.name)) {
            title = model.room.name;
            text = senderName + ": " + text;
        } else if (model.group != null && !TextUtils.isEmpty(model.group.name)) {
            title = model.group.name;
            text = senderName + ": " + text;
        }

        // The key names the preference holding the lines, the notification tag, the channel and
        // the configuration; roomId is preferred so all lines of a room gather under one key.
        String key = model.roomId != null ? model.roomId : chatId;
        String lines = KamappApplication.getEnterpriseSharedPreferences().getCustomString(key);
        // Newlines inside a message become spaces because stored lines are joined and split on \n;
        // "hi\r\nthere" is kept as the single line "hi there".
        String textLine = text.replaceAll("\\r?\\n", " ");
        lines = TextUtils.isEmpty(lines) ? textLine : lines + "\n" + textLine;
        KamappApplication.getEnterpriseSharedPreferences().setCustomString(key, lines);
        // With three stored lines the inbox shows all three, the summary reads "3" and setNumber
        // gets 3; a single line gets no summary text.
        String[] allLines = lines.split("\n");

        Intent openIntent = new Intent(context, HomeActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.putExtra("PUSH_DATA", model);
        // FLAG_ONE_SHOT lets this PendingIntent fire once; together with the random request code,
        // each notification keeps its own PUSH_DATA.
        PendingIntent contentIntent = PendingIntent.getActivity(context, randInt(0, 9999999), openIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent dismissIntent = new Intent(context, NotificationDismissedReceiver.class);
        dismissIntent.putExtra("PUSH_DATA", model);
        // The dismiss broadcast carries the same model, so the receiver can tell which chat's
        // notification was swiped away.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, randInt(0, 9999999), dismissIntent, PendingIntent.FLAG_ONE_SHOT);

        // Per-chat settings for this key; their vibrate, light and tone values feed the builder
        // below.
        NotificationChannelConfiguration configuration = NotificationConfiguration.getCurrentNotificationConfiguration(key, isGroup, false);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String line : allLines) style.addLine(line);
        style.setSummaryText(allLines.length > 1 ? String.valueOf(allLines.length) : null);

        // setWhen uses the push timestamp when above 0, else now; the lights blink 2000 ms on and
        // 5000 ms off in the configured colour.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelManager.getNotificationChannel(context, key, isGroup))
                .setSmallIcon(R.drawable.kamapp_logo_white)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setNumber(allLines.length)
                .setWhen(model.timestamp > 0 ? model.timestamp : System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(NotificationConfiguration.getVibrationPattern(configuration.vibrate))
                .setLights(NotificationConfiguration.getNotificationColor(configuration.light), 2000, 5000);
        // A sound is set only when sounds are enabled for this key and a tone is configured;
        // otherwise the builder gets none.
        if (NotificationConfiguration.areNotificationSoundsEnabled(key) && configuration.tone != null) {
            builder.setSound(Uri.parse(configuration.tone));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(key, MESSAGE_NOTIFICATION_ID, builder.build());
        }
        // Runs whether or not a notification was posted, and once per message, so the badge counts
        // messages rather than chats.
        BadgeUtils.changeUnreadBadgeBy(1);
    }

    /**
     * The line shown for a message: decrypted text, or the kind of content it carries.
     */
    static String generateMessageText(Context context, NotificationModel model) {
        NotificationModel.Message message = model.message;
        // message is non-null here because onDataMessage returns before calling when it is null.
        switch (message.type) {
            case 1:
                // Type 1 text arrives encrypted and is shown decrypted.
                return Cryptor.getInstance().decryptString(message.message);
            case 2:
                String mime = model.file != null && model.file.file != null ? model.file.file.mimeType : null;
                if (mime != null && mime.startsWith("image")) return context.getString(R.string.photo);
                if (mime != null && mime.startsWith("video")) return context.getString(R.string.video);
                if (model.file != null && model.file.file != null && !TextUtils.isEmpty(model.file.file.name)) return model.file.file.name;
                return TextUtils.isEmpty(message.message) ? context.getString(R.string.no_file) : message.message;
            case 3:
                return context.getString(R.string.location);
            case 4:
                return context.getString(R.string.contact);
            case 5:
                return context.getString(R.string.sticker);
            default:
                // Unknown types show the raw message text, or an empty line when it is null.
                return message.message != null ? message.message : "";
        }
    }
}
