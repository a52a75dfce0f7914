/*
 * Plain holder of an update type, a User, a room id and a user id.
 */
package com.ralvaza.kamapp.models;

public class MessageUpdated {
    public int type;
    public User user;
    public String roomID;
    public String userID;
}
