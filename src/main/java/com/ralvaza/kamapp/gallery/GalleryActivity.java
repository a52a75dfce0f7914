/*
 * Keeps the running selection in selectedMedia, fed by the folder and file fragments through the
 * listener callbacks: onFileAdded and onFileRemoved change it one file at a time, onDataChanged
 * replaces it, and each change refreshes the send button. Intent extras read in onCreate set the
 * content type, single mode, caption flag and limits, and a preselected list replaces the empty
 * one. Send, or a single-file tap, hands a new list of files to MediaEditorActivity under
 * EDIT_SELECTED_MEDIA_REQUEST_CODE; onActivityResult then finishes with the editor's files or
 * gives the returned selection back to the grid.
 */
package com.ralvaza.kamapp.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.gallery.fragments.FragmentGalleryFiles;
import com.ralvaza.kamapp.gallery.fragments.FragmentGalleryFolders;
import com.ralvaza.kamapp.gallery.models.GalleryFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app gallery: the device's media folders (FragmentGalleryFolders), then the files of one
 * folder (FragmentGalleryFiles). Picked files go to MediaEditorActivity; when it sends, this screen
 * returns RESULT_OK with the edited files as ArrayList&lt;GalleryFile&gt; under "selectedMedia".
 * When the editor is left without sending, its selection comes back to the files grid.
 * <p>
 * Photo and video capture don't show the gallery: startPhotoRecord and startVideoRecord open
 * MediaEditorActivity, which takes the picture or video through the system camera and returns
 * "PATHS_TO_UPLOAD" to the caller.
 */
