package com.ralvaza.kamapp.utils;

import com.google.gson.Gson;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.singletons.UserSingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payloads of the chat socket events (/kamappenterprise). SocketManager adds "UUID" to each when
 * it emits.
 */
public class EmitJsonCreator {

    /**
     * "login": who this socket belongs to, the access token and this process.
     */
    public static JSONObject createEmitEnterpriseLoginMessage() {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", UserSingleton.getInstance().getUser()._id);
            object.put("token", KamappApplication.getEnterpriseSharedPreferences().getToken());
            object.put("processId", UserSingleton.getInstance().getProcessId());
            object.put("UUID", UserSingleton.getUUID(KamappApplication.getAppContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * An item of "sendMessage": the message's JSON as Gson writes it (screen state left out).
     */
    public static JSONObject createEmitSendMessage(Message message, Gson gson) {
        try {
            return new JSONObject(gson.toJson(message));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * "deliverMessage": the message reached this user's device.
     */
    public static JSONObject createEmitOpenMessage(String messageId, String userId) {
        JSONObject object = new JSONObject();
        try {
            object.put("messageID", messageId);
            object.put("userID", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * "deleteMessage": the sender deletes the message for everyone.
     */
    public static JSONObject createEmitDeleteMessage(String userId, String messageId) {
        JSONObject object = new JSONObject();
        try {
            object.put("userID", userId);
            object.put("messageID", messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
