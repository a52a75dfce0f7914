/*
 * Wraps a push token so the request body is an object with one pushToken field.
 */
package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/savepushtoken.
 */
public class JustPushTokenModel {

    public String pushToken;

    public JustPushTokenModel(String pushToken) {
        this.pushToken = pushToken;
    }
}
