package com.ralvaza.kamapp.utils;

import com.ralvaza.kamapp.KamappApplication;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Launcher unread badge. The count is kept under "BADGE_NUMBERS", the preference HomeActivity
 * lowers when a chat is opened, and is never shown below zero.
 */
public class BadgeUtils {

    public static void setUnreadBadgeTo(int count) {
        count = Math.max(0, count);
        KamappApplication.getEnterpriseSharedPreferences().setCustomInt("BADGE_NUMBERS", count);
        ShortcutBadger.applyCount(KamappApplication.getAppContext(), count);
    }

    public static void changeUnreadBadgeBy(int change) {
        setUnreadBadgeTo(KamappApplication.getEnterpriseSharedPreferences().getCustomInt("BADGE_NUMBERS") + change);
    }
}
