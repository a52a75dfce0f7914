/*
 * Response wrapper whose data holds a UserListModel with the list of users.
 */
package com.ralvaza.kamapp.models;

public class UserListDataModel extends BaseModel {
    public UserListModel data;

    @Override
    public String toString() {
        return "UserListDataModel{" +
                "data=" + data +
                '}';
    }
}
