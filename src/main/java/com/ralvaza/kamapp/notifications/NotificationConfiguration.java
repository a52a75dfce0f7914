/*
 * Holds the user's notification preferences: a master flag plus one
 * NotificationChannelConfiguration each for messages, groups and calls. They are stored as Gson
 * JSON in the enterprise shared preferences, under a global key or a per-chat key. Readers try the
 * per-chat value first, then the global one, then the constructor defaults. Static helpers turn
 * stored integer codes into vibration patterns, colour ints and popup modes.
 */
package com.ralvaza.kamapp.notifications;

import android.graphics.Color;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvaza.kamapp.KamappApplication;

import java.io.Serializable;

/**
 * Gson object for storing notification configuration
 */

public class NotificationConfiguration implements Serializable {

    /**
     * Popup modes returned by getNotificationPopup, which maps stored codes 1 to 3 onto the same
     * values.
     */
    public static final int POPUP_ONLY_WHEN_SCREEN_ON = 1;
    public static final int POPUP_ONLY_WHEN_SCREEN_OFF = 2;
    public static final int POPUP_ALWAYS = 3;
    public static final int POPUP_OFF = -1;

    /**
     * Vibration codes kept in NotificationChannelConfiguration.vibrate; 0 is the off value that
     * NotificationChannelManager checks for.
     */
    public static final int VIBRATION_DEFAULT = 1;
    public static final int VIBRATION_OFF = 0;
    public static final int VIBRATION_SHORT = 2;
    public static final int VIBRATION_LONG = 3;

    /**
     * Android vibration patterns alternate wait and vibrate times in milliseconds, starting with a
     * wait, so {250, 250} waits 250 ms and then vibrates for 250 ms.
     */
    public static final long[] VIBRATION_PATTERN_OFF = new long[]{0};
    public static final long[] VIBRATION_PATTERN_DEFAULT = new long[]{250, 250};
    public static final long[] VIBRATION_PATTERN_SHORT = new long[]{125, 125};
    public static final long[] VIBRATION_PATTERN_LONG = new long[]{500, 500};

    public boolean notificationsEnabled;

    public NotificationChannelConfiguration messageConfiguration;
    public NotificationChannelConfiguration groupConfiguration;
    public NotificationChannelConfiguration callConfiguration;

    /**
     * Defaults used when nothing is stored. Gson also builds objects through this no-argument
     * constructor, so fields missing from stored JSON keep these values.
     */
    public NotificationConfiguration() {

        notificationsEnabled = true;

        messageConfiguration = new NotificationChannelConfiguration();
        // Messages and groups get the system default notification sound, default vibration, popup
        // code 0, light 1 and preview on.
        messageConfiguration.tone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        messageConfiguration.vibrate = VIBRATION_DEFAULT;
        messageConfiguration.popup = 0;
        messageConfiguration.light = 1;
        messageConfiguration.preview = true;

        groupConfiguration = new NotificationChannelConfiguration();
        groupConfiguration.tone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        groupConfiguration.vibrate = VIBRATION_DEFAULT;
        groupConfiguration.popup = 0;
        groupConfiguration.light = 1;
        groupConfiguration.preview = true;

        callConfiguration = new NotificationChannelConfiguration();
        // Only tone and vibration are set for calls, so popup and light stay 0 and preview stays
        // false.
        callConfiguration.tone = Settings.System.DEFAULT_RINGTONE_URI.toString();
        callConfiguration.vibrate = VIBRATION_DEFAULT;
    }

    /**
     * Maps a vibration code to one of the shared pattern arrays. Unknown codes fall back to the
     * default, so 7 returns {250, 250}.
     */
    public static long[] getVibrationPattern(int vibrationType) {

        switch (vibrationType) {

            case VIBRATION_OFF:
                return VIBRATION_PATTERN_OFF;
            case VIBRATION_DEFAULT:
                return VIBRATION_PATTERN_DEFAULT;
            case VIBRATION_SHORT:
                return VIBRATION_PATTERN_SHORT;
            case VIBRATION_LONG:
                return VIBRATION_PATTERN_LONG;
            default:
                return VIBRATION_PATTERN_DEFAULT;
        }
    }

