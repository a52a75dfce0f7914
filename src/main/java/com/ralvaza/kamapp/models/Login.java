/*
 * Response wrapper whose data field holds the login result.
 */
package com.ralvaza.kamapp.models;

public class Login extends BaseModel {

    public LoginResult data;

}
