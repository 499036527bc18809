/*
 * Checks how a photo becomes a frame: writePhoto makes a 400x100 striped JPEG, optionally tagged
 * with an EXIF orientation; loadRotatedBitmap loads it upright, centerCrop fills the frame and
 * drawOverBlurred lays the whole photo over that crop. A further test checks that
 * MediaUtils.loadBitmap gives null for a file that is not an image. assertColor compares each
 * channel within 40 to allow for JPEG error, and tearDown puts the static video size back to
 * 720x720.
 */
package diwali.video.maker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import diwali.video.maker.MyApplication;
import diwali.video.maker.util2.MediaUtils;

/** A photo fitted into the video size, as each frame of the video starts. */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    /**
     * Each stripe is 100 px wide: red on columns 0–99, green 100–199, blue 200–299, yellow
     * 300–399.
     */
    private static final int[] STRIPES = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        MyApplication.videoWidth = 720;
        MyApplication.videoHeight = 720;
    }

    /** A 400x100 JPEG of four vertical stripes, red, green, blue, yellow from the left. */
    private String writePhoto(String exifOrientation) throws IOException {
        Bitmap photo = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        for (int i = 0; i < STRIPES.length; i++) {
            paint.setColor(STRIPES[i]);
            canvas.drawRect(i * 100, 0, i * 100 + 100, 100, paint);
        }
        File file = folder.newFile();
        // The stream is closed before ExifInterface rewrites the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // With null the file carries no orientation tag.
        if (exifOrientation != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            exif.saveAttributes();
        }
        return file.getAbsolutePath();
    }

    private static void assertColor(int expected, int actual) {
        // A tolerance of 40 per channel covers JPEG drift and blending at the stripe edges after
        // scaling.
        assertEquals(Color.red(expected), Color.red(actual), 40);
        assertEquals(Color.green(expected), Color.green(actual), 40);
        assertEquals(Color.blue(expected), Color.blue(actual), 40);
    }

    @Test
    public void photoIsFittedWholeOverItsBlurredCrop() throws IOException {
        MyApplication.videoWidth = 720;
        MyApplication.videoHeight = 480;
        // Fitting 400x100 into 720x480 scales by min(1.8, 4.8) = 1.8, since the width is the
        // limit.
        Bitmap photo = BitmapUtils.loadRotatedBitmap(writePhoto(null));
        // Covering 720x480 scales by max(1.8, 4.8) = 4.8, so only 720 / 4.8 = 150 source columns
        // show, 125 to 274, left half green and right half blue.
        Bitmap crop = BitmapUtils.centerCrop(photo, 720, 480);
        Bitmap frame = BitmapUtils.drawOverBlurred(photo, crop, 720, 480);

        assertEquals(720, frame.getWidth());
        assertEquals(480, frame.getHeight());
        // The whole photo, scaled to 720x180, sits in the middle band (rows 150 to 329) ...
        assertColor(Color.RED, frame.getPixel(90, 240));
        assertColor(Color.GREEN, frame.getPixel(270, 240));
        assertColor(Color.BLUE, frame.getPixel(450, 240));
        assertColor(Color.YELLOW, frame.getPixel(630, 240));
        // ... over the crop that covers the frame, which shows only the photo's middle stripes.
        assertColor(Color.GREEN, frame.getPixel(90, 40));
        assertColor(Color.BLUE, frame.getPixel(630, 440));
        // Both inputs are still usable afterwards, so drawOverBlurred must not recycle them.
        assertFalse(photo.isRecycled() || crop.isRecycled());
    }

    @Test
    public void photoIsTurnedUprightByItsExifRotation() throws IOException {
        // ROTATE_90 turns the photo clockwise into 100x400, so the left red stripe moves to the
        // top and yellow to the bottom.
        Bitmap photo = BitmapUtils.loadRotatedBitmap(writePhoto(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)));

        assertEquals(100, photo.getWidth());
        assertEquals(400, photo.getHeight());
        assertColor(Color.RED, photo.getPixel(50, 50));
        assertColor(Color.YELLOW, photo.getPixel(50, 350));
    }

    @Test
    public void aCameraFileThatIsNoImageLoadsAsNoPhoto() throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a photo".getBytes());
        }
        // Text bytes cannot be decoded, and the loader must return null rather than throw.
        assertNull(MediaUtils.loadBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(file), 720, 720));
    }
}
