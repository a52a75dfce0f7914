package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/sync: comma-separated E.164 numbers.
 */
public class SyncPostModel {

    public String phoneNumbers;

    public SyncPostModel(String phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
