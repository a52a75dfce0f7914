/*
 * Response wrapper whose data field carries a list of users.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class SyncModel extends BaseModel {

    public SyncDataInside data;

    public class SyncDataInside{
        public List<UserModel> users;
    }
}
