/*
 * Picks the network in use, reads that network's auto-download settings as JSON from the
 * preferences (writing defaults first for any missing key), and decides whether an incoming file
 * message or status may download. A file message goes to a folder chosen by its MIME type. A
 * status goes to the status folder. A download starts only when the kind is allowed and no file of
 * that name is already in the target folder.
 */
package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.api.DownloadFileManager;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.settings.DataUsageActivity;
import com.ralvaza.kamapp.status.models.Status;

import java.io.File;

/**
 * Downloads incoming file messages and statuses by themselves when the auto-download settings of
 * the network in use allow their kind (DataUsageActivity edits them).
 */
public class AutoDownloadManager {
    private static AutoDownloadManager instance;

    /**
     * The instance is created on the first call. It holds no state, so any caller gets the same
     * behaviour.
     */
    public static AutoDownloadManager getInstance() {
        if (instance == null) {
            instance = new AutoDownloadManager();
        }
        return instance;
    }

    /**
     * The same defaults as DataUsageActivity: everything on Wi-Fi, photos and videos on mobile
     * data, nothing when roaming.
     */
    public static void setDefaultsIfUnset() {
        Preferences preferences = KamappApplication.getEnterpriseSharedPreferences();
        // Each network is checked on its own, so a setting the user already saved is kept and only
        // missing keys get defaults.
        if (!preferences.hasPreferences(DataUsageActivity.MOBILE_DATA))
            new AutoDownloadConfiguration(true, false, true, false).save(DataUsageActivity.MOBILE_DATA);
        if (!preferences.hasPreferences(DataUsageActivity.WIFI))
            new AutoDownloadConfiguration(true, true, true, true).save(DataUsageActivity.WIFI);
        if (!preferences.hasPreferences(DataUsageActivity.ROAMING))
            new AutoDownloadConfiguration(false, false, false, false).save(DataUsageActivity.ROAMING);
    }

    public static boolean shouldDownloadImage() {
        return currentConfiguration().image;
    }

    public static boolean shouldDownloadVideo() {
        return currentConfiguration().video;
    }

    /**
     * The settings of the active network; with no network nothing downloads.
     */
    private static AutoDownloadConfiguration currentConfiguration() {
        ConnectivityManager connectivityManager = (ConnectivityManager) KamappApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new AutoDownloadConfiguration(false, false, false, false);
        }
        // Defaults are written before the read so the key surely holds JSON; without them, a fresh
        // install would have nothing for Gson to parse.
        setDefaultsIfUnset();
        // Wi-Fi is tested first, so Wi-Fi while roaming uses WIFI. Any other connected type uses
        // ROAMING or MOBILE_DATA depending on isRoaming.
        String key = network.getType() == ConnectivityManager.TYPE_WIFI ? DataUsageActivity.WIFI
                : network.isRoaming() ? DataUsageActivity.ROAMING : DataUsageActivity.MOBILE_DATA;
        return new Gson().fromJson(KamappApplication.getEnterpriseSharedPreferences().getCustomString(key), AutoDownloadConfiguration.class);
    }

    /**
     * Downloads the message's file into the folder of its kind, where the chat looks for it.
     */
    public void addAutoDownloadMessage(Message message) {
        if (message.file == null || message.file.file == null) {
            return;
        }
        AutoDownloadConfiguration configuration = currentConfiguration();
        String mimeType = message.file.file.mimeType;
        boolean allowed;
        String folder;
        // Image, video and audio are tested in that order; any MIME type that matches none of them
        // counts as a document.
        if (Utils.isMimeTypeImage(mimeType)) {
            allowed = configuration.image;
            folder = Utils.getImageFolderPath();
        } else if (Utils.isMimeTypeVideo(mimeType)) {
            allowed = configuration.video;
            folder = Utils.getVideoFolderPath();
        } else if (Utils.isMimeTypeAudio(mimeType)) {
            allowed = configuration.audio;
            folder = Utils.getAudioFolderPath();
        } else {
            allowed = configuration.document;
            folder = Utils.getDocumentsFolderPath();
        }
        // Only the last path segment is kept, so the file lands directly in the folder of its
        // kind; for example "a/b/photo.jpg" becomes "photo.jpg".
        String name = new File(String.valueOf(message.file.file.name)).getName();
        File file = new File(folder, name);
        // An existing file of that name means the file was already fetched or saved, so it is not
        // downloaded again.
        if (allowed && !name.isEmpty() && !file.exists()) {
            DownloadFileManager.downloadFileMessageInBackground(KamappApplication.getAppContext(), message, file, null);
        }
    }

    /**
     * Downloads a photo or video status into the status folder, where the viewer looks for it.
     */
    public void addStatus(Status status) {
        if (status.type == Status.TYPE_TEXT || status.fileId == null) {
            return;
        }
        AutoDownloadConfiguration configuration = currentConfiguration();
        // Any non-text type other than image is treated as video.
        boolean allowed = status.type == Status.TYPE_IMAGE ? configuration.image : configuration.video;
        // The file is named by the status's fileId.
        File file = new File(Utils.getStatusFolderPath(), status.fileId);
        if (allowed && !file.exists()) {
            DownloadFileManager.downloadFileMessageInBackground(KamappApplication.getAppContext(), status.fileId, file, null);
        }
    }
}
