/*
 * Drives the single-image pick end to end under Robolectric. A plain caller activity asks
 * GalleryActivity to start, and the captured intent builds the gallery. The test clicks the first
 * folder and then the first file, and the gallery must hand that file to MediaEditorActivity for a
 * result. A result from the editor is then fed back, and the gallery must finish with RESULT_OK
 * and pass on the edited file's path rather than the picked one.
 */
package com.ralvaza.kamapp.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.testing.MediaStoreWithOnePhoto;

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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Idles the main looper before and after the click so work posted there runs before the list
     * is read and before the caller looks for started activities. RecyclerView creates its child
     * views only during layout, so measuring and laying it out at 1000×1000 gives getChildAt(0) a
     * row to click.
     */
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
        MediaStoreWithOnePhoto.holds(tmp.newFile("IMG_1.jpg").getPath());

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
        // edited is the same object the editor received. It gets a new path so the final assertion
        // can tell the returned path apart from the original photo path.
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
