/*
 * Creates, looks up and replaces the app's Android notification channels from
 * NotificationChannelConfiguration values. Message and group notifications go either to a per-chat
 * channel whose id is the chat id, or to a shared channel that is created on first use from the
 * global settings read through NotificationConfiguration. The general and call channels have fixed
 * settings. A channel's sound, vibration and importance cannot be changed once it is registered,
 * so updates delete the channel and build it again. The getters return an id that callers can post
 * to, creating the channel when needed.
 */
package com.ralvaza.kamapp.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.Utils;

public class NotificationChannelManager {

    public static final int NOTIFICATION_CHANNEL_TYPE_MESSAGE = 1;
    public static final int NOTIFICATION_CHANNEL_TYPE_GROUP = 2;
    public static final int SENDING_FILES_NOTIFICATION_ID = 54321;

    /**
     * Channel ids as registered with the system. Per-chat channels use the chat id instead of
     * these.
     */
    public static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "com.ralvaza.kamapp.message";
    public static final String GROUP_NOTIFICATION_CHANNEL_ID = "com.ralvaza.kamapp.group";
    public static final String GENERAL_NOTIFICATION_CHANNEL_ID = "com.ralvaza.kamapp.general";
    public static final String CALL_NOTIFICATION_CHANNEL_ID = "com.ralvaza.kamapp.call";

