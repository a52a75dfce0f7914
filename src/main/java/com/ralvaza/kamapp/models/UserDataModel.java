/*
 * Response wrapper nesting one UserModel under data.user through a non-static inner class; both
 * levels extend BaseModel and describe their contents in toString.
 */
package com.ralvaza.kamapp.models;

public class UserDataModel extends BaseModel {
    public UserDataInsideModel data;

    @Override
    public String toString() {
        return "UserDataModel{" +
                "data=" + data +
                '}';
    }

    public class UserDataInsideModel extends BaseModel {
        public UserModel user;

        @Override
        public String toString() {
            return "UserDataInsideModel{" +
                    "user=" + user +
                    '}';
        }
    }
}
