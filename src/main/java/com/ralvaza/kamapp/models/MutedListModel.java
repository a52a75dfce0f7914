/*
 * Wraps a data object that holds lists of users, groups and rooms.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class MutedListModel extends BaseModel{
    public MutedListDataModel data;

    public class MutedListDataModel{
        public List<UserModel> users;
        public List<GroupModel> groups;
        public List<RoomModel> rooms;
    }
}
