package com.ralvaza.kamapp.models.socket_models;

/**
 * An error item of the socket "sendMessage" ack: the local id of the message that failed.
 */
public class SendMessageErrorModel {

    public String localID;
}
