package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Which kinds of media download by themselves on one kind of network. Stored as Gson JSON in the
 * preferences, under the key of that network.
 */
public class AutoDownloadConfiguration {
    public boolean image;
    public boolean audio;
    public boolean video;
    public boolean document;

    public AutoDownloadConfiguration(boolean image, boolean audio, boolean video, boolean document) {
        this.image = image;
        this.audio = audio;
        this.video = video;
        this.document = document;
    }

    public AutoDownloadConfiguration(AutoDownloadConfiguration configuration) {
        this(configuration.image, configuration.audio, configuration.video, configuration.document);
    }

    public void save(String preferenceKey) {
        KamappApplication.getEnterpriseSharedPreferences().setCustomString(preferenceKey, new Gson().toJson(this));
    }

    /**
     * The options in the order of getCheckedOptionArray: image, video, audio, document.
     */
    public String[] getOptionArray(Context context) {
        return new String[]{context.getString(R.string.photos), context.getString(R.string.videos),
                context.getString(R.string.audio), context.getString(R.string.documents)};
    }

    public boolean[] getCheckedOptionArray() {
        return new boolean[]{image, video, audio, document};
    }

    /**
     * The enabled kinds joined by commas, for example "Photos, Videos", or "No media".
     */
    public String getEnabledMediaString(Context context) {
        String[] options = getOptionArray(context);
        boolean[] checked = getCheckedOptionArray();
        List<String> enabled = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            if (checked[i]) {
                enabled.add(options[i]);
            }
        }
        return enabled.isEmpty() ? context.getString(R.string.no_media) : TextUtils.join(", ", enabled);
    }
}
