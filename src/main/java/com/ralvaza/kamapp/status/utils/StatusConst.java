/*
 * Holds shared status settings: active period, text size, screen time, video length, swipe limits,
 * countdown interval, line width and a request code.
 */
package com.ralvaza.kamapp.status.utils;

public class StatusConst {
    /**
     * 1*24*60*60*1000 works out to 86,400,000 ms, one day, which still fits in int arithmetic.
     */
    public static final long DEFAULT_STATUS_ACTIVE_PERIOD = 1 * 24 * 60 * 60 * 1000;
    public static final float DEFAULT_TEXT_SIZE = 56f;
    public static final int DEFAULT_STATUS_SCREEN_TIME = 3000;
    public static final int MAX_VIDEO_STATUS_LENGTH_SECONDS = 30;

    public static final int DEFAULT_SWIPE_THRESHOLD_VELOCITY = 250;
    public static final int MIN_SWIPE_DISTANCE_Y = 150;
    public static final int DEFAULT_COUNTDOWN_INTERVAL = 10;

    public static final float LINE_WIDTH = 15F;

    public static class RequestCode {
        public static final int SELECT_STATUS_CONTACTS = 16;
    }

}
