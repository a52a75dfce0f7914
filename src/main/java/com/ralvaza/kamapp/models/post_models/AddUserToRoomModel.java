package com.ralvaza.kamapp.models.post_models;

import java.util.ArrayList;

/**
 * Body of room/users/add and room/users/remove: the room and the user ids.
 */
public class AddUserToRoomModel {

    public String roomId;
    public ArrayList<String> users;

    public AddUserToRoomModel(String roomId, ArrayList<String> users) {
        this.roomId = roomId;
        this.users = users;
    }
}
