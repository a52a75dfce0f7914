/*
 * Response wrapper whose data carries a Message list. The inner class is non-static, so each
 * instance is tied to an outer instance.
 */
package com.ralvaza.kamapp.status.models;

import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.Message;

import java.util.List;

public class StatusForwardPostResponse extends BaseModel {
    public StatusForwardPostResponseInside data;

    public class StatusForwardPostResponseInside {
        public List<Message> messages;
    }
}