    /**
     * With a chat id such as "42", reads "GLOBAL_NOTIFICATION_SETTINGS_42" and falls back to the
     * global key when that is empty, then to a fresh default object when both are empty. isGroup
     * is checked before isCall, so passing both returns the group settings. Each call parses the
     * JSON again, so changing the returned object does not change what is stored.
     */
    public static NotificationChannelConfiguration getCurrentNotificationConfiguration(String chatId, boolean isGroup, boolean isCall) {

        Gson gson = new Gson();
        String json = null;
        NotificationConfiguration notificationConfiguration;

        if (chatId == null) {
            json = KamappApplication.getEnterpriseSharedPreferences().
                    getCustomString("GLOBAL_NOTIFICATION_SETTINGS");
        } else {
            json = KamappApplication.getEnterpriseSharedPreferences().
                    getCustomString("GLOBAL_NOTIFICATION_SETTINGS_" + chatId);
            if (TextUtils.isEmpty(json)) {
                json = KamappApplication.getEnterpriseSharedPreferences().
                        getCustomString("GLOBAL_NOTIFICATION_SETTINGS");
            }
        }
        if (!TextUtils.isEmpty(json)) {
            notificationConfiguration = gson.fromJson(json, NotificationConfiguration.class);
        } else {
            notificationConfiguration = new NotificationConfiguration();
        }

        NotificationChannelConfiguration channelConfiguration;
        if (isGroup) {
            channelConfiguration = notificationConfiguration.groupConfiguration;
        } else if (isCall) {
            channelConfiguration = notificationConfiguration.callConfiguration;
        } else {
            channelConfiguration = notificationConfiguration.messageConfiguration;
        }

        return channelConfiguration;
    }

    /**
     * Uses the same lookup as getCurrentNotificationConfiguration and returns
     * notificationsEnabled, which is true when nothing is stored.
     */
    public static boolean areNotificationSoundsEnabled(String chatId) {

        Gson gson = new Gson();
        String json = null;
        NotificationConfiguration notificationConfiguration;

        if (chatId == null) {
            json = KamappApplication.getEnterpriseSharedPreferences().
                    getCustomString("GLOBAL_NOTIFICATION_SETTINGS");
        } else {
            json = KamappApplication.getEnterpriseSharedPreferences().
                    getCustomString("GLOBAL_NOTIFICATION_SETTINGS_" + chatId);
            if (TextUtils.isEmpty(json)) {
                json = KamappApplication.getEnterpriseSharedPreferences().
                        getCustomString("GLOBAL_NOTIFICATION_SETTINGS");
            }
        }
        if (!TextUtils.isEmpty(json)) {
            notificationConfiguration = gson.fromJson(json, NotificationConfiguration.class);
        } else {
            notificationConfiguration = new NotificationConfiguration();
        }

        return notificationConfiguration.notificationsEnabled;
    }

    /**
     * Maps a colour code to an ARGB int: 1 to 7 give white, red, yellow, green, cyan, blue and
     * magenta, 0 gives -2, and any other code gives white.
     */
    public static int getNotificationColor(int color) {

        switch (color) {

            case 0:
                return -2;
            case 1:
                return Color.WHITE;
            case 2:
                return Color.RED;
            case 3:
                return Color.YELLOW;
            case 4:
                return Color.GREEN;
            case 5:
                return Color.CYAN;
            case 6:
                return Color.BLUE;
            case 7:
                return Color.MAGENTA;
            default:
                return Color.WHITE;
        }
    }

    /**
     * Stored code 0 and unknown codes give POPUP_OFF, which is -1; 1 to 3 give the matching POPUP
     * constants.
     */
    public static int getNotificationPopup(int popup) {

        switch (popup) {

            case 0:
                return POPUP_OFF;
            case 1:
                return POPUP_ONLY_WHEN_SCREEN_ON;
            case 2:
                return POPUP_ONLY_WHEN_SCREEN_OFF;
            case 3:
                return POPUP_ALWAYS;
            default:
                return POPUP_OFF;
        }
    }
}
