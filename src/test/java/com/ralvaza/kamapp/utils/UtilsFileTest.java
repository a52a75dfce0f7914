/*
 * Checks UtilsFile's name helpers and its moveOrCopyFile, which reports its outcome only through a
 * listener. The run helper turns that callback into a return value by polling, so each test step
 * reads as a plain call that returns either the new path or "cancel".
 */
package com.ralvaza.kamapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric starts a plain Application instead of the manifest's own one, so none of the app's
 * startup code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void namesAndExtensions() {
        // Only the extension's case changes and the base name keeps its own; a name with no dot
        // comes back unchanged.
        assertEquals("Photo.jpg", UtilsFile.extensionToLowerCase("Photo.JPG"));
        assertEquals("README", UtilsFile.extensionToLowerCase("README"));
        // Only the last extension is removed, so "clip.final.mp4" keeps its inner dot.
        assertEquals("clip.final", UtilsFile.removeExtension("clip.final.mp4"));
        assertEquals("clip", UtilsFile.removeExtension("clip"));
    }

    @Test
    public void moveLeavesNoSourceCopyKeepsItAndAMissingFileCancels() throws Exception {
        File source = tmp.newFile("a.jpg");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        // The folder sub does not exist yet, and the test still expects onFinish with this exact
        // path.
        File copy = new File(tmp.getRoot(), "sub/b.jpg");
        assertEquals(copy.getAbsolutePath(), run(source, copy, false));
        assertTrue(source.exists());
        File moved = new File(tmp.getRoot(), "c.jpg");
        // The source is still there after the copy above, so this move has a file to take.
        assertEquals(moved.getAbsolutePath(), run(source, moved, true));
        assertFalse(source.exists());
        assertEquals(3, moved.length());
        // The move above deleted the source, so this step expects onCancel rather than an
        // exception.
        assertEquals("cancel", run(source, new File(tmp.getRoot(), "d.jpg"), true));
    }

    /**
     * Returns the path given to onFinish, "cancel" from onCancel, or null if neither listener
     * method is called within 5 s.
     */
    private String run(File from, File to, boolean move) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        UtilsFile.moveOrCopyFile(from.getPath(), to.getPath(), move, new Utils.CopyFileListenerAbs() {
            @Override
            public void onFinish(String newPath) {
                result.set(newPath);
            }

            @Override
            public void onCancel() {
                result.set("cancel");
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idling the main looper lets listener calls that were posted to it run, because
            // Robolectric holds posted tasks until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
