package com.ralvaza.kamapp.models.post_models;

import java.util.List;

/**
 * Body of messages/forward: the messages to send.
 */
public class ForwardMessagesPostModel {

    public List<SendMessageModel> messages;

    public ForwardMessagesPostModel(List<SendMessageModel> messages) {
        this.messages = messages;
    }
}
