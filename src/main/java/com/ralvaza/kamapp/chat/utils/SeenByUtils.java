/*
 * Collects the ids of messages the given user has not yet seen, keeping input order. A message
 * counts as seen when the user sent it or appears in its seenBy list.
 */
package com.ralvaza.kamapp.chat.utils;

import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.SeenByModel;
import com.ralvaza.kamapp.models.User;

import java.util.ArrayList;
import java.util.List;

public class SeenByUtils {
    public static List<String> getUnSeenMessages(List<Message> messages, User currentUser) {
        List<String> unSeenMessages = new ArrayList<>();
        for (Message message : messages) {
            boolean isSeenByUser = false;
            // The user's own messages always count as seen, so their seenBy list is never checked.
            if (currentUser.userID.equals(message.getUser()._id)) {
                isSeenByUser = true;
            } else {
                for (SeenByModel seen : message.seenBy) {
                    if (seen.getUserId().equals(currentUser.userID)) {
                        isSeenByUser = true;
                    }
                }
            }
            if (!isSeenByUser) {
                unSeenMessages.add(message._id);
            }
        }
        return unSeenMessages;
    }
}
