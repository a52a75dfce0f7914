/*
 * Compile-time feature switches for the app. Because each is a static final boolean, any code that
 * branches on one is fixed when the app is built, and changing a value requires rebuilding.
 */
package com.ralvaza.kamapp.utils;

public class GlobalUtils {
    public static final boolean IS_CALL_ENABLED = true;
    public static final boolean IS_MUTE_ENABLED = true;
    public static final boolean IS_MUTE_FOR_SELECTED_TIME_ENABLED = false;
    public static final boolean IS_BLOCK_ENABLED = true;
    public static final boolean IS_RE_LOGIN_ENABLED = true;
    public static final boolean IS_UPDATE_MESSAGE_ENABLED = false;
    public static final boolean IS_ENCRYPTION_ENABLED = true;
    public static final boolean SHOW_ACTIVITY_PREVIEW = true;
    public static final boolean SAVE_CACHE_TO_VISIBLE_FOLDER = false;
    public static final boolean ENABLE_SMS_SIGN_UP = true;
}
