/*
 * Response wrapper whose data field holds the nested status lists.
 */
package com.ralvaza.kamapp.status.models;

import com.ralvaza.kamapp.models.BaseModel;

public class StatusData extends BaseModel {
    public StatusDataInside data;
}
