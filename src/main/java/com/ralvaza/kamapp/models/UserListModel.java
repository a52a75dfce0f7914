/*
 * Holds a list of UserModel entries and prints them through toString.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class UserListModel extends BaseModel {
    public List<UserModel> list;

    @Override
    public String toString() {
        return "UserListModel{" +
                "list=" + list +
                '}';
    }
}
