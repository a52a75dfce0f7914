/*
 * Response wrapper whose data holds a single Status under userStatus.
 */
package com.ralvaza.kamapp.status.models;

import com.ralvaza.kamapp.models.BaseModel;

public class StatusPostResponse extends BaseModel {
    public StatusPostResponseInside data;

    public static class StatusPostResponseInside {
        public Status userStatus;
    }
}
