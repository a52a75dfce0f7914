package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/history/delete: comma-separated chat ids.
 */
public class DeleteChatsPostModel {

    public String chatIds;

    public DeleteChatsPostModel(String chatIds) {
        this.chatIds = chatIds;
    }
}
