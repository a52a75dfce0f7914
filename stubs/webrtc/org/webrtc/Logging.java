/*
 * Stand-in for org.webrtc.Logging (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in writes to the Android log.
 */
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }
}
