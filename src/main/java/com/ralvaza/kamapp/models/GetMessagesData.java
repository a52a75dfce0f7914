/*
 * Holds a list of Message objects along with the BaseModel fields.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class GetMessagesData extends BaseModel {

    public List<Message> messages;
}
