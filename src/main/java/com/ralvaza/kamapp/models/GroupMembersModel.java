/*
 * Response wrapper whose data object holds a list of group members as UserModel entries, plus a
 * separate count.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class GroupMembersModel extends BaseModel {

    public GroupMembersInsideModel data;

    @Override
    public String toString() {
        return "GroupDataInsideModel{" +
                "data=" + data +
                '}';
    }

    public class GroupMembersInsideModel extends BaseModel {
        public List<UserModel> list;
        /**
         * Stored apart from list and not computed from its size, so the two values can differ.
         */
        public int count;

        @Override
        public String toString() {
            return "GroupMembersInsideModel{" +
                    "list=" + list +
                    ", count=" + count +
                    '}';
        }
    }
}
