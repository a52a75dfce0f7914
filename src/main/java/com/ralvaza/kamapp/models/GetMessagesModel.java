/*
 * Response wrapper whose data field holds a GetMessagesData.
 */
package com.ralvaza.kamapp.models;

public class GetMessagesModel extends BaseModel {

    public GetMessagesData data;
}
