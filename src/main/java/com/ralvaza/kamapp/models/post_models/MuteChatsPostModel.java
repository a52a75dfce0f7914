package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/mute for chats: action "mute" or "unmute" and comma-separated target ids.
 */
public class MuteChatsPostModel {

    public String action;
    public String targetIds;

    public MuteChatsPostModel(String action, String targetIds) {
        this.action = action;
        this.targetIds = targetIds;
    }
}
