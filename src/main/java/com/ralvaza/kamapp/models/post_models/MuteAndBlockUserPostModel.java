package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/mute ("mute"/"unmute" a user, group or room: type 1, 2, 3) and user/block
 * ("block"/"unblock", no type).
 */
public class MuteAndBlockUserPostModel {

    public String action;
    public String targetId;
    public Integer type;

    public MuteAndBlockUserPostModel(String action, String targetId) {
        this.action = action;
        this.targetId = targetId;
    }

    public MuteAndBlockUserPostModel(String action, String targetId, int type) {
        this(action, targetId);
        this.type = type;
    }
}