public class GalleryActivity extends BaseActivity implements FragmentGalleryFolders.OnGalleryFolderInteractionListener,
        FragmentGalleryFiles.OnGalleryFileInteractionListener {

    /**
     * Passed to both fragments; MIXED is used when the extra is absent.
     */
    public enum GalleryContent {
        IMAGE, VIDEO, MIXED
    }

    private GalleryContent galleryContent = GalleryContent.MIXED;
    /**
     * Set only through startSingleImageGalleryActivity; it hides the send button and is passed to
     * both fragments and the editor.
     */
    private boolean singleFlag = false;
    private boolean allowCaption = true;
    /**
     * Any value below 1 means no limit, since onFileAdded only checks it when greater than 0.
     */
    private int maxSelectedMedia = -1;
    /**
     * Passed to the editor unchanged; -1 when the caller gave none.
     */
    private int maxVideoLength = -1;
    private ArrayList<GalleryFile> selectedMedia = new ArrayList<>();
    private Button btnSend;

    /**
     * selectedMedia may be null. maxSelectedMedia and maxVideoLengthSeconds are -1 for no limit.
     */
    public static void startGalleryActivity(Activity activity, GalleryContent galleryContent, ArrayList<GalleryFile> selectedMedia,
                                            int maxSelectedMedia, int maxVideoLengthSeconds, int requestCode) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra(GalleryConst.GALLERY_CONTENT, galleryContent);
        // A null list goes in as a null extra, and onCreate then keeps its own empty list.
        intent.putParcelableArrayListExtra(GalleryConst.SELECTED_MEDIA, selectedMedia);
        intent.putExtra(GalleryConst.MAX_SELECTED_MEDIA, maxSelectedMedia);
        intent.putExtra(GalleryConst.MAX_VIDEO_LENGTH_SECONDS, maxVideoLengthSeconds);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * One image, for avatars: a tap on a file opens it in the editor, without a caption unless
     * allowCaption.
     */
    public static void startSingleImageGalleryActivity(Activity activity, boolean allowCaption, int requestCode) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra(GalleryConst.GALLERY_CONTENT, GalleryContent.IMAGE);
        intent.putExtra(GalleryConst.SINGLE_FLAG, true);
        intent.putExtra(GalleryConst.ALLOW_CAPTION, allowCaption);
        // A limit of 1 also stops the add path at one file.
        intent.putExtra(GalleryConst.MAX_SELECTED_MEDIA, 1);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startPhotoRecord(Activity activity, int requestCode) {
        startPhotoRecord(activity, true, requestCode);
    }

    public static void startPhotoRecord(Activity activity, boolean allowCaption, int requestCode) {
        MediaEditorActivity.startWithPhotoRecording(activity, allowCaption, requestCode);
    }

    public static void startVideoRecord(Activity activity, int maxLengthSeconds, int requestCode) {
        MediaEditorActivity.startWithVideoRecording(activity, maxLengthSeconds, requestCode);
    }

    /**
     * Folder for video thumbnails and other scratch files of the gallery, made when missing.
     */
    public static String getGalleryCachePath() {
        // Kept under the app's cache directory, which the system may clear; the path is returned
        // whether or not mkdirs succeeded.
        File folder = new File(KamappApplication.getAppContext().getCacheDir(), GalleryConst.GALLERY_CACHE_FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.gallery);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Checked before the cast so an absent extra keeps MIXED.
            if (extras.getSerializable(GalleryConst.GALLERY_CONTENT) != null) {
                galleryContent = (GalleryContent) extras.getSerializable(GalleryConst.GALLERY_CONTENT);
            }
            singleFlag = extras.getBoolean(GalleryConst.SINGLE_FLAG, false);
            allowCaption = extras.getBoolean(GalleryConst.ALLOW_CAPTION, true);
            maxSelectedMedia = extras.getInt(GalleryConst.MAX_SELECTED_MEDIA, -1);
            maxVideoLength = extras.getInt(GalleryConst.MAX_VIDEO_LENGTH_SECONDS, -1);
            ArrayList<GalleryFile> preselected = extras.getParcelableArrayList(GalleryConst.SELECTED_MEDIA);
            if (preselected != null) {
                // The caller's list becomes the live selection, which onFileAdded and
                // onFileRemoved then change in place.
                selectedMedia = preselected;
            }
        }

        btnSend = findViewById(R.id.btnSend);
        // The lambda reads the field at click time, so it sends whatever list selectedMedia holds
        // then, even after onDataChanged has replaced it.
        btnSend.setOnClickListener(v -> openEditor(selectedMedia));
        updateSendButton();

        // Only on a fresh start; after recreation the fragment manager restores the folders or
        // files fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flGalleryContent, FragmentGalleryFolders.newInstance(galleryContent, singleFlag))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts as back, so it steps from files to folders before leaving.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With a files fragment on the back stack, back returns to the folders and puts the
        // Gallery title back in place of the folder name.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            getSupportActionBar().setTitle(R.string.gallery);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderClick(String folderName) {
        getSupportActionBar().setTitle(folderName);
        // Replace plus addToBackStack lets back bring the folders list back; the current selection
        // is passed along.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flGalleryContent, FragmentGalleryFiles.newInstance(galleryContent, folderName, selectedMedia, singleFlag))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFileAdded(GalleryFile file) {
        // Duplicates, matched by indexOf, are ignored; at the limit, e.g. maxSelectedMedia 3 with
        // three files chosen, a fourth gets isSelected cleared, a toast, and is not added.
        if (indexOf(file) >= 0) {
            return;
        }
        if (maxSelectedMedia > 0 && selectedMedia.size() >= maxSelectedMedia) {
            file.isSelected = false;
            Toast.makeText(this, getString(R.string.max_selected_media, maxSelectedMedia), Toast.LENGTH_SHORT).show();
            return;
        }
        selectedMedia.add(file);
        updateSendButton();
    }

    @Override
    public void onFileRemoved(GalleryFile file) {
        // Removing a file that isn't in the selection only refreshes the button.
        int index = indexOf(file);
        if (index >= 0) {
            selectedMedia.remove(index);
        }
        updateSendButton();
    }

    @Override
    public void onSingleFileClicked(GalleryFile file) {
        // Opens the editor with just this file and leaves selectedMedia untouched.
        ArrayList<GalleryFile> single = new ArrayList<>();
        single.add(file);
        openEditor(single);
    }

    @Override
    public void onDataChanged(List<GalleryFile> selectedFiles) {
        // The list is copied, so later changes the fragment makes to its own list don't reach this
        // one.
        selectedMedia = new ArrayList<>(selectedFiles);
        updateSendButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Other request codes go to the base class.
        if (requestCode != GalleryConst.EDIT_SELECTED_MEDIA_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The editor's list is passed on under SELECTED_MEDIA as is, null included.
            ArrayList<GalleryFile> editedMedia = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");
            Intent result = new Intent();
            result.putParcelableArrayListExtra(GalleryConst.SELECTED_MEDIA, editedMedia);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else if (data != null) {
            // The editor was left without sending: the grid takes back what it returned.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.flGalleryContent);
            // When the files grid is showing, it gets the editor's result unchanged.
            if (current instanceof FragmentGalleryFiles) {
                current.onActivityResult(requestCode, resultCode, data);
            } else {
                ArrayList<GalleryFile> returned = data.getParcelableArrayListExtra(GalleryConst.SELECTED_MEDIA);
                if (returned != null) {
                    // As in the grid: one file without addMore is an emptied selection.
                    if (returned.size() == 1 && !data.getBooleanExtra("addMore", false)) {
                        returned.clear();
                    }
                    // Replaces the selection and refreshes the button.
                    onDataChanged(returned);
                }
            }
        }
    }

    private void openEditor(ArrayList<GalleryFile> media) {
        // Nothing to edit, e.g. after onDataChanged emptied the selection.
        if (media == null || media.isEmpty()) {
            return;
        }
        // The request code lets onActivityResult tell the editor's answer apart; singleFlag,
        // allowCaption and maxVideoLength are passed on as received.
        MediaEditorActivity.startFromGallery(this, new ArrayList<>(media), GalleryConst.EDIT_SELECTED_MEDIA_REQUEST_CODE,
                singleFlag, allowCaption, maxVideoLength);
    }

    private int indexOf(GalleryFile file) {
        for (int i = 0; i < selectedMedia.size(); i++) {
            GalleryFile selected = selectedMedia.get(i);
            // A selected entry with an _id matches only on _id, so it never matches a file that
            // lacks one; entries without an _id match on path, e.g. two picks of the same path
            // with no _id count as one.
            if (selected._id != null ? selected._id.equals(file._id) : selected.path.equals(file.path)) {
                return i;
            }
        }
        return -1;
    }

    private void updateSendButton() {
        // Hidden in single mode or when nothing is chosen; the count is still written into the
        // text while the button is hidden.
        btnSend.setVisibility(!singleFlag && !selectedMedia.isEmpty() ? View.VISIBLE : View.GONE);
        btnSend.setText(getString(R.string.send_selected_media, selectedMedia.size()));
    }
}
