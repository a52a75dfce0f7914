package com.ralvaza.kamapp.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.models.GalleryFile;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The device's media store with one photo in the bucket "Camera". */
    public static class MediaStoreWithOnePhoto extends ContentProvider {
        static String photoPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.toString().contains("/images/")) return cursor;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                    case MediaStore.MediaColumns.DATA: row[i] = photoPath; break;
                    case MediaStore.MediaColumns._ID: row[i] = "42"; break;
                    case MediaStore.MediaColumns.DATE_ADDED: row[i] = "1700000000"; break;
                    default: row[i] = "640";
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void clickFirstItem(Activity activity, int recyclerId) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(recyclerId);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoPickedInTheGalleryComesBackAfterTheEditorSendsIt() throws Exception {
        MediaStoreWithOnePhoto.photoPath = tmp.newFile("IMG_1.jpg").getPath();
        Robolectric.setupContentProvider(MediaStoreWithOnePhoto.class, MediaStore.AUTHORITY);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GalleryActivity.startSingleImageGalleryActivity(caller, false, 1);
        Intent galleryIntent = shadowOf(caller).getNextStartedActivity();
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().visible();
        GalleryActivity gallery = controller.get();

        clickFirstItem(gallery, R.id.rvGalleryFolders);
        clickFirstItem(gallery, R.id.rvGalleryFiles);

        Intent editorIntent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        ArrayList<GalleryFile> picked = editorIntent.getParcelableArrayListExtra("selectedMedia");
        assertEquals(MediaStoreWithOnePhoto.photoPath, picked.get(0).path);
        assertEquals(false, editorIntent.getBooleanExtra("allowCaption", true));

        GalleryFile edited = picked.get(0);
        edited.path = new File(tmp.getRoot(), "scaled_IMG_1.jpg").getPath();
        ArrayList<GalleryFile> sent = new ArrayList<>();
        sent.add(edited);
        shadowOf(gallery).receiveResult(editorIntent, Activity.RESULT_OK, new Intent().putExtra("PATHS_TO_UPLOAD", sent));

        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<GalleryFile> result = shadowOf(gallery).getResultIntent().getParcelableArrayListExtra("selectedMedia");
        assertEquals(edited.path, result.get(0).path);
    }
}
