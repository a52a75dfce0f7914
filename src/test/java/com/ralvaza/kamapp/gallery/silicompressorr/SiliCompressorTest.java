/*
 * Writes a noisy 2560×1280 JPEG to a temporary folder and runs SiliCompressor.compress on it into
 * a second folder. It then checks the name, byte size and pixel dimensions of the file whose path
 * compress returns.
 */
package com.ralvaza.kamapp.gallery.silicompressorr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SiliCompressorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressScalesDownAndShrinksTheFile() throws Exception {
        BufferedImage image = new BufferedImage(2560, 1280, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the random-colour image the same on every run. Noise leaves JPEG
        // little to compress, so the source file is large enough for the smaller-output check to
        // mean something.
        Random random = new Random(1);
        for (int y = 0; y < 1280; y++)
            for (int x = 0; x < 2560; x++)
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
        File source = tmp.newFile("photo.jpg");
        ImageIO.write(image, "jpg", source);

        SiliCompressor compressor = new SiliCompressor.Builder(RuntimeEnvironment.getApplication()).build();
        // The test expects the 2 passed here to show up twice: as the _2.jpg suffix, and as halved
        // sides, so 2560×1280 comes back as 1280×640.
        String path = compressor.compress(source.getPath(), tmp.newFolder("out"), 2, null, null);

        File result = new File(path);
        assertTrue(result.getName().endsWith("_2.jpg"));
        assertTrue(result.length() > 0 && result.length() < source.length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(1280, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
    }
}
