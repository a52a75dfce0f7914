/*
 * Builds a compact summary of a chat message from a full Message. generateModelFromMessageModel
 * copies the basic fields and reduces the delivered and seen lists to flags. It then picks an id
 * and, depending on the type, a mime type or a call type.
 */
package com.ralvaza.kamapp.models;

import android.text.TextUtils;

import com.ralvaza.kamapp.utils.Utils;

public class LastMessageModel extends BaseModel {
    public int type;
    public long created;
    public String message;
    public boolean seen;
    public boolean delivered;
    public String messageId;
    public int status;
    public int callType;
    public String mimeType;
    public long deleted;

    @Override
    public String toString() {
        return "LastMessageModel{" +
                "type=" + type +
                ", created=" + created +
                ", message='" + message + '\'' +
                ", seen=" + seen +
                ", delivered=" + delivered +
                '}';
    }

    public LastMessageModel() {
    }

    public static LastMessageModel generateModelFromMessageModel(Message message) {
        LastMessageModel model = new LastMessageModel();
        model.type = message.type;
        model.created = message.created;
        model.message = message.message;
        // A flag is true as soon as one recipient is listed; null and empty lists both give false.
        model.delivered = message.deliveredTo != null && message.deliveredTo.size() > 0;
        model.seen = message.seenBy != null && message.seenBy.size() > 0;
        // A message without a server _id gets an id built from localID, so localID 5 gives
        // "_local_5".
        if (message._id != null && message._id.length() > 0)
            model.messageId = message._id;
        else model.messageId = "_local_" + message.localID;
        // For type 2 the server file's mime type wins. Otherwise the type is guessed from the
        // local path, and it stays null if the path matches none of the three kinds.
        if (message.type == 2) {
            if (message.file != null && message.file.file != null) {
                model.mimeType = message.file.file.mimeType;
            } else if (!TextUtils.isEmpty(message.localPath)) {
                if (Utils.isPathImage(message.localPath))
                    model.mimeType = "image/jpeg";
                else if (Utils.isPathAudio(message.localPath))
                    model.mimeType = "audio/mp3";
                else if (Utils.isPathVideo(message.localPath))
                    model.mimeType = "video/mp4";
            }
        } else if (message.type == 7) {
            // callType is copied only when call data is present; otherwise it stays 0.
            if (message.attributes != null && message.attributes.callData != null)
                model.callType = message.attributes.callData.callType;
        }

        model.status = message.status;
        return model;
    }
}
