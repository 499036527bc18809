/*
 * Checks the frame generator end to end: setUp writes three solid-colour JPEGs, adds them as
 * selected images and registers a listener that counts completions. Each test starts the service
 * with the preview's intent, polls the static finished flag while idling the main looper, then
 * inspects app.videoImages, the frame files and the completion count. The first test checks the
 * whole frame list, frame sizes, colours and a slide transition. The second raises isBreak partway
 * through and checks that the run stops early without reporting. finished, isBreak and the video
 * size are static, so setUp and tearDown reset them between tests.
 */
package diwali.video.maker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import diwali.video.maker.MyApplication;
import diwali.video.maker.listener.CreationListener;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.util2.MediaUtils;

import static org.robolectric.Shadows.shadowOf;

/** The frame generator, started the way the preview starts it. */
@RunWith(RobolectricTestRunner.class)
public class ImageCreatorServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MyApplication app;
    /**
     * Counts onComplete calls; the listener runs on the worker thread, so the counter is atomic.
     */
    private final AtomicInteger completions = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The video is 720x480 landscape, and each photo differs from it in size and shape:
        // 400x300 landscape, 300x400 portrait, 500x500 square.
        MyApplication.videoWidth = 720;
        MyApplication.videoHeight = 480;
        // Three real photos of other sizes and shapes than the video: red, green, blue.
        int[][] photos = {{400, 300, Color.RED}, {300, 400, Color.GREEN}, {500, 500, Color.BLUE}};
        for (int[] photo : photos) {
            Bitmap bitmap = Bitmap.createBitmap(photo[0], photo[1], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(photo[2]);
            File file = folder.newFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            GalleryItem item = new GalleryItem();
            item.path = file.getAbsolutePath();
            app.addSelectedImage(item);
        }
        // finished is static and may still be true from an earlier run, which would make
        // waitUntilFinished return before this run has started.
        ImageCreatorService.finished = false;
        // The listener is held statically, so each setUp replaces the one from the test before.
        MyApplication.setCreationListener(new CreationListener() {
            @Override
            public void onComplete() {
                completions.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() {
        // Clearing isBreak keeps the next run from stopping at once; the size goes back to
        // 720x720, not the 480 height setUp uses.
        MyApplication.isBreak = false;
        MyApplication.videoWidth = 720;
        MyApplication.videoHeight = 720;
    }

    /** Starts the service with the preview's intent; its worker thread runs the intent. */
    private void startAsPreview() {
        Intent intent = new Intent(app, ImageCreatorService.class);
        intent.putExtra("selected_theme", app.getSelectedThemeName());
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(ImageCreatorService.class, intent).create().startCommand(0, 1);
    }

    private void waitUntilFinished() throws InterruptedException {
        // Polls at most 1200 times at 100 ms, about 120 s; idling the main looper each round runs
        // whatever the service posted to the main thread.
        for (int i = 0; i < 1200 && !ImageCreatorService.finished; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("generation did not finish", ImageCreatorService.finished);
    }

    /**
     * For a 720x480 frame this reads pixel (360, 240).
     */
    private static int centre(String path) {
        Bitmap frame = BitmapFactory.decodeFile(path);
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    @Test
    public void writesEveryFrameOfThreePhotosInVideoOrderThenReports() throws InterruptedException {
        startAsPreview();
        waitUntilFinished();

        // At 2 s a photo: 33 body frames each, then 12 transition frames after each of the
        // first two, in each photo's own folder, numbered from img00.
        ArrayList<String> expected = new ArrayList<>();
        // 45 + 45 + 33 = 123 frames in all; no transition follows the last photo.
        int[] framesInFolder = {33 + 12, 33 + 12, 33};
        for (int photo = 0; photo < 3; photo++) {
            for (int frame = 0; frame < framesInFolder[photo]; frame++) {
                // Numbering restarts at img00 in each photo's folder, so equal names are told
                // apart only by their folder.
                expected.add(new File(MediaUtils.getImageDir("", photo),
                        String.format("img%02d.jpg", frame)).getAbsolutePath());
            }
        }
        // The list must match exactly, so a missing, extra or reordered frame fails here.
        assertEquals(expected, app.videoImages);
        // The worker thread raises finished just before it calls the listener.
        for (int i = 0; i < 100 && completions.get() == 0; i++) {
            Thread.sleep(20);
        }
        // Exactly one, so a second report also fails.
        assertEquals(1, completions.get());
        for (String path : app.videoImages) {
            // inJustDecodeBounds reads only the header, giving type and size without decoding
            // pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            assertEquals(path, "image/jpeg", bounds.outMimeType);
            assertEquals(path, 720, bounds.outWidth);
            assertEquals(path, 480, bounds.outHeight);
        }
        // The video opens on the first photo and ends on the last.
        int first = centre(app.videoImages.get(0));
        // Index 122 is a body frame of the blue photo.
        int last = centre(app.videoImages.get(expected.size() - 1));
        // The thresholds are loose because JPEG at quality 90 shifts the colours.
        assertTrue(Color.red(first) > 200 && Color.blue(first) < 60);
        assertTrue(Color.blue(last) > 200 && Color.red(last) < 60);
        // Shine gaps cycle its transitions by position: the second gap slides (green still on
        // the left, blue already on the right) where the first one fades.
        Bitmap slide = BitmapFactory.decodeFile(app.videoImages.get(45 + 33 + 6));
        // Index 84 is folder 1, frame 39, the seventh of the twelve transition frames; x = 144 and
        // 576 lie one fifth and four fifths across the 720 width, on the middle row.
        int left = slide.getPixel(144, 240);
        int right = slide.getPixel(576, 240);
        assertTrue(Color.green(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.green(right) < 60);
    }

    @Test
    public void raisedStopFlagEndsTheRunWithoutReporting() throws InterruptedException {
        startAsPreview();
        // Waits up to 600 × 50 ms = 30 s for the first frame, so the stop flag lands while the run
        // is under way.
        for (int i = 0; i < 600 && app.videoImages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        MyApplication.isBreak = true;
        waitUntilFinished();
        int written = app.videoImages.size();

        // 123 is the full frame count, so any smaller positive number shows the run ended early.
        assertTrue(written > 0 && written < 123);
        assertEquals(0, completions.get());
        // After 300 ms the list is unchanged, so no frames are added after finished.
        Thread.sleep(300);
        assertEquals(written, app.videoImages.size());
    }
}
