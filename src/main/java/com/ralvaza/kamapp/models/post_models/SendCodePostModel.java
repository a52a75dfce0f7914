package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/signup/verify: the SMS code and the push token.
 */
public class SendCodePostModel {

    public String code;
    public String pushToken;

    public SendCodePostModel(String code, String pushToken) {
        this.code = code;
        this.pushToken = pushToken;
    }
}
