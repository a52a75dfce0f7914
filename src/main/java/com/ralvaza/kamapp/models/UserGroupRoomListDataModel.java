/*
 * Response wrapper whose data holds a list of UserGroupRoomModel entries, each of which its own
 * parse methods can turn into a user, room or group model.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class UserGroupRoomListDataModel extends BaseModel{
    public UserGroupRoomListInsideModel data;

    @Override
    public String toString() {
        return "UserGroupRoomListInsideModel{" +
                "data=" + data +
                '}';
    }

    public class UserGroupRoomListInsideModel extends BaseModel{
        public List<UserGroupRoomModel> list;

        @Override
        public String toString() {
            return "UserGroupRoomListInsideModel{" +
                    "list=" + list +
                    '}';
        }
    }
}
