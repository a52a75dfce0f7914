/*
 * Response wrapper whose data object holds a single Message.
 */
package com.ralvaza.kamapp.models;

public class GetMessageModel extends BaseModel {

    public GetMessageModelInside data;

    public class GetMessageModelInside {
        public Message message;

    }
}
