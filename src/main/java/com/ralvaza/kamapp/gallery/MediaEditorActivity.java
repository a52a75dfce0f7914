/*
 * Lets the user review, annotate and caption a set of images and videos, then hands the final list
 * back to the activity that started it. The static start methods put a mode flag and options into
 * the intent; onCreate reads them and loads media from the gallery list, a camera photo, a camera
 * video, or one shared image or video URI. Each of these paths ends in onMediaSelected, which
 * builds the pager adapter and tab strip; activePosition then tracks the visible page for crop,
 * delete, caption and color calls. Text and line modes are switched through setDrawTextEnabled and
 * setDrawLineEnabled, and handleColorPickerVisibility must run after them so the picker follows
 * the new flags. The editor ends through passData with RESULT_OK or through passCanceledData with
 * RESULT_CANCELED.
 */
package com.ralvaza.kamapp.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.NotifyDialog;
import com.ralvaza.kamapp.dialogs.PermissionRequestDialog;
import com.ralvaza.kamapp.gallery.adapters.MediaEditPagerAdapter;
import com.ralvaza.kamapp.gallery.drawing.DrawingManager;
import com.ralvaza.kamapp.gallery.drawing.TextDrawing;
import com.ralvaza.kamapp.gallery.fragments.BaseMediaPagerFragment;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.videoTrimmer.interfaces.OnTrimWindowChangedListener;
import com.ralvaza.kamapp.gallery.views.ColorPickerView;
import com.ralvaza.kamapp.gallery.views.EditorEditTextView;
import com.ralvaza.kamapp.gallery.views.PagerSlidingTabStrip;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsFile;
import com.ralvaza.kamapp.view.CustomViewPager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Listens for trim window changes from video pages, drawing, zoom and selection callbacks from the
 * page fragments, and color picks from the color picker, and routes each one into the pager
 * adapter, the current fragment or selectedMedia.
 */
public class MediaEditorActivity extends BaseActivity implements OnTrimWindowChangedListener, BaseMediaPagerFragment.OnDrawingChangeListener, ColorPickerView.OnColorChangedListener {

    private ImageButton btnClose;
    private ImageButton btnAddMedia;
    private ImageButton btnDelete;
    private ImageButton btnCropRotate;
    private ImageButton btnDrawLine;
    private Button btnAddText;
    private ImageButton btnUndo;
    /**
     * Items that passCanceledData returns and that the trim, clipping and drawing callbacks
     * update. onCreate replaces this list with the intent extra, so it becomes null in modes whose
     * intent carries no "selectedMedia" list.
     */
    private ArrayList<GalleryFile> selectedMedia = new ArrayList<>();

    private CustomViewPager vpPhotoPager;
    private PagerSlidingTabStrip pstsMediaTabs;
    private EditorEditTextView mediaDescription;
    private EditorEditTextView etTextDrawing;
    private FloatingActionButton fabSend;
    private ColorPickerView colorPicker;
    private Guideline guideAboveKeyboard;

    private Uri croppedUri;
    private String recordedVideoPath;
    private boolean singleFlag = false;
    private boolean allowCaption = true;
    /**
     * -1 means no limit. startVideoCameraWithPermission sends the limit to the camera only when it
     * is not -1, and onMediaSelected passes it on to the adapter.
     */
    private int maxVideoLength = -1;
    private Uri imageUri;
    private Uri videoUri;
    private View viewAboveCaption;
    private boolean isColorPickerVisible = false;
    private boolean isAddTextActive = false;
    private boolean isDrawLineActive = false;
    /**
     * Shared by onDrawingSelectionChanged and onLineDrawing. It records that a delayed fade of
     * layoutControls is pending, and onLineDrawing clears it to stop a fade that has not run yet.
     */
    private boolean isHideInterfaceTimerStarted = false;
    private boolean isAddCaptionActive = false;
    /**
     * Stays -1 until onMediaSelected sets it to 0, then follows the selected page. Crop, delete,
     * caption text and color selection all act on this index.
     */
    private int activePosition = -1;
    private MediaEditPagerAdapter editMediaPagerAdapter;
    /**
     * Pixels used as the guideline end while a keyboard is open. It stays 0 until
     * checkIfKeyboardHeightSet reads a stored value or the measurement result arrives.
     */
    private int keyboardHeight;
    /**
     * Stays -1 when the intent has no flag. No case in the onCreate switch matches -1, so no media
     * loads.
     */
    private int mediaEditorFlag = -1;
    /**
     * Set just before the photo capture intent starts, and read back when request code 2 returns,
     * to find the written file.
     */
    private String tempPhotoPath;
    private String tempVideoPath;
    private View layoutControls;
    private ConstraintLayout constraintRoot;
    private View bottomControlLayout;
    /**
     * Non-null only while an existing text drawing is being edited. setDrawTextEnabled(false)
     * writes the field's text into it and then clears it.
     */
    private TextDrawing editedTextDrawing;

    /**
     * Defaults to multiple selection, captions allowed and no video length limit.
     */
    public static void startFromGallery(Activity activity, ArrayList<GalleryFile> galleryFiles, int requestCode) {
        startFromGallery(activity, galleryFiles, requestCode, false, true);
    }

    public static void startFromGallery(Activity activity, ArrayList<GalleryFile> galleryFiles, int requestCode, boolean singleImageFlag) {
        startFromGallery(activity, galleryFiles, requestCode, singleImageFlag, true);
    }

