/*
 * Shared constants for the gallery screens. They cover grid layout numbers, limits on selection
 * and video output, request codes for activity results, and the string keys under which intent
 * extras are stored and read. The values carry no logic of their own. The sender and the receiver
 * of an extra must use the same key, so renaming a string here changes every extra that uses it.
 */
package com.ralvaza.kamapp.gallery;

public class GalleryConst {
    public static final int GALLERY_FOLDER_COLUMN_NUMBER = 2;
    public static final int GALLERY_FILE_COLUMN_NUMBER = 3;
    public static final int GALLERY_COLUMN_SPACING_DP = 3;

    public static final int GALLERY_MAX_SELECTED_MEDIA_STATUS = 30;

    public static final String EXTRA_URI = "extraUri";

    /**
     * Request codes passed to startActivityForResult. They must stay distinct from each other so
     * that a returned result can be matched to the request that caused it.
     */
    public static final int CAMERA_VIDEO_REQUEST_CODE = 0x3FE5;
    public static final int CAMERA_PHOTO_REQUEST_CODE = 0x3FE6;
    public static final int MEASURE_KEYBOARD_REQUEST_CODE = 0x3FE7;
    public static final int EDIT_SELECTED_MEDIA_REQUEST_CODE = 0x3FE4;
    public static final String SINGLE_FLAG = "singleImageFlag";

    public static final String ADD_MORE = "addMore";

    public static final String CHAT_ID = "chatId";
    public static final String ALLOW_CAPTION = "allowCaption";
    public static final String MESSAGE = "message";
    public static final String SKIP_EDITING = "skipEditing";

    public static final int TARGET_VIDEO_DIMENSION = 640;
    public static final int MAX_VIDEO_DIMENSION = 720;

    public static final int TARGET_BITRATE = 2000 * 1000; // for 2Mbps bitrate

    public static final String GALLERY_CACHE_FOLDER_NAME = "galleryCache";

    public static final String GALLERY_TYPE = "galleryType";
    public static final String GALLERY_CONTENT = "galleryContent";
    /**
     * Mode values stored under MEDIA_EDITOR_FLAG_EXTRA. Each is a different integer from 1 to 5,
     * so a receiver can switch on them.
     */
    public static final int MEDIA_EDITOR_FLAG_GALLERY = 1;
    public static final int MEDIA_EDITOR_FLAG_PHOTO = 2;
    public static final int MEDIA_EDITOR_FLAG_VIDEO = 3;
    public static final int MEDIA_EDITOR_FLAG_SINGLE_IMAGE = 4;
    public static final int MEDIA_EDITOR_FLAG_SINGLE_VIDEO = 5;

    public static final String MEDIA_EDITOR_FLAG_EXTRA = "mediaEditorFlag";
    public static final String MAX_SELECTED_MEDIA = "maxSelectedMedia";
    public static final String START_POSITION = "startPosition";
    public static final String MEDIA_LIST = "mediaList";
    public static final String SELECTED_MEDIA = "selectedMedia";
    public static final String GALLERY_TITLE = "galleryTitle";
    public static final String FOLDER_NAME = "folderName";

    public static final String MAX_VIDEO_LENGTH_SECONDS = "maxLengthSeconds";

}
