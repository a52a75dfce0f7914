/*
 * Callbacks a status preview screen uses to report a finished user, a tapped link, a switched
 * status, and a request to go back a user.
 */
package com.ralvaza.kamapp.status;

import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusContact;

public interface OnStatusPreviewEventListener {
    void onUserPreviewFinished(int userPosition);

    void onStatusLinkPress(String linkUrl);

    void onStatusSwitched(StatusContact statusContact, Status status);

    boolean onSwitchToPreviousUserIfAny();
}
