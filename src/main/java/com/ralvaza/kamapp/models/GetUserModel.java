/*
 * Response wrapper whose data is a list of User objects, with no inner object around it.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class GetUserModel extends BaseModel {

    public List<User> data;
}
