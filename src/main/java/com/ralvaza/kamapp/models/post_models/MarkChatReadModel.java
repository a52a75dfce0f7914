package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/history/markchat: the chat to mark read.
 */
public class MarkChatReadModel {

    public String chatId;

    public MarkChatReadModel(String chatId) {
        this.chatId = chatId;
    }
}
