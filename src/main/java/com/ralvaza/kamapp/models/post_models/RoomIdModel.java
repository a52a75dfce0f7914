/*
 * Wraps a single room id as the body of a request.
 */
package com.ralvaza.kamapp.models.post_models;

/**
 * Body of room/leave.
 */
public class RoomIdModel {

    public String roomId;

    public RoomIdModel(String roomId) {
        this.roomId = roomId;
    }
}
