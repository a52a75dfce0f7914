package com.ralvaza.kamapp.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * File names, extensions and the moves of files between the app's folders.
 */
public class UtilsFile {

    /**
     * Moves (a rename, or a copy and delete across file systems) or copies on a background thread;
     * the listener hears onFinish(to) or onCancel on the main thread. A null listener is allowed.
     */
    public static void moveOrCopyFile(String from, String to, boolean move, Utils.CopyFileListenerAbs listener) {
        new Thread(() -> {
            File source = new File(from);
            File target = new File(to);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            boolean ok = move && source.renameTo(target);
            if (!ok) {
                ok = copy(source, target);
                if (ok && move) source.delete();
            }
            if (listener == null) return;
            final boolean success = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (success) listener.onFinish(target.getAbsolutePath());
                else listener.onCancel();
            });
        }).start();
    }

    private static boolean copy(File from, File to) {
        if (!from.exists()) return false;
        try {
            try (java.io.FileInputStream in = new java.io.FileInputStream(from);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(to)) {
                Utils.copyStream(in, out);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return false;
        }
        return to.exists() && to.length() == from.length();
    }

    /**
     * Copies a file about to be sent into the temp "Sending" folder, named by type and time, e.g.
     * "4_1700000000000.jpg", so later edits or deletes of the original don't touch the upload.
     */
    public static void copyFileToSendingFolder(int type, String path, Utils.CopyFileListenerAbs listener) {
        String ext = Utils.getFileExt(path);
        String name = type + "_" + System.currentTimeMillis() + (ext.isEmpty() ? "" : "." + ext);
        moveOrCopyFile(path, Utils.getTempFolderPath() + "/Sending/" + name, false, listener);
    }

    /**
     * Deletes the file only when it lies in the app's temp folder; other files are left alone.
     */
    public static void deleteFileIfTemp(String path) {
        if (TextUtils.isEmpty(path)) return;
        if (path.startsWith(Utils.getTempFolderPath() + "/")) {
            new File(path).delete();
        }
    }

    /**
     * "Photo.JPG" → "Photo.jpg"; a name without a dot is returned as it is.
     */
    public static String extensionToLowerCase(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        if (dot < 0) return name;
        return name.substring(0, dot) + name.substring(dot).toLowerCase(Locale.US);
    }

    /**
     * "clip.final.mp4" → "clip.final"; a name without a dot is returned as it is.
     */
    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Extension of the Uri's content: from its mime type for content Uris, else from the path.
     */
    public static String getFileExtension(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (ext != null) return ext;
        }
        return Utils.getFileExt(uri.getPath());
    }

    /**
     * Path of a file Uri, or of the content behind a content Uri (a temp copy when the provider
     * gives no path).
     */
    public static String getPath(Activity activity, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return Utils.getImagePath(activity, uri, true);
        }
        return uri.getPath();
    }

    /**
     * Where the trimmed copy of a video goes: the temp folder, "trimmed_" and the source's name.
     */
    public static String getTrimmedVideoPath(String sourceName) {
        return Utils.getTempFolderPath() + "/trimmed_" + sourceName;
    }
}
