/*
 * Holds two lists: userStatus of Status items and userContacts of statuses grouped by contact.
 */
package com.ralvaza.kamapp.status.models;

import java.util.List;

public class StatusDataInside {
    public List<Status> userStatus;
    public List<StatusContact> userContacts;
}
