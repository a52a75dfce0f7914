/*
 * Login payload that pairs a User with a token string.
 */
package com.ralvaza.kamapp.models;

public class LoginResult extends BaseModel {

    public User user;
    public String token;

}