    /**
     * Stores -1 as maxLengthSeconds, so gallery videos get no length limit.
     */
    public static void startFromGallery(Activity activity, ArrayList<GalleryFile> galleryFiles, int requestCode, boolean singleImageFlag,
                                        boolean allowCaption) {
        Intent intent = new Intent(activity, MediaEditorActivity.class);
        intent.putParcelableArrayListExtra("selectedMedia", galleryFiles);
        intent.putExtra(GalleryConst.MEDIA_EDITOR_FLAG_EXTRA, GalleryConst.MEDIA_EDITOR_FLAG_GALLERY);
        intent.putExtra("singleImageFlag", singleImageFlag);
        intent.putExtra("allowCaption", allowCaption);
        intent.putExtra("maxLengthSeconds", -1);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startFromGallery(Activity activity, ArrayList<GalleryFile> galleryFiles, int requestCode, boolean singleImageFlag,
                                        boolean allowCaption, int maxVideoLength) {
        Intent intent = new Intent(activity, MediaEditorActivity.class);
        intent.putParcelableArrayListExtra("selectedMedia", galleryFiles);
        intent.putExtra(GalleryConst.MEDIA_EDITOR_FLAG_EXTRA, GalleryConst.MEDIA_EDITOR_FLAG_GALLERY);
        intent.putExtra("singleImageFlag", singleImageFlag);
        intent.putExtra("allowCaption", allowCaption);
        intent.putExtra("maxLengthSeconds", maxVideoLength);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends no media list, so the editor stays empty until the recorded video comes back in
     * onActivityResult.
     */
    public static void startWithVideoRecording(Activity activity, int maxLengthSeconds, int requestCode) {
        Intent intent = new Intent(activity, MediaEditorActivity.class);
        intent.putExtra(GalleryConst.MEDIA_EDITOR_FLAG_EXTRA, GalleryConst.MEDIA_EDITOR_FLAG_VIDEO);
        intent.putExtra("maxLengthSeconds", maxLengthSeconds);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithPhotoRecording(Activity activity, boolean allowCaption, int requestCode) {
        Intent intent = new Intent(activity, MediaEditorActivity.class);
        intent.putExtra(GalleryConst.MEDIA_EDITOR_FLAG_EXTRA, GalleryConst.MEDIA_EDITOR_FLAG_PHOTO);
        intent.putExtra("allowCaption", allowCaption);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The URI travels as "extraUri"; setSharedImage resolves it to a file path.
     */
    public static void startWithSingleImage(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(activity, MediaEditorActivity.class);
        intent.putExtra(GalleryConst.MEDIA_EDITOR_FLAG_EXTRA, GalleryConst.MEDIA_EDITOR_FLAG_SINGLE_IMAGE);
        intent.putExtra("extraUri", uri);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithSingleVideo(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(activity, MediaEditorActivity.class);
        intent.putExtra(GalleryConst.MEDIA_EDITOR_FLAG_EXTRA, GalleryConst.MEDIA_EDITOR_FLAG_SINGLE_VIDEO);
        intent.putExtra("extraUri", uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Wires every control first, then reads the intent extras and loads media according to the
     * mode flag. The listeners must exist before loading, because the photo and video modes leave
     * this activity at once for the camera.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_edit);

        // Sets this preference flag every time the editor is created; nothing in this class sets
        // it back.
        KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("DON_T_SHOW_PINCODE", true);
        layoutControls = findViewById(R.id.layoutControls);
        bottomControlLayout = findViewById(R.id.bottomControlLayout);
        constraintRoot = findViewById(R.id.constraintRoot);

        fabSend = findViewById(R.id.fabSend);
        {
            // vpPhotoPager is assigned only in onMediaSelected, so a tap before any media has
            // loaded does nothing.
            fabSend.setOnClickListener(v -> {
                if (vpPhotoPager != null) {
                    passData();
                }
            });

        }

        btnCropRotate = findViewById(R.id.btnCropRotate);
        btnCropRotate.setOnClickListener(v -> {
            if (editMediaPagerAdapter == null) {
                return;
            }
            // Crops the image on the visible page. CropImage returns the result to
            // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE, and that result replaces
            // the image at the same activePosition.
            String str = editMediaPagerAdapter.getPageImageUrl(activePosition);

            CropImage.activity(Uri.fromFile(new File(str)))
                    .setAllowRotation(true)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(getActivity());
        });
        btnDelete = findViewById(R.id.btnDelete);
        {
            btnDelete.setOnClickListener(v -> {
                onDeleteItemFromList(activePosition);
                // The count is checked after deletion: with two items, deleting one leaves one, so
                // the tab strip is hidden.
                if (editMediaPagerAdapter != null && editMediaPagerAdapter.getCount() == 1) {
                    pstsMediaTabs.setVisibility(View.GONE);
                }
            });

        }
        btnAddMedia = findViewById(R.id.btnAddMedia);
        {
            btnAddMedia.setOnClickListener(v -> {
                // Ends the editor with addMore set to true and the current selectedMedia, so the
                // caller can open its picker again with the existing items.
                passCanceledData(true);
            });

        }
        btnAddText = findViewById(R.id.btnAddText);
        {
            btnAddText.setOnClickListener(v -> {
                // A stored height of -1 launches MeasureKeyboardActivity (MEASURE_KEYBOARD_REQUEST_CODE). Its
                // result later sets keyboardHeight and the guideline.
                checkIfKeyboardHeightSet();
                if (isAddCaptionActive) {
                    Utils.hideKeyboard(mediaDescription, this);
                    viewAboveCaption.setVisibility(View.VISIBLE);
                    isAddCaptionActive = false;
                }
                // Uses the flag's value before the toggle. When text mode is off, paging is
                // disabled and text mode turns on; when it is on, paging comes back and text mode
                // turns off.
                setPagingEnabled(isAddTextActive);
                // Line mode is switched off first, so only one drawing mode is active at a time.
                setDrawLineEnabled(false);
                setDrawTextEnabled(!isAddTextActive);
                // Must come after both mode calls, because the picker reads isDrawLineActive and
                // isAddTextActive to decide whether to slide in or out.
                handleColorPickerVisibility();
            });

        }
        btnDrawLine = findViewById(R.id.btnDrawLine);
        {
            btnDrawLine.setOnClickListener(v -> {
                // Same toggle as add text: the old isDrawLineActive value decides paging, and text
                // mode is closed and committed first.
                setPagingEnabled(isDrawLineActive);
                setDrawTextEnabled(false);
                setDrawLineEnabled(!isDrawLineActive);
                handleColorPickerVisibility();
            });

        }

        btnUndo = findViewById(R.id.btnUndo);
        {
            // Hidden at start. onDrawingListChanged shows it once the page has edits, and
            // selecting an image page shows it.
            btnUndo.setVisibility(View.GONE);
            btnUndo.setOnClickListener(v -> {
                editMediaPagerAdapter.onUndo();
            });

        }
        viewAboveCaption = findViewById(R.id.viewAboveCaption);

        {
            viewAboveCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guideline is moved to keyboardHeight before the keyboard opens. On a
                    // first run keyboardHeight is still 0 here, because the measurement result
                    // arrives later.
                    checkIfKeyboardHeightSet();
                    guideAboveKeyboard.setGuidelineEnd(keyboardHeight);
                    if (!isAddCaptionActive) {
                        isAddCaptionActive = true;
                        // The caption opens only once; the tab strip and this tap area are hidden
                        // while it is open.
                        mediaDescription.requestFocus();
                        Utils.showKeyboard(mediaDescription, MediaEditorActivity.this);
                        pstsMediaTabs.setVisibility(View.GONE);
                        viewAboveCaption.setVisibility(View.GONE);
                    }
                }
            });
        }

        mediaDescription = findViewById(R.id.etImageCaption);
        {
            mediaDescription.setOnKeyboardListener(new EditorEditTextView.KeyboardListener() {
                @Override
                public void onStateChanged(EditorEditTextView editText, boolean state) {
                    // Keyboard changes matter only while the caption is open. When the keyboard
                    // hides, the guideline returns to the bottom, caption mode ends and the tap
                    // area comes back.
                    if (isAddCaptionActive) {
                        if (state) {
                            guideAboveKeyboard.setGuidelineEnd(keyboardHeight);
                            viewAboveCaption.setVisibility(View.GONE);
                        } else {
                            guideAboveKeyboard.setGuidelineEnd(0);
                            isAddCaptionActive = false;
                            viewAboveCaption.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onSkippedHide() {

                }
            });

            mediaDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Stores the caption on the page at activePosition. This also fires when
                    // onPageSelected loads a page's own caption into the field.
                    if (editMediaPagerAdapter != null) {
                        editMediaPagerAdapter.setItemDescription(activePosition, charSequence.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        }
        etTextDrawing = findViewById(R.id.etTextDrawing);
        {
            // Starts with the picker's default color, so new text matches the picker before any
            // color is chosen.
            etTextDrawing.setTextColor(ContextCompat.getColor(this, R.color.color_picker_default));
            etTextDrawing.setOnKeyboardListener(new EditorEditTextView.KeyboardListener() {
                @Override
                public void onStateChanged(EditorEditTextView editText, boolean state) {
                    // Closing the keyboard while text mode is active commits the typed text
                    // through setDrawTextEnabled(false) and hides the picker.
                    if (isAddTextActive && !state) {
                        setDrawTextEnabled(false);
                        handleColorPickerVisibility();
                    }
                }

                @Override
                public void onSkippedHide() {

                }
            });
            etTextDrawing.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isAddTextActive) {
                        setDrawTextEnabled(false);
                        handleColorPickerVisibility();
                    }
                }
                // Returns false, so the Done action is not consumed and the field's default action
                // handling still runs.
                return false;
            });

        }
        colorPicker = findViewById(R.id.colorPicker);
        {
            colorPicker.setOnColorChangedListener(this);
        }
        guideAboveKeyboard = findViewById(R.id.guideAboveKeyboard);
        btnClose = findViewById(R.id.btnClose);
        {
            btnClose.setOnClickListener(v -> {
                // Scaled image copies are deleted before leaving, and the result carries addMore
                // false.
                deleteCachedMedia();
                passCanceledData(false);
            });

        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle returns null here when the extra is absent, as in the camera and shared URI
            // modes; the loaders there build a new list.
            selectedMedia = bundle.getParcelableArrayList("selectedMedia");
            mediaEditorFlag = bundle.getInt(GalleryConst.MEDIA_EDITOR_FLAG_EXTRA);
            maxVideoLength = bundle.getInt("maxLengthSeconds", -1);
            singleFlag = bundle.getBoolean("singleImageFlag", false);
            allowCaption = bundle.getBoolean("allowCaption", true);
        }
        // Each case hides add media except a multi-selection gallery run. Only the gallery, photo
        // and shared image cases apply allowCaption.
        switch (mediaEditorFlag) {
            case GalleryConst.MEDIA_EDITOR_FLAG_GALLERY:
                if (singleFlag) {
                    btnAddMedia.setVisibility(View.GONE);
                }
                if (!allowCaption) {
                    mediaDescription.setVisibility(View.GONE);
                }
                onMediaSelected(selectedMedia);
                break;
            case GalleryConst.MEDIA_EDITOR_FLAG_PHOTO:
                btnAddMedia.setVisibility(View.GONE);
                if (!allowCaption) {
                    mediaDescription.setVisibility(View.GONE);
                }
                try {
                    // Only the photo path catches a camera start failure and shows an error
                    // dialog; the video path calls startCamera directly.
                    startCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    BasicDialog.startOneButtonDialog(this, getString(R.string.camera_error_title),
                            getString(R.string.camera_error_camera_init));
                }
                break;
            case GalleryConst.MEDIA_EDITOR_FLAG_VIDEO:
                btnAddMedia.setVisibility(View.GONE);
                startCamera();
                break;
            case GalleryConst.MEDIA_EDITOR_FLAG_SINGLE_IMAGE:
                btnAddMedia.setVisibility(View.GONE);
                if (!allowCaption) {
                    mediaDescription.setVisibility(View.GONE);
                }
                // This case reads the URI from the same bundle that the mode flag came from, so
                // the bundle is non-null here.
                imageUri = bundle.getParcelable("extraUri");
                setSharedImage();
                break;
            case GalleryConst.MEDIA_EDITOR_FLAG_SINGLE_VIDEO:
                btnAddMedia.setVisibility(View.GONE);
                videoUri = bundle.getParcelable("extraUri");
                setSharedVideo();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // A local "destroyShare" broadcast is sent on every destroy, before the superclass tears
        // the activity down.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("destroyShare"));
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While text entry is open, back only commits the text and closes text mode. Otherwise the
        // editor ends with a canceled result and no addMore.
        if (isAddTextActive) {
            setDrawTextEnabled(false);
            handleColorPickerVisibility();
        } else {
            passCanceledData(false);
            super.onBackPressed();
        }
    }

    private void passData() {

        // populateMediaList swaps in scaled image copies where they exist, and the list goes back
        // under "PATHS_TO_UPLOAD".
        ArrayList<GalleryFile> selectedMedia = populateMediaList();
        Intent intent = new Intent();
        intent.putExtra("PATHS_TO_UPLOAD", selectedMedia);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Does nothing until media has loaded. The tab is removed before the adapter item, and once
     * selectedMedia has no items left the editor ends canceled.
     */
    private void onDeleteItemFromList(int pos) {
        if (pstsMediaTabs == null || editMediaPagerAdapter == null) {
            return;
        }
        pstsMediaTabs.removeItemAtPosition(pos);
        editMediaPagerAdapter.deleteItemAtPosition(pos);
        if (selectedMedia.size() == 0) {
            passCanceledData(false);
        }
    }

    /**
     * Always finishes. The caller receives the current selectedMedia and whether the user asked to
     * add more items.
     */
    private void passCanceledData(boolean isAddMore) {
        Intent intent = new Intent();
        intent.putExtra("selectedMedia", selectedMedia);
        intent.putExtra("addMore", isAddMore);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Adds a camera photo tagged "tempPhoto" to selectedMedia and reloads the whole pager. Its
     * size comes from EXIF when both values are present, or else from the file header.
     */
    private void onPhotoTaken(String photoPath) {
        if (selectedMedia == null) {
            selectedMedia = new ArrayList<>();
        }
        GalleryFile file = new GalleryFile(photoPath, GalleryFile.Type.IMAGE, "tempPhoto", System.currentTimeMillis());
        // If media is photo get it's width and height to keep proportion when displaying the image on the screen
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            file.originalWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            file.originalHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If original width and height are not retrieved from exif data try to get it by decoding
        // bounds
        if (file.originalWidth == 0 || file.originalHeight == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File f = new File(photoPath);
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            file.originalWidth = options.outWidth;
            file.originalHeight = options.outHeight;
        }

        selectedMedia.add(file);
        // Rebuilds the adapter with the grown list, so the pager starts again at page 0.
        onMediaSelected(selectedMedia);
    }

    /**
     * Does nothing when the recorded file is missing or empty. Otherwise it reads the duration and
     * frame size and appends a VIDEO item.
     */
    private void addRecordedVideoToMedia() {
        File videoFile = new File(recordedVideoPath);

        if (!videoFile.exists() || videoFile.length() <= 0) {
            return;
        }

        String authority = getPackageName() + ".provider";
        // Reads the metadata through a FileProvider content URI built from the package name plus
        // ".provider".
        Uri videoUri = FileProvider.getUriForFile(getActivity(), authority, videoFile);
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(getActivity(), videoUri);

        Bitmap thumb = null;
        String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String height = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // 1 is a placeholder size. It is replaced from a decoded frame when the metadata has no
        // width or height.
        int videoHeight = height == null ? 1 : Integer.parseInt(height);

        String width = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        int videoWidth = width == null ? 1 : Integer.parseInt(width);

        // Take a frame to get the width and height if they are missing from the metadata
        if (width == null) {
            thumb = metadataRetriever.getFrameAtTime();
            if (thumb != null) {
                videoWidth = thumb.getWidth();
            }
        }
        if (height == null) {
            // One frame is decoded at most and reused for both dimensions: when both values are
            // missing, the frame taken for the width also supplies the height.
            if (thumb == null) {
                thumb = metadataRetriever.getFrameAtTime();
            }
            if (thumb != null) {
                videoHeight = thumb.getHeight();
            }
        }
        // release() declares IOException from API 29 on
        try {
            metadataRetriever.release();
        } catch (java.io.IOException ignored) {
        }

        long videoDuration = Long.parseLong(duration);
        // A value present in the metadata is parsed again here; a missing one keeps the frame
        // size, or 1 when no frame could be decoded.
        videoWidth = width == null ? videoWidth : Integer.parseInt(width);
        videoHeight = height == null ? videoHeight : Integer.parseInt(height);

        // Glide loads a bitmap of the video asynchronously and saves it as "tempVideo" in the
        // gallery cache; the item is added without waiting for it.
        Glide.with(getActivity()).asBitmap().load(videoFile).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Utils.saveBitmapToFile(resource, GalleryActivity.getGalleryCachePath() + "/tempVideo");
            }
        });

        if (selectedMedia == null) {
            selectedMedia = new ArrayList<>();
        }
        GalleryFile file = new GalleryFile(recordedVideoPath, GalleryFile.Type.VIDEO, "tempVideo", videoDuration,
                videoWidth, videoHeight, System.currentTimeMillis());
        selectedMedia.add(file);

        // This method is reached from onActivityResult on the main thread, so runOnUiThread runs
        // the reload at once rather than posting it.
        runOnUiThread(() -> {
            onMediaSelected(selectedMedia);
        });
    }

    /**
     * Each call builds a new adapter over the given list and shows page 0. The crop button follows
     * the first item's type, and the tab strip appears only for more than one item.
     */
    private void onMediaSelected(ArrayList<GalleryFile> media) {
        activePosition = 0;
        editMediaPagerAdapter = new MediaEditPagerAdapter(getSupportFragmentManager(), media);
        editMediaPagerAdapter.setMaxVideoLength(maxVideoLength);

        vpPhotoPager = findViewById(R.id.vpMediaPreview);
        pstsMediaTabs = findViewById(R.id.pstsMediaTabs);

        vpPhotoPager.setAdapter(editMediaPagerAdapter);
        // Hands the pager to the tab strip after the adapter is set, so the strip builds its tabs
        // from that adapter.
        vpPhotoPager.requestTransparentRegion(vpPhotoPager);
        pstsMediaTabs.setViewPager(vpPhotoPager);

        if (media.get(0).fileType == GalleryFile.Type.VIDEO) {
            btnCropRotate.setVisibility(View.GONE);
        } else {
            btnCropRotate.setVisibility(View.VISIBLE);
        }
        // With one item no page listener is attached, so only the crop button is set by type; the
        // other tool buttons keep their current visibility.
        if (media.size() == 1) {
            pstsMediaTabs.setVisibility(View.GONE);
        } else {
            vpPhotoPager.setOffscreenPageLimit(1);
            pstsMediaTabs.setVisibility(View.VISIBLE);
            pstsMediaTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Both drawing modes are closed, committing any pending text, and the picker
                    // is hidden before the page index changes.
                    setDrawLineEnabled(false);
                    setDrawTextEnabled(false);
                    handleColorPickerVisibility();
                    // activePosition must change before setText, because setText triggers
                    // onTextChanged, which saves the caption at activePosition; in the other
                    // order, the new page's caption would be written onto the old page.
                    activePosition = position;
                    mediaDescription.setText(editMediaPagerAdapter.getItemDescription(position));
                    // Video pages hide crop, text, line and undo. Image pages show all four,
                    // including undo, whether or not the page has edits.
                    if (media.get(position).fileType == GalleryFile.Type.VIDEO) {
                        btnCropRotate.setVisibility(View.GONE);
                        btnAddText.setVisibility(View.GONE);
                        btnDrawLine.setVisibility(View.GONE);
                        btnUndo.setVisibility(View.GONE);
                    } else {
                        btnCropRotate.setVisibility(View.VISIBLE);
                        btnAddText.setVisibility(View.VISIBLE);
                        btnDrawLine.setVisibility(View.VISIBLE);
                        btnUndo.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }

    /**
     * Images are matched to their scaled copy by file name: a path ending in "IMG_1.jpg" maps to
     * "scaled_IMG_1.jpg" in the temp folder, and the path is rewritten only when that file exists.
     * This changes the adapter's own items.
     */
    private ArrayList<GalleryFile> populateMediaList() {
        ArrayList<GalleryFile> finalMedia = new ArrayList<>();
        for (GalleryFile mediaItem : editMediaPagerAdapter.getData()) {
            // Images use their scaled copy when one exists
            if (mediaItem.fileType == GalleryFile.Type.IMAGE) {
                Uri imageUri = Uri.parse(mediaItem.path);
                String cachedImageName = imageUri.getLastPathSegment();
                String path = Utils.getTempFolderPath() + "/scaled_" + cachedImageName;
                File imageFile = new File(path);
                if (imageFile.exists()) {
                    mediaItem.path = path;
                }
                finalMedia.add(mediaItem);
            } else {
                finalMedia.add(mediaItem);
            }
        }
        return finalMedia;
    }

    /**
     * Deletes the same scaled copies that populateMediaList would return, so a cancel leaves none
     * behind. Does nothing before media has loaded.
     */
    private void deleteCachedMedia() {
        if (editMediaPagerAdapter == null) {
            return;
        }
        for (GalleryFile mediaItem : editMediaPagerAdapter.getData()) {
            if (mediaItem.fileType == GalleryFile.Type.IMAGE) {
                Uri imageUri = Uri.parse(mediaItem.path);
                String cachedImageName = imageUri.getLastPathSegment();
                String path = Utils.getTempFolderPath() + "/scaled_" + cachedImageName;
                File imageFile = new File(path);
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
        }
    }

    /**
     * Needs a back or a front camera, then the camera permission. Request code 7 is answered in
     * onRequestPermissionsResult; with permission, the photo flag starts photo capture and any
     * other flag starts video capture.
     */
    private void startCamera() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            BasicDialog.startOneButtonDialog(this, getString(R.string.camera_error_title), getString(R.string.camera_error_no_camera));
        } else {

            String CAMERA_PERMISSION = android.Manifest.permission.CAMERA;
            boolean isCameraPermissionGranted = false;
            if (ContextCompat.checkSelfPermission(getActivity(), CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                isCameraPermissionGranted = true;
            }

            boolean askedBefore = KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(CAMERA_PERMISSION);
            if (!isCameraPermissionGranted) {
                String message = getString(R.string.permission_camera_description_capture);

                // After an earlier request, when the system reports that a rationale should be
                // shown, the settings hint is appended and no permission array is passed.
                // Otherwise the camera permission itself is requested.
                if (askedBefore && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), CAMERA_PERMISSION)) {
                    message += " " + getString(R.string.permission_storage_microphone_settings);
                    PermissionRequestDialog.requestPermissions(getActivity(), message,
                            new int[]{R.drawable.ic_photo_camera_white_48}, null,
                            7, true, true, null);
                } else {
                    PermissionRequestDialog.requestPermissions(getActivity(), message,
                            new int[]{R.drawable.ic_photo_camera_white_48},
                            new String[]{CAMERA_PERMISSION},
                            7, false, true, null);
                }
            } else {
                if (mediaEditorFlag == GalleryConst.MEDIA_EDITOR_FLAG_PHOTO) {
                    startPhotoCameraWithPermission();
                } else {
                    startVideoCameraWithPermission();
                }
            }
        }
    }

    /**
     * Builds a timestamped ".jpg" path for the camera to write to. A FileProvider URI replaces the
     * file URI when Utils.isBuildOver(M) holds, and the result returns under request code 2.
     */
    private void startPhotoCameraWithPermission() {
        try {
            tempPhotoPath = Utils.getTempFolderForCameraPath() + "/" + System.currentTimeMillis() + "_camera" + ".jpg";
            File imageFile = new File(tempPhotoPath);
            Uri imageUri = Uri.fromFile(imageFile);

            if (Utils.isBuildOver(Build.VERSION_CODES.M)) {
                String authority = getPackageName() + ".provider";
                imageUri = FileProvider.getUriForFile(getActivity(), authority, imageFile);
            }
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(photoIntent, 2);
        } catch (Exception e) {
            e.printStackTrace();
            NotifyDialog.startInfo(this, getString(R.string.camera_error_title), getString(R.string.camera_error_camera_init));
        }
    }

    /**
     * Checks the camera features again before recording, because this method builds its own
     * intent.
     */
    private void startVideoCameraWithPermission() {
        // Start video capture intent.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            NotifyDialog.startInfo(this, getString(R.string.camera_error_title), getString(R.string.camera_error_no_camera));
        } else {
            try {
                Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (maxVideoLength != -1) {
                    // EXTRA_DURATION_LIMIT is in seconds, matching maxLengthSeconds.
                    videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxVideoLength);
                }
                File videoFolder = new File(Utils.getTempFolderForCameraPath());
                // The folder is created before the path is built, so the camera app can write the
                // file there.
                videoFolder.mkdirs();
                recordedVideoPath = Utils.getTempFolderForCameraPath()
                        + "/" + System.currentTimeMillis() + "_video" + ".mp4";
                File videoFile = new File(recordedVideoPath);
                Uri videoFileUri = Uri.fromFile(videoFile);

                if (Utils.isBuildOver(Build.VERSION_CODES.M)) {
                    String authority = getPackageName() + ".provider";
                    videoFileUri = FileProvider.getUriForFile(getActivity(), authority, videoFile);
                }

                // EXTRA_OUTPUT is set only on Lollipop and later; recordedVideoPath is set either
                // way and read back on return.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);
                }
                startActivityForResult(videoIntent, GalleryConst.CAMERA_VIDEO_REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
                NotifyDialog.startInfo(this, getString(R.string.camera_error_title), getString(R.string.camera_error_camera_init));
            }
        }
    }

    /**
     * Loads one shared image as a single IMAGE item tagged "sharedImage".
     */
    private void setSharedImage() {
        String path = Utils.getTempFolderPath() + "/scaled_image_kamapp." + UtilsFile.getFileExtension(this, imageUri);

        File file = new File(path);
        // Deletes any file left at this fixed path before loading.
        if (file.exists()) {
            file.delete();
        }
        String imagePath = imageUri.toString().contains("file://") ?
                imageUri.toString().substring(7) :
                Utils.getImagePath(this, imageUri, true);

        GalleryFile mediaFile =
                new GalleryFile(imagePath, GalleryFile.Type.IMAGE, "sharedImage", System.currentTimeMillis());
        selectedMedia = new ArrayList<>();
        selectedMedia.add(mediaFile);
        onMediaSelected(selectedMedia);
    }

    private void setSharedVideo() {
        if (!new File(videoUri.toString()).exists()) {
            showProgress();
            AsyncTask.execute(() -> {

                try {
                    InputStream videoInputStream = getContentResolver().openInputStream(videoUri);
                    File tempDir = new File(Utils.getTempFolderForCameraPath());
                    // Uses the fixed name "video.mp4", so each shared video overwrites the
                    // previous copy.
                    File tempFile = new File(tempDir, "video.mp4");
                    OutputStream videoOutputStream = new FileOutputStream(tempFile);
                    Utils.copyStream(videoInputStream, videoOutputStream);

                    GalleryFile mediaFile =
                            new GalleryFile(tempFile.getPath(), GalleryFile.Type.VIDEO, "sharedVideo", System.currentTimeMillis());
                    selectedMedia = new ArrayList<>();
                    selectedMedia.add(mediaFile);
                    // The stream copy runs on a background thread; the pager itself is built back
                    // on the UI thread.
                    runOnUiThread(() -> onMediaSelected(selectedMedia));

                    hideProgress();
                } catch (FileNotFoundException e) {
                    hideProgress();
                    e.printStackTrace();
                    runOnUiThread(() -> BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error),
                            getString(R.string.e_something_went_wrong)));
                }
            });
        }
    }

    /**
     * vpPhotoPager is null until media has loaded, so earlier calls do nothing.
     */
    private void setPagingEnabled(boolean pagingEnabled) {
        if (vpPhotoPager != null) {
            vpPhotoPager.setPagingEnabled(pagingEnabled);
        }
    }

    /**
     * Works on the adapter's current fragment; with no fragment, nothing changes, including
     * isDrawLineActive.
     */
    private void setDrawLineEnabled(boolean state) {
        if (editMediaPagerAdapter != null) {

            BaseMediaPagerFragment mediaPagerFragment = editMediaPagerAdapter.getCurrentFragment();
            if (mediaPagerFragment != null) {
                int color = mediaPagerFragment.getEditColor();
                if (state) {
                    isDrawLineActive = true;
                    mediaPagerFragment.setDrawingMode(DrawingManager.DRAW_MODE_LINE);
                    // The ring background is set before tinting, because repaintViewBackground
                    // tints only an existing background. It takes the fragment's current edit
                    // color.
                    btnDrawLine.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_color_picker_line));
                    repaintViewBackground(btnDrawLine, color);
                } else {
                    isDrawLineActive = false;
                    // Line mode is cleared only if it is still the fragment's mode, so a text mode
                    // set just before is left alone.
                    if (mediaPagerFragment.getDrawingMode() == DrawingManager.DRAW_MODE_LINE) {
                        mediaPagerFragment.setDrawingMode(DrawingManager.DRAW_MODE_NONE);
                    }
                    btnDrawLine.setBackground(null);
                }
            }
        }
    }

    /**
     * Turning on opens the text field over the page, hides the bottom controls, and moves the
     * guideline up to the keyboard. Turning off commits the field to the current fragment and
     * resets the layout.
     */
    private void setDrawTextEnabled(boolean state) {
        if (editMediaPagerAdapter != null) {

            BaseMediaPagerFragment mediaPagerFragment = editMediaPagerAdapter.getCurrentFragment();
            if (mediaPagerFragment != null) {
                int color = mediaPagerFragment.getEditColor();
                if (state) {
                    isAddTextActive = true;
                    mediaPagerFragment.setDrawingMode(DrawingManager.DRAW_MODE_TEXT);
                    btnAddText.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_color_picker_text));
                    repaintViewBackground(btnAddText, color);
                    etTextDrawing.setVisibility(View.VISIBLE);
                    etTextDrawing.requestFocus();
                    bottomControlLayout.setVisibility(View.GONE);
                    Utils.showKeyboard(etTextDrawing, this);
                    guideAboveKeyboard.setGuidelineEnd(keyboardHeight);
                } else {
                    isAddTextActive = false;
                    btnAddText.setBackground(null);
                    etTextDrawing.clearFocus();
                    etTextDrawing.setVisibility(View.GONE);
                    bottomControlLayout.setVisibility(View.VISIBLE);
                    Utils.hideKeyboard(etTextDrawing, this);
                    guideAboveKeyboard.setGuidelineEnd(0);
                    // An edited drawing always takes the field's text, even if it is empty. A new
                    // drawing is added only for non-empty text: typing "Hi" adds one drawing, and
                    // typing nothing adds none.
                    if (editedTextDrawing != null) {
                        editedTextDrawing.setText(etTextDrawing.getText().toString());
                        mediaPagerFragment.editTextDrawing(editedTextDrawing);
                        editedTextDrawing = null;
                    } else if (!TextUtils.isEmpty(etTextDrawing.getText())) {
                        mediaPagerFragment.addTextDrawing(etTextDrawing.getText().toString());
                    }
                    // The field is cleared after the commit, so the next text entry starts empty.
                    etTextDrawing.getText().clear();
                    if (mediaPagerFragment.getDrawingMode() == DrawingManager.DRAW_MODE_TEXT) {
                        mediaPagerFragment.setDrawingMode(DrawingManager.DRAW_MODE_NONE);
                    }
                }
            }
        }
    }

    /**
     * Slides the picker in when a drawing mode is active and out when none is.
     * isColorPickerVisible changes before the 200 ms animation starts, so repeated calls during it
     * do not start it again.
     */
    private void handleColorPickerVisibility() {
        if (!isDrawLineActive && !isAddTextActive && isColorPickerVisible) {
            isColorPickerVisible = false;
            colorPicker.animate().translationX(colorPicker.getWidth()).setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // After sliding out, the picker is made invisible and its translation
                            // is reset to 0, so the next show starts from a known position.
                            colorPicker.setVisibility(View.INVISIBLE);
                            colorPicker.setTranslationX(0);
                        }
                    }).start();
        } else if ((isDrawLineActive || isAddTextActive) && !isColorPickerVisible) {
            isColorPickerVisible = true;
            // The picker is placed one width to the right before it becomes visible, so it slides
            // in from off screen.
            colorPicker.setTranslationX(colorPicker.getWidth());
            colorPicker.setVisibility(View.VISIBLE);
            colorPicker.animate().translationX(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).start();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result from any request, including crop and keyboard measurement, ends the
        // editor with a canceled result.
        if (resultCode == RESULT_CANCELED) {
            passCanceledData(false);
            finish();
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                croppedUri = result.getUri();
                // Replaces the image of the page that was visible when crop started, then
                // refreshes that tab.
                editMediaPagerAdapter.setItemImage(activePosition, UtilsFile.getPath(getActivity(), croppedUri));
                pstsMediaTabs.notifyItemChanged(activePosition);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a crop error nothing is replaced and the editor stays open.
                result.getError();
            }
        } else if (requestCode == GalleryConst.CAMERA_VIDEO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    File videoFile = new File(recordedVideoPath);
                    Uri videoFileUri = Uri.fromFile(videoFile);

                    if (Utils.isBuildOver(Build.VERSION_CODES.M)) {
                        String authority = getPackageName() + ".provider";
                        videoFileUri = FileProvider.getUriForFile(getActivity(), authority, videoFile);
                    }

                    // The URI is rebuilt only to check its scheme; addRecordedVideoToMedia builds
                    // its own URI from recordedVideoPath.
                    if (videoFileUri != null && (videoFileUri.getScheme().equals("content") || videoFileUri.getScheme().equals("file"))) {
                        addRecordedVideoToMedia();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while adding the recording ends the editor without setting a
                    // result.
                    finish();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                File photoFile = new File(tempPhotoPath);
                // The camera can return OK without writing the file. That case shows an error
                // dialog, and dismissing it closes the editor.
                if (photoFile.exists()) {
                    onPhotoTaken(tempPhotoPath);
                } else {
                    BasicDialog.startOneButtonDialog(this, getString(R.string.camera_error_title),
                            getString(R.string.camera_error_camera_image)).setOneButtonListener(dialog -> {
                                dialog.dismiss();
                                finish();
                            });
                }

            }
        } else if (requestCode == GalleryConst.MEASURE_KEYBOARD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // -1 is used if the extra is missing. The height goes into the field and the
                // preferences, and the guideline moves only when a keyboard-backed mode is open.
                int measuredKeyboardHeight = data.getIntExtra("KEYBOARD_HEIGHT", -1);
                keyboardHeight = measuredKeyboardHeight;
                if (isAddCaptionActive || isAddTextActive) {
                    guideAboveKeyboard.setGuidelineEnd(measuredKeyboardHeight);
                }
                KamappApplication.getEnterpriseSharedPreferences().setKeyboardHeight(measuredKeyboardHeight);
                Timber.i("Keyboard height measured: %d", measuredKeyboardHeight);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 7: when granted, the camera start is retried; otherwise the editor closes.
        if (requestCode == 7) {
            if (Utils.checkGrantResults(grantResults)) {
                // After a grant, startCamera passes the permission check and opens the capture
                // screen for the current mode.
                startCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onTrimWindowChanged(String id, long startTime, long endTime) {
        // Matches items by _id and stores the trim start and end on the matching item, which
        // passCanceledData can return.
        for (GalleryFile mediaItem : selectedMedia) {
            if (mediaItem._id.equals(id)) {
                mediaItem.startTime = startTime;
                mediaItem.endTime = endTime;
            }
            Timber.w("WINDOW CHANGED START: " + startTime + "FINISH:" + endTime);
        }
    }

    @Override
    public void onZoomStateChange(boolean isZoomActivated) {
        // Paging is turned off while a page is zoomed.
        setPagingEnabled(!isZoomActivated);
    }

    @Override
    public void onDrawingListChanged(GalleryFile mediaFile) {
        if (selectedMedia != null && mediaFile != null) {
            // Replaces the item equal to mediaFile with the reported instance. The undo button
            // follows the edit count, and a null edit list leaves it unchanged.
            int index = selectedMedia.indexOf(mediaFile);
            selectedMedia.set(index, mediaFile);
            if (mediaFile.editList != null) {
                if (mediaFile.editList.size() > 0) {
                    btnUndo.setVisibility(View.VISIBLE);
                } else {
                    btnUndo.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onDrawingSelectionChanged(boolean isSelected) {
        // Paging is disabled while a drawing is selected, so drags move the drawing instead of the
        // page.
        if (vpPhotoPager != null) {
            vpPhotoPager.setPagingEnabled(!isSelected);
        }

        if (layoutControls != null) {
            // When a drawing is selected, the controls fade out after 250 ms, with one pending
            // fade at a time. Any other call, including another selection while a fade is pending,
            // brings the controls back to full opacity; a pending fade still runs when its delay
            // ends.
            if (!isHideInterfaceTimerStarted && isSelected) {
                isHideInterfaceTimerStarted = true;
                layoutControls.postDelayed(() -> {
                    if (!isFinishing()) {
                        layoutControls.animate().alpha(0f).setDuration(200).start();
                    }
                    isHideInterfaceTimerStarted = false;
                }, 250);
            } else {
                layoutControls.clearAnimation();
                layoutControls.animate().alpha(1f).setDuration(200).start();
            }
        }

    }

    @Override
    public void onTextDrawingEdit(TextDrawing textDrawing) {
        // Loads the tapped drawing's text and color into the field and syncs the adapter, the
        // fragment and the text button to that color.
        editedTextDrawing = textDrawing;
        etTextDrawing.setText(textDrawing.getText());
        etTextDrawing.setTextColor(textDrawing.getColor());
        editMediaPagerAdapter.setItemColorSelection(activePosition, textDrawing.getColor());
        BaseMediaPagerFragment mediaPagerFragment = editMediaPagerAdapter.getCurrentFragment();
        if (mediaPagerFragment != null) {
            mediaPagerFragment.setEditColor(textDrawing.getColor());
        }
        repaintViewBackground(btnAddText, textDrawing.getColor());
        // Same toggle as the add text button. If text mode is already open, this turns it off, and
        // the commit writes the field's current text into the drawing just set.
        setPagingEnabled(isAddTextActive);
        setDrawLineEnabled(false);
        setDrawTextEnabled(!isAddTextActive);
        handleColorPickerVisibility();
    }

    @Override
    public void onLineDrawing(boolean isDrawing) {
        if (vpPhotoPager != null) {
            vpPhotoPager.setPagingEnabled(!isDrawing);
        }
        // The flag marks an ongoing stroke: a fade scheduled at stroke start runs after 250 ms
        // only if the stroke is still going, because ending the stroke clears the flag first.
        this.isHideInterfaceTimerStarted = isDrawing;
        if (layoutControls != null) {
            if (isDrawing) {
                layoutControls.postDelayed(() -> {
                    if (!isFinishing() && isHideInterfaceTimerStarted) {
                        layoutControls.animate().alpha(0f).setDuration(200).start();
                    }
                }, 250);
            } else {
                layoutControls.animate().alpha(1f).setDuration(200).start();
            }
        }
    }

    @Override
    public void onClippingBoundsChanged(GalleryFile mediaItem) {
        // Copies the bounds into a new RectF, so later changes to the reported rectangle do not
        // alter the stored item.
        if (selectedMedia.contains(mediaItem)) {
            int index = selectedMedia.indexOf(mediaItem);
            GalleryFile file = selectedMedia.get(index);
            file.clippingBounds = new RectF(mediaItem.clippingBounds);
        }
    }

    @Override
    public void onColorChanged(int red, int green, int blue) {
        // Builds an opaque color: red 255, green 0, blue 0 gives 0xFFFF0000.
        int color = Color.argb(0xff, red, green, blue);
        // Only the button of the active mode is tinted, and a drawing being edited takes the new
        // color at once.
        if (isAddTextActive) {
            repaintViewBackground(btnAddText, color);
            if (editedTextDrawing != null) {
                editedTextDrawing.setColor(color);
            }
        } else if (isDrawLineActive) {
            repaintViewBackground(btnDrawLine, color);
        }
        // The text field, the adapter's per-page color and the fragment's edit color are always
        // updated, so the next stroke or text uses this color.
        etTextDrawing.setTextColor(color);
        editMediaPagerAdapter.setItemColorSelection(activePosition, color);
        BaseMediaPagerFragment mediaPagerFragment = editMediaPagerAdapter.getCurrentFragment();
        if (mediaPagerFragment != null) {
            mediaPagerFragment.setEditColor(color);
        }
    }

    /**
     * SRC_ATOP tints only the drawable's opaque pixels. A view without a background, such as an
     * inactive tool button whose background was cleared, is left untouched.
     */
    private void repaintViewBackground(View view, int color) {
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            view.setBackground(drawable);
        }
    }

    /**
     * A stored height of -1 means the keyboard was never measured. The measurement result arrives
     * later, so keyboardHeight keeps its old value for the action that triggered the check.
     */
    private void checkIfKeyboardHeightSet() {
        int measuredKeyboardHeight = KamappApplication.getEnterpriseSharedPreferences().getKeyboardHeight();
        if (measuredKeyboardHeight == -1) {
            MeasureKeyboardActivity.start(this, 0, GalleryConst.MEASURE_KEYBOARD_REQUEST_CODE);
        } else {
            keyboardHeight = measuredKeyboardHeight;
        }
    }
}
