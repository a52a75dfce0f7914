/*
 * Callbacks through which chat socket events reach a listener: connection state and errors, new
 * and updated messages, typing indicators and user presence.
 */
package com.ralvaza.kamapp.managers.socket;

import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.SendTyping;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.socket_models.OnlineStatus;

import java.util.List;

public interface SocketManagerListener {
    void onConnect();
    void onSocketError(int code);
    void onSocketFailed();
    void onMessageReceived(Message messageEnterpriseModel);
    void onMessagesUpdated(List<Message> enterpriseMessages);
    void onTyping(SendTyping typing);
    /**
     * The event arguments are passed through untyped, unlike the other callbacks.
     */
    void onNewUser(Object... data);
    void onUserLeft(User user);
    void onUserOnlineStatusChange(OnlineStatus onlineStatus);
}
