/*
 * Holds the user's privacy choices and stores them as Gson JSON under one preference key.
 * getPrivacyConfiguration reads and parses that JSON on every call, creating and saving the
 * defaults when nothing is stored. setPrivacyConfiguration writes the current object back, and the
 * read-receipt helpers read through getPrivacyConfiguration.
 */
package com.ralvaza.kamapp.configuration;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.models.PrivacyModel;

import java.util.ArrayList;

public class PrivacyConfiguration {
    /**
     * Values for lastSeen, profilePhoto and about. The status group below reuses the numbers 1 to
     * 3 with its own meanings.
     */
    public static final int PRIVACY_OPTION_ALL = 1;
    public static final int PRIVACY_OPTION_CONTACTS = 2;
    public static final int PRIVACY_OPTION_DISABLED = 3;

    public static final int PRIVACY_OPTION_STATUS_CONTACTS = 1;
    public static final int PRIVACY_OPTION_STATUS_CONTACTS_EXCEPT = 2;
    public static final int PRIVACY_OPTION_STATUS_ONLY_WITH = 3;

    public static final String PRIVACY_CONFIGURATION_PREFERENCE_KEY = "PRIVACY_CONFIG";

    public int lastSeen;
    public int profilePhoto;
    public int about;
    public int status;
    public long readReceipt;
    public ArrayList<String> users;

    /**
     * Defaults: every option is set to all, the users list is empty, and readReceipt is -1, which
     * isReadReceiptEnabled reads as enabled.
     */
    private PrivacyConfiguration() {
        lastSeen = PRIVACY_OPTION_ALL;
        profilePhoto = PRIVACY_OPTION_ALL;
        about = PRIVACY_OPTION_ALL;
        status = PRIVACY_OPTION_ALL;
        users = new ArrayList<>();
        readReceipt = -1;
    }

    /**
     * The users list is copied, so edits to the copy leave the source's list untouched.
     */
    public PrivacyConfiguration(PrivacyConfiguration config) {
        lastSeen = config.lastSeen;
        profilePhoto = config.profilePhoto;
        about = config.about;
        status = config.status;
        users = new ArrayList<>(config.users);
        readReceipt = config.readReceipt;
    }

    public PrivacyConfiguration(PrivacyModel privacyModel) {
        lastSeen = privacyModel.lastSeen;
        profilePhoto = privacyModel.profilePhoto;
        about = privacyModel.about;
        status = privacyModel.status.status;
        readReceipt = privacyModel.readReceipt;

        // A missing user list becomes an empty one, so users is never null after this constructor.
        if (privacyModel.status.users != null) {
            users = new ArrayList<>(privacyModel.status.users);
        } else {
            users = new ArrayList<>();
        }
    }

    public void setPrivacyConfiguration() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        KamappApplication.getEnterpriseSharedPreferences().setCustomString(PRIVACY_CONFIGURATION_PREFERENCE_KEY, json);
    }

    public static PrivacyConfiguration getPrivacyConfiguration() {
        PrivacyConfiguration configuration;
        Gson gson = new Gson();
        String json = KamappApplication.getEnterpriseSharedPreferences().getCustomString(PRIVACY_CONFIGURATION_PREFERENCE_KEY);
        if (TextUtils.isEmpty(json)) {
            configuration = new PrivacyConfiguration();
            configuration.setPrivacyConfiguration();
        } else {
            configuration = gson.fromJson(json, PrivacyConfiguration.class);
        }
        return configuration;
    }

    public static boolean isReadReceiptEnabled() {
        // Zero or negative means enabled, and any positive value means disabled; for example, the
        // default -1 gives true.
        return PrivacyConfiguration.getPrivacyConfiguration().readReceipt <= 0;
    }

    public static long getReadReceiptTimestamp() {
        return PrivacyConfiguration.getPrivacyConfiguration().readReceipt;
    }
}
