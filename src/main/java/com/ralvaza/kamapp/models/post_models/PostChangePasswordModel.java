/*
 * Pairs the current and new password in one request body; both travel as plain strings.
 */
package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/updatepassword.
 */
public class PostChangePasswordModel {

    public String currentPassword;
    public String newPassword;

    public PostChangePasswordModel(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
