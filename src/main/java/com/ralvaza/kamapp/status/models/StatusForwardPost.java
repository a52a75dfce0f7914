/*
 * Request body naming one status by id together with the room ids it goes to.
 */
package com.ralvaza.kamapp.status.models;

import java.util.List;

public class StatusForwardPost {
    private String statusId;
    private List<String> roomIds;

    public StatusForwardPost(String statusId, List<String> roomIds) {
        this.statusId = statusId;
        this.roomIds = roomIds;
    }
}
