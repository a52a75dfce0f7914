package com.ralvaza.kamapp.call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payloads of the call-control socket events (call_request, call_answer, call_reject,
 * call_cancel, call_close). userId is always the other party of the call.
 */
public class EmitCallJsonCreator {

    /**
     * mediaType 2 for video, 1 for voice.
     */
    public static JSONObject createEmitCallRequestMessage(String userId, boolean isVideo) {
        JSONObject object = createWithUser(userId);
        try {
            object.put("mediaType", isVideo ? 2 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject createEmitCallAnswerMessage(String userId) {
        return createWithUser(userId);
    }

    /**
     * rejectType 2 busy (already in a call), 3 declined.
     */
    public static JSONObject createEmitCallRejectedMessage(String userId, int rejectType) {
        JSONObject object = createWithUser(userId);
        try {
            object.put("rejectType", rejectType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Used for both call_cancel (before an answer) and call_close (hang up).
     */
    public static JSONObject createEmitCallCancelMessage(String userId) {
        return createWithUser(userId);
    }

    private static JSONObject createWithUser(String userId) {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
