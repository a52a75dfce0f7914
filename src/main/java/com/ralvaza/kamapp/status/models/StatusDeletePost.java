/*
 * Request body for deleting statuses. The constructor reduces each given Status to its _id and
 * keeps the list order.
 */
package com.ralvaza.kamapp.status.models;

import java.util.ArrayList;
import java.util.List;

public class StatusDeletePost {
    private List<String> statusIds;

    public StatusDeletePost(List<Status> statusList) {
        statusIds = new ArrayList<>();
        for (Status status : statusList)
            statusIds.add(status._id);
    }
}
