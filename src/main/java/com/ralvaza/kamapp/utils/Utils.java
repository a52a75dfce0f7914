package com.ralvaza.kamapp.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.DownloadFileManager;
import com.ralvaza.kamapp.models.AvatarModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.GroupModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.SendTyping;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Shared static helpers: the app's folders, file copies, room ids, server URLs, mime and path
 * types, dates and sizes, keyboard and build checks.
 */
public class Utils {

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "m4a", "aac", "ogg", "amr", "opus", "flac");

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Result of an asynchronous copy, delivered on the main thread. Both callbacks do nothing by
     * default.
     */
    public static abstract class CopyFileListenerAbs {
        public void onFinish(String newPath) {
        }

        public void onCancel() {
        }
    }

    //region folders

    /**
     * Root of the app's files: a Kamapp folder in its external files folder, or in its internal
     * one when there is no external storage. Each folder below is created on first use; paths
     * have no trailing slash.
     */
    private static String folder(String name) {
        Context context = KamappApplication.getAppContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        File dir = new File(root, "Kamapp/" + name);
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getImageFolderPath() {
        return folder("Images");
    }

    public static String getVideoFolderPath() {
        return folder("Video");
    }

    public static String getAudioFolderPath() {
        return folder("Audio");
    }

    public static String getDocumentsFolderPath() {
        return folder("Documents");
    }

    public static String getDownloadFolderPath() {
        return folder("Download");
    }

    public static String getStatusFolderPath() {
        return folder("Status");
    }

    public static String getAvatarImageFolderPath() {
        return folder("Avatars");
    }

    public static String getImageCacheFolderPath() {
        return folder("Cache");
    }

    public static String getTempFolderPath() {
        return folder("Temp");
    }

    public static String getTempFolderForCameraPath() {
        return folder("Temp/Camera");
    }

    public static File getTempFile(Context context, String name) {
        return new File(getTempFolderPath(), name);
    }

    /**
     * Empties the temp, camera and image cache folders (at sign-out). Saved media stay.
     */
    public static void deleteAllCacheFiles() {
        deleteContents(new File(getTempFolderPath()));
        deleteContents(new File(getImageCacheFolderPath()));
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }

    //endregion

    //region copies

    /**
     * Copies everything and closes both streams. Errors are logged, not thrown; a null output
     * only closes the input.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) {
        copyStream(inputStream, outputStream, 0, null);
    }

    /**
     * Same copy, reporting to the listener on the main thread: onStart, onSetMax(size in bytes),
     * onProgress(bytes copied so far) at each whole percent, then onFinishDownload, or
     * onCancelDownload when reading or writing fails.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream, long size, DownloadFileManager.OnDownloadListener listener) {
        boolean ok = copyAndClose(inputStream, outputStream, size, listener);
        if (listener == null) return;
        if (ok) postToMain(listener::onFinishDownload);
        else postToMain(listener::onCancelDownload);
    }

    private static boolean copyAndClose(InputStream in, OutputStream out, long size, DownloadFileManager.OnDownloadListener listener) {
        try {
            if (out == null) return false;
            if (listener != null) {
                postToMain(listener::onStart);
                postToMain(() -> listener.onSetMax((int) size));
            }
            byte[] buffer = new byte[8192];
            long total = 0;
            long lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (listener != null && size > 0 && total * 100 / size != lastPercent) {
                    lastPercent = total * 100 / size;
                    final int copied = (int) total;
                    postToMain(() -> listener.onProgress(copied));
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * The copy of copyStream with a listener, run on its own thread; at the end the listener also
     * hears onResponse(true, null).
     */
    public static void downloadFileParallel(InputStream inputStream, FileOutputStream outputStream, long size, DownloadFileManager.OnDownloadListener listener) {
        new Thread(() -> {
            boolean ok = copyAndClose(inputStream, outputStream, size, listener);
            if (listener == null) return;
            postToMain(() -> {
                if (ok) {
                    listener.onFinishDownload();
                    listener.onResponse(true, null);
                } else {
                    listener.onCancelDownload();
                }
            });
        }).start();
    }

    /**
     * Copies on a background thread; the listener hears onFinish(new path) or onCancel on the main
     * thread. A null listener is allowed.
     */
    public static void copyFileAsync(File from, File to, CopyFileListenerAbs listener) {
        new Thread(() -> {
            boolean ok = copyFile(from, to);
            if (listener == null) return;
            postToMain(() -> {
                if (ok) listener.onFinish(to.getAbsolutePath());
                else listener.onCancel();
            });
        }).start();
    }

    /**
     * Writes the stream into the file before returning: the caller reads the file right after.
     */
    public static void copyFileAsync(InputStream inputStream, File to) {
        try {
            if (!copyAndClose(inputStream, new FileOutputStream(to), 0, null)) to.delete();
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(inputStream);
        }
    }

    /**
     * Copies on a background thread; the listener hears onStart, onSetMax, onProgress and
     * onFinishDownload, then onResponse(success, path of the copy) on the main thread.
     */
    public static void copyFile(File from, File to, DownloadFileManager.OnDownloadListener listener) {
        new Thread(() -> {
            boolean ok;
            try {
                ok = copyAndClose(from, to, from.length(), listener);
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
            final boolean success = ok;
            postToMain(() -> {
                if (success) listener.onFinishDownload();
                listener.onResponse(success, to.getAbsolutePath());
            });
        }).start();
    }

    /**
     * Opens both files, closing the input again when the output cannot be opened, then copies.
     */
    private static boolean copyAndClose(File from, File to, long size, DownloadFileManager.OnDownloadListener listener) throws IOException {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out;
        try {
            out = new FileOutputStream(to);
        } catch (IOException e) {
            closeQuietly(in);
            throw e;
        }
        return copyAndClose(in, out, size, listener);
    }

    private static boolean copyFile(File from, File to) {
        try {
            File parent = to.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            return copyAndClose(from, to, 0, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(inputStream);
        }
        return out.toByteArray();
    }

    /**
     * JPEG at quality 90, PNG when the path ends in ".png"; missing folders are created.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) return;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean png = path.toLowerCase(Locale.US).endsWith(".png");
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    //endregion

    //region room ids

    /**
     * Private chat: "1-" and both user ids, the one created first leading (ties: the smaller id),
     * so both sides build the same id.
     */
    public static String generateRoomIdWithMe(String userId, long userCreated, long myCreated, String myId) {
        boolean userFirst = userCreated < myCreated || (userCreated == myCreated && userId.compareTo(myId) < 0);
        return userFirst ? "1-" + userId + "-" + myId : "1-" + myId + "-" + userId;
    }

    public static String generateRoomIdWithMe(UserModel user, long myCreated, String myId) {
        return generateRoomIdWithMe(user._id, user.created, myCreated, myId);
    }

    public static String generateRoomIdWithGroup(GroupModel group) {
        return "2-" + group._id;
    }

    public static String generateRoomIdWithRoom(RoomModel room) {
        return "3-" + room._id;
    }

    public static String generateRoomIdWithRecentModel(ChatsModel model) {
        return model.getRoomId();
    }

    /**
     * The id the server knows a chat by: the other user's id or the room's id.
     */
    public static String getIdFromRecentModel(ChatsModel model) {
        return model.chatId;
    }

    //endregion

    //region server urls

    public static String getFileUrlFromId(String id) {
        String base = UserSingleton.getInstance().getBaseUrl();
        if (!base.endsWith("/")) base += "/";
        return base + "api/v2/file/" + id;
    }

    /**
     * An empty string when there is no name, so callers can test it with TextUtils.isEmpty.
     */
    public static String getAvatarUrl(String nameOnServer) {
        if (TextUtils.isEmpty(nameOnServer)) return "";
        return getFileUrlFromId(nameOnServer);
    }

    public static String getAvatarUrl(AvatarModel avatar) {
        if (avatar == null || avatar.thumbnail == null) return "";
        return getAvatarUrl(avatar.thumbnail.nameOnServer);
    }

    public static String getAvatarUrl(UserModel user) {
        return user == null ? "" : getAvatarUrl(user.avatar);
    }

    public static String getRoomUrl(String nameOnServer) {
        return getAvatarUrl(nameOnServer);
    }

    public static String getRoomUrl(AvatarModel avatar) {
        return getAvatarUrl(avatar);
    }

    public static String getRoomUrl(RoomModel room) {
        return room == null ? "" : getAvatarUrl(room.avatar);
    }

    public static String getGroupUrl(GroupModel group) {
        return group == null ? "" : getAvatarUrl(group.avatar);
    }

    public static String getMyAvatarUrl(String nameOnServer) {
        return getAvatarUrl(nameOnServer);
    }

    public static String getMyPictureNameOnServer() {
        return KamappApplication.getEnterpriseSharedPreferences().getCustomString("pictureUSER");
    }

    public static String getMyThumbnailNameOnServer() {
        return KamappApplication.getEnterpriseSharedPreferences().getCustomString("thumbnailUSER");
    }

    /**
     * Absolute sticker URLs are kept; a bare name is served as a file.
     */
    public static String getUrlForStickers(String sticker) {
        if (sticker != null && sticker.startsWith("http")) return sticker;
        return getFileUrlFromId(sticker);
    }

    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                closeQuietly(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //endregion

    //region types

    /**
     * Lower-case extension after the last dot of the file name, or "" when there is none.
     */
    public static String getFileExt(String path) {
        if (path == null) return "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Mime type from the extension, or null when it isn't known.
     */
    public static String getMimeType(String path) {
        String ext = getFileExt(path);
        if (ext.isEmpty()) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean isPathImage(String path) {
        return IMAGE_EXTENSIONS.contains(getFileExt(path));
    }

    public static boolean isPathVideo(String path) {
        return VIDEO_EXTENSIONS.contains(getFileExt(path));
    }

    public static boolean isPathAudio(String path) {
        return AUDIO_EXTENSIONS.contains(getFileExt(path));
    }

    public static boolean isMimeTypeImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isMimeTypeVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isMimeTypeAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /**
     * Links in the text, in order (scheme optional, as Android's web URL pattern finds them).
     */
    public static List<String> checkForLinks(String text) {
        List<String> links = new ArrayList<>();
        if (text == null) return links;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * The first link in the text, or null when there is none.
     */
    public static String checkForLink(String text) {
        List<String> links = checkForLinks(text);
        return links.isEmpty() ? null : links.get(0);
    }

    /**
     * True when the whole (trimmed) text is one http(s) link to an image file.
     */
    public static boolean checkIfMessageIsImageLink(String text) {
        if (text == null) return false;
        String link = text.trim();
        if (!link.startsWith("http://") && !link.startsWith("https://") || link.contains(" ")) return false;
        String path = Uri.parse(link).getPath();
        return path != null && isPathImage(path);
    }

    public static boolean checkGrantResults(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    //endregion

    //region texts

    /**
     * Letters and digits from a secure random source.
     */
    public static String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Sizes in steps of 1024 with one decimal at most: 0 → "0 B", 1536 → "1.5 kB",
     * 1048576 → "1 MB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        DecimalFormat format = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * Seconds as minutes and seconds, minutes not wrapped into hours: 125 → "02:05".
     */
    public static String formatMediaDuration(float seconds) {
        return String.format(Locale.US, "%02d:%02d", (int) (seconds / 60), (int) (seconds % 60));
    }

    public static String generateDate(String pattern, long timeMillis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    public static String getDate(long timeMillis) {
        return generateDate("d.M.yyyy.", timeMillis);
    }

    public static String getDate(long timeMillis, String pattern) {
        return generateDate(pattern, timeMillis);
    }

    /**
     * Today: the time (HH:mm); yesterday: "Yesterday"; older: the date in the pattern.
     */
    public static String getDateWithMinHoursAndYesterday(long timeMillis, String pattern, Resources resources) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar day = Calendar.getInstance();
        if (isSameDay(then, day)) return generateDate("HH:mm", timeMillis);
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(then, day)) return resources.getString(R.string.yesterday);
        return generateDate(pattern, timeMillis);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean areTimestampsWithinDay(long first, long second) {
        return Math.abs(first - second) < DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Preview of a message for the in-app banner, by type as the chat list words it.
     */
    public static String generateLastMessageText(Message message, Resources resources) {
        if (message.deleted != 0) return resources.getString(R.string.message_deleted_other);
        switch (message.type) {
            case 1:
                return message.getDecryptedMessage();
            case 2:
                String mimeType = message.file != null && message.file.file != null ? message.file.file.mimeType : null;
                if (isMimeTypeVideo(mimeType)) return resources.getString(R.string.last_message_video);
                if (isMimeTypeAudio(mimeType)) return resources.getString(R.string.last_message_voice);
                if (isMimeTypeImage(mimeType)) return resources.getString(R.string.last_message_photo);
                return resources.getString(R.string.last_message_document);
            case 3:
                return resources.getString(R.string.last_message_location);
            case 4:
                return resources.getString(R.string.contact);
            case 5:
                return resources.getString(R.string.sticker);
            case 7:
                if (message.attributes != null && message.attributes.callData != null) {
                    if (message.attributes.callData.callType == 1) return resources.getString(R.string.voice_call_missed);
                    if (message.attributes.callData.callType == 2) return resources.getString(R.string.video_call_missed);
                }
                return "";
            default:
                return message.message;
        }
    }

    public static String generateTypingString(SendTyping typing, Context context) {
        return context.getString(R.string.x_is_typing, typing.userName);
    }

    public static String generateTypingString(List<SendTyping> typingList, Context context) {
        if (typingList.size() == 1) return generateTypingString(typingList.get(0), context);
        return context.getString(R.string.x_people_typing, typingList.size());
    }

    public static void copyTextAndShowToast(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    //endregion

    //region images

    /**
     * Private chats (type 1) get the contact placeholder, groups and rooms the group one.
     */
    public static int getDefaultAvatar(int chatType) {
        return chatType == 1 ? R.drawable.ic_avatar_contact : R.drawable.ic_avatar_group;
    }

    /**
     * The sender's placeholder: the message's avatar is its sender's.
     */
    public static int getDefaultAvatar(Message message) {
        return R.drawable.ic_avatar_contact;
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap, Context context) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The file path behind a content Uri; when the provider has none and copyIfNeeded is set,
     * the content is copied into the temp folder and that copy's path is returned.
     */
    public static String getImagePath(Activity activity, Uri uri, boolean copyIfNeeded) {
        String path = null;
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (path == null && copyIfNeeded) {
            try {
                File copy = new File(getTempFolderPath(), System.currentTimeMillis() + "." + (UtilsFile.getFileExtension(activity, uri)));
                copyFileAsync(activity.getContentResolver().openInputStream(uri), copy);
                if (copy.exists()) path = copy.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Size of the navigation bar: the screen's real size less the size apps may use.
     */
    public static Point getNavigationBarSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point usable = new Point();
        Point real = new Point();
        display.getSize(usable);
        display.getRealSize(real);
        return new Point(real.x - usable.x, real.y - usable.y);
    }

    //endregion

    //region keyboard and build

    public static void showKeyboard(View view, Context context) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True on the given version and newer.
     */
    public static boolean isBuildOver(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    /**
     * True only on versions older than the given one.
     */
    public static boolean isBuildBelow(int version) {
        return Build.VERSION.SDK_INT < version;
    }

    //endregion
}
