package com.ralvaza.kamapp.models.post_models;

import com.ralvaza.kamapp.models.Attributes;
import com.ralvaza.kamapp.models.FileModel;
import com.ralvaza.kamapp.models.LocationModel;

/**
 * Body of message/send (and an item of messages/forward). file, location and attributes are set
 * after construction when the message has them.
 */
public class SendMessageModel {

    public String roomID;
    public String message;
    public int type;
    public String localID;
    public FileModel file;
    public LocationModel location;
    public Attributes attributes;

    public SendMessageModel(String roomID, String message, int type, String localID) {
        this.roomID = roomID;
        this.message = message;
        this.type = type;
        this.localID = localID;
    }
}
