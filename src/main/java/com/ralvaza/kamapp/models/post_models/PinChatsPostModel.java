package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/pin: pin 1 or 0 (unpin) and comma-separated chat ids.
 */
public class PinChatsPostModel {

    public int pin;
    public String chatIds;

    public PinChatsPostModel(int pin, String chatIds) {
        this.pin = pin;
        this.chatIds = chatIds;
    }
}
