/*
 * Request body holding one phone number, set at construction.
 */
package com.ralvaza.kamapp.models.post_models;

/**
 * Body of user/signup/sendSms.
 */
public class SendSmsPostModel {

    public String phoneNumber;

    public SendSmsPostModel(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
