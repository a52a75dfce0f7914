package com.ralvaza.kamapp.models.post_models;

/**
 * Body of the message deliver/favourite calls.
 */
public class JustMessageIdModel {

    public String messageId;

    public JustMessageIdModel(String messageId) {
        this.messageId = messageId;
    }
}
