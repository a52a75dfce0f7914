package com.ralvaza.kamapp.models.post_models;

import com.ralvaza.kamapp.configuration.PrivacyConfiguration;
import com.ralvaza.kamapp.status.models.StatusPrivacy;

/**
 * Body of user/privacy, shaped like PrivacyModel. The settings screen sends the four profile
 * values (status stays null and so unchanged); the status screens send the whole configuration.
 */
public class PrivacySettingsModel {

    public int lastSeen;
    public int profilePhoto;
    public int about;
    public long readReceipt;
    public StatusPrivacy status;

    public PrivacySettingsModel(int lastSeen, int profilePhoto, int about, long readReceipt) {
        this.lastSeen = lastSeen;
        this.profilePhoto = profilePhoto;
        this.about = about;
        this.readReceipt = readReceipt;
    }

    public PrivacySettingsModel(PrivacyConfiguration configuration) {
        this(configuration.lastSeen, configuration.profilePhoto, configuration.about, configuration.readReceipt);
        this.status = new StatusPrivacy();
        this.status.status = configuration.status;
        this.status.users = configuration.users;
    }
}
