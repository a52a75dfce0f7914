/*
 * Bundles the credentials and device details for a sign-in request in one object. The constructor
 * takes them in field order, so swapping two string arguments compiles but sends the wrong values.
 */
package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/signin (silent re-login).
 */
public class PostSignInModel {

    public String userid;
    public String password;
    public String secret;
    public String pushToken;
    public String organization;
    public String UUID;

    public PostSignInModel(String userid, String password, String secret, String pushToken, String organization, String UUID) {
        this.userid = userid;
        this.password = password;
        this.secret = secret;
        this.pushToken = pushToken;
        this.organization = organization;
        this.UUID = UUID;
    }
}