    /**
     * The chosen tone as the channel's sound for instant messages; no tone is a silent channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void setTone(NotificationChannel channel, String tone) {
        if (tone != null) {
            // USAGE_NOTIFICATION_COMMUNICATION_INSTANT tags the sound as an instant-message
            // notification for the audio system.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(Uri.parse(tone), audioAttributes);
        } else {
            // A null URI gives a channel that plays no sound.
            channel.setSound(null, null);
        }
    }

    /**
     * Builds and registers a channel from the given settings, and does nothing without a
     * NotificationManager. Registering an id that already exists does not apply new sound or
     * vibration settings, which is why updateNotificationChannel deletes the channel first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String notificationChannelId, String notificationChannelName, NotificationChannelConfiguration configuration) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // preview true gives IMPORTANCE_HIGH, which lets the notification pop up as heads-up;
            // false gives IMPORTANCE_DEFAULT.
            int priority = configuration.preview ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, priority);

            setTone(notificationChannel, configuration.tone);

            // light holds the colour int itself and is used as is, with 0 turning lights off.
            // getNotificationColor is not applied here.
            if (configuration.light == 0) {
                notificationChannel.enableLights(false);
            } else {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(configuration.light);
            }

            // vibrate 0 sets the single-element pattern {0}. Other values pick a pattern through
            // getVibrationPattern, and unknown codes get the default.
            if (configuration.vibrate == 0) {
                notificationChannel.setVibrationPattern(new long[]{0});
            } else {
                notificationChannel.setVibrationPattern(NotificationConfiguration.getVibrationPattern(configuration.vibrate));
            }
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);

            manager.createNotificationChannel(notificationChannel);
        }
    }
    /**
     * Changes nothing without a NotificationManager. Both branches end in the same
     * createNotificationChannel call and differ only in the delete before it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void updateNotificationChannel(Context context, String notificationChannelId, String notificationChannelName, NotificationChannelConfiguration configuration){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel notificationChannel = manager.getNotificationChannel(notificationChannelId);
            if (notificationChannel != null) {
                //delete the existing channel and create it again with the new settings
                manager.deleteNotificationChannel(notificationChannelId);
                createNotificationChannel(context, notificationChannelId, notificationChannelName, configuration);
            } else {
                //channel doesn't exist yet, just create it
                createNotificationChannel(context, notificationChannelId, notificationChannelName, configuration);
            }
        }
    }
    /**
     * Removes the channel with this id, if there is one, and does nothing without a
     * NotificationManager.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void deleteNotificationChannel(Context context, String notificationChannelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.deleteNotificationChannel(notificationChannelId);
        }
    }
    /**
     * Returns false both when the channel is absent and when no NotificationManager is available.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean checkNotificationChannelExists(Context context, String notificationChannelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel notificationChannel = manager.getNotificationChannel(notificationChannelId);
            return notificationChannel != null;
        }
        return false;
    }
    /**
     * Returns the shared message channel id, creating the channel on first use. Its settings come
     * from the global settings with no chat id, so per-chat overrides are never used for it.
     * Returns null only when no NotificationManager is available.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getMessageNotificationChannelId(Context context) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel messageNotificationChannel = manager.getNotificationChannel(MESSAGE_NOTIFICATION_CHANNEL_ID);
            if (messageNotificationChannel != null) {
                return MESSAGE_NOTIFICATION_CHANNEL_ID;
            } else {
                NotificationChannelConfiguration channelConfiguration = NotificationConfiguration
                        .getCurrentNotificationConfiguration(null, false, false);
                int priority = channelConfiguration.preview ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
                messageNotificationChannel = new NotificationChannel(MESSAGE_NOTIFICATION_CHANNEL_ID, context.getString(R.string.message_notifications), priority);

                setTone(messageNotificationChannel, channelConfiguration.tone);

                // Unlike createNotificationChannel, this sets the light colour without calling
                // enableLights, and it switches vibration with enableVibration.
                messageNotificationChannel.setLightColor(channelConfiguration.light);

                if (channelConfiguration.vibrate == 0) {
                    messageNotificationChannel.enableVibration(false);
                } else {
                    messageNotificationChannel.enableVibration(true);
                    messageNotificationChannel.setVibrationPattern(NotificationConfiguration.getVibrationPattern(channelConfiguration.vibrate));
                }
                messageNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                messageNotificationChannel.setShowBadge(true);

                manager.createNotificationChannel(messageNotificationChannel);
                return MESSAGE_NOTIFICATION_CHANNEL_ID;
            }
        }
        return null;
    }
    /**
     * Same as getMessageNotificationChannelId, but for the shared group channel, built from the
     * global groupConfiguration under its own id and label.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getGroupNotificationChannelId(Context context) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel groupNotificationChannel = manager.getNotificationChannel(GROUP_NOTIFICATION_CHANNEL_ID);
            if (groupNotificationChannel != null) {
                return GROUP_NOTIFICATION_CHANNEL_ID;
            } else {
                NotificationChannelConfiguration channelConfiguration = NotificationConfiguration
                        .getCurrentNotificationConfiguration(null, true, false);
                int priority = channelConfiguration.preview ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
                groupNotificationChannel = new NotificationChannel(GROUP_NOTIFICATION_CHANNEL_ID, context.getString(R.string.group_notifications), priority);

                setTone(groupNotificationChannel, channelConfiguration.tone);

                groupNotificationChannel.setLightColor(channelConfiguration.light);

                if (channelConfiguration.vibrate == 0) {
                    groupNotificationChannel.enableVibration(false);
                } else {
                    groupNotificationChannel.enableVibration(true);
                    groupNotificationChannel.setVibrationPattern(NotificationConfiguration.getVibrationPattern(channelConfiguration.vibrate));
                }
                groupNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                groupNotificationChannel.setShowBadge(true);

                manager.createNotificationChannel(groupNotificationChannel);
                return GROUP_NOTIFICATION_CHANNEL_ID;
            }
        }
        return null;
    }

    /**
     * Picks the channel for a chat's notification. When the build check passes, a channel whose id
     * equals chatId is used if it exists; otherwise the shared group or message channel is
     * returned and created if needed. For example, chatId "abc" with no such channel and isGroup
     * true gives GROUP_NOTIFICATION_CHANNEL_ID. When the check fails, the constant ids are
     * returned without touching the manager.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getNotificationChannel(Context context, String chatId, boolean isGroup) {

        if (Utils.isBuildOver(Build.VERSION_CODES.N_MR1)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel messageNotificationChannel = manager.getNotificationChannel(chatId);
            if (messageNotificationChannel != null) {
                // The channel was found by chatId, so this id equals chatId.
                String notificationChannelId = manager.getNotificationChannel(chatId).getId();
                return notificationChannelId;
            } else {

                if (isGroup) {
                    return getGroupNotificationChannelId(context);
                } else {
                    return getMessageNotificationChannelId(context);
                }
            }
        } else {
            if (isGroup) {
                return GROUP_NOTIFICATION_CHANNEL_ID;
            } else {
                return MESSAGE_NOTIFICATION_CHANNEL_ID;
            }
        }
    }

    /**
     * Returns GENERAL_NOTIFICATION_CHANNEL_ID in every path. When the build check passes and the
     * channel is absent, a quiet channel is created first. Without a manager the create call does
     * nothing, but the id is still returned.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getGeneralNotificationChannel(Context context) {

        String notificationChannelId = GENERAL_NOTIFICATION_CHANNEL_ID;

        if (Utils.isBuildOver(Build.VERSION_CODES.N_MR1)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(notificationChannelId) != null) {
                notificationChannelId = manager.getNotificationChannel(notificationChannelId).getId();
            } else {
                // Fixed settings that ignore user preferences: no light, the pattern {0}, no
                // sound, and preview false, so importance is DEFAULT. popup is set here, but
                // createNotificationChannel does not read it.
                NotificationChannelConfiguration channelConfiguration = new NotificationChannelConfiguration();
                channelConfiguration.light = 0;
                channelConfiguration.popup = NotificationConfiguration.POPUP_OFF;
                channelConfiguration.preview = false;
                channelConfiguration.tone = null;
                channelConfiguration.vibrate = 0;

                createNotificationChannel(context, notificationChannelId, context.getString(R.string.general_notifications), channelConfiguration);
            }
        }

        return notificationChannelId;
    }

    /**
     * Returns CALL_NOTIFICATION_CHANNEL_ID and creates a high-importance channel on first use. Its
     * settings do not come from callConfiguration.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getCallNotificationChannel(Context context) {

        String notificationChannelId = CALL_NOTIFICATION_CHANNEL_ID;

        if (Utils.isBuildOver(Build.VERSION_CODES.N_MR1)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(notificationChannelId) != null) {
                notificationChannelId = manager.getNotificationChannel(notificationChannelId).getId();
            } else {
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId,
                        "Call notifications", NotificationManager.IMPORTANCE_HIGH);
                // VISIBILITY_PUBLIC shows the call notification's full content on the lock screen,
                // unlike the PRIVATE chat channels.
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                manager.createNotificationChannel(notificationChannel);
            }
        }

        return notificationChannelId;
    }
}
