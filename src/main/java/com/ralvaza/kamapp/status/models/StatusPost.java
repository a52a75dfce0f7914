/*
 * Request body for creating a status. Its three constructors cover media posts with file and
 * thumbnail ids, text posts with font and background colour, and building from an existing Status.
 * Each of them copies localFileId along.
 */
package com.ralvaza.kamapp.status.models;

public class StatusPost {

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;

    public int type;
    public String fileId;
    public String text;

    public String thumbnailId;

    public int font;
    public int backgroundColor;

    public String localFileId;

    /**
     * thumbnailFileId is stored as thumbnailId, and font and backgroundColor stay 0.
     */
    public StatusPost(int type, String fileId, String text, String thumbnailFileId, String localFileId) {
        this.type = type;
        this.fileId = fileId;
        this.text = text;
        this.thumbnailId = thumbnailFileId;
        this.localFileId = localFileId;
    }

    public StatusPost(int type, String text, int backgroundColor, int font, String localFileId) {
        this.type = type;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.font = font;
        this.localFileId = localFileId;
    }

    /**
     * Copies both the media and the text fields, whichever kind the Status is.
     */
    public StatusPost(Status status) {
        this.type = status.type;
        this.fileId = status.fileId;
        this.thumbnailId = status.thumbnailId;
        this.localFileId = status.localFileId;
        this.text = status.text;
        this.backgroundColor = status.backgroundColor;
        this.font = status.font;
    }
}
