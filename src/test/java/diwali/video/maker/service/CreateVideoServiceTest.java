package diwali.video.maker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import diwali.video.maker.EditCallback;
import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.activity.DVM_PreviewActivity;
import diwali.video.maker.activity.DVM_ProgressActivity;
import diwali.video.maker.activity.DVM_VideoAlbumActivity;
import diwali.video.maker.activity.DVM_VideoPlayActivity;
import diwali.video.maker.data.AppDataListener;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.util2.MediaUtils;

/** Done in the preview → CreateVideoService → ffmpeg → an MP4 in the app folder → the player. */
@RunWith(RobolectricTestRunner.class)
public class CreateVideoServiceTest {
    private static final int W = 64, H = 48;
    private static final int[] PHOTO_COLOURS = {Color.GREEN, Color.YELLOW, Color.CYAN};
    private MyApplication app;
    private File work;
    private String finishedPath;
    private final List<Float> values = new ArrayList<>();
    /** The progress screen, when the recorder stands between it and the service. */
    private EditCallback screen;
    private final EditCallback recorder = new EditCallback() {
        public void onValueChanged(float value) {
            values.add(value);
            if (screen != null) {
                screen.onValueChanged(value);
            }
        }

        public void onTextChanged(String path) {
            finishedPath = path;
            if (screen != null) {
                screen.onTextChanged(path);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        MyApplication.videoWidth = W;
        MyApplication.videoHeight = H;
        // The app's folders, as the launcher makes them once storage is granted
        MediaUtils.tempDir.mkdirs();
        MediaUtils.tempExtraDir.mkdirs();
        MediaUtils.clearTempFiles();
        MediaUtils.frameFile.delete();
        work = Files.createTempDirectory("frames").toFile();
    }

    @After
    public void tearDown() {
        MyApplication.videoWidth = 720;
        MyApplication.videoHeight = 720;
        ImageCreatorService.finished = false;
    }

    @Test
    public void doneMakesTheVideoWithTheThemeMusicAndTheProgressScreenOpensThePlayer() throws Exception {
        // The preview copies the theme's music to temp.mp3 and reads its length from a MediaPlayer.
        String themeMusic = new File(MediaUtils.tempDir, "temp.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(themeMusic), new ShadowMediaPlayer.MediaInfo(3056, 0));
        selectPhotos();
        DVM_PreviewActivity preview = Robolectric.buildActivity(DVM_PreviewActivity.class).setup().get();
        waitFor(() -> app.getMusicData() != null && app.getMusicData().duration == 3056);
        // ImageCreatorService ends: frames listed, finished raised, the preview told
        writeFrames();
        ImageCreatorService.finished = true;
        MyApplication.getCreationListener().onComplete();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.findViewById(R.id.tv_done).isEnabled());

        preview.findViewById(R.id.tv_done).performClick();
        Intent progressIntent = shadowOf(preview).getNextStartedActivity();
        assertEquals(DVM_ProgressActivity.class.getName(), progressIntent.getComponent().getClassName());
        Intent serviceIntent;
        do {
            serviceIntent = shadowOf(app).getNextStartedService();
        } while (!serviceIntent.getComponent().getClassName().equals(CreateVideoService.class.getName()));
        assertTrue(preview.isFinishing());

        DVM_ProgressActivity progress = Robolectric.buildActivity(DVM_ProgressActivity.class, progressIntent).setup().get();
        screen = progress;
        app.setEditCallback(recorder);
        Robolectric.buildService(CreateVideoService.class, serviceIntent).create().startCommand(0, 1);
        waitFor(progress::isFinishing);
        assertProgress(false);

        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(DVM_VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        String path = player.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(MediaUtils.appDir, new File(path).getParentFile());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_video_progress)).getProgress());
        // Frames last 123/15 = 8.2 s; the music passes cut video and music to the whole seconds, 8.
        assertVideo(path, 8.0);
        assertEquals("aac", probe(path, "a:0", "codec_name"));
        assertEquals(8.0, Double.parseDouble(probe(path, "a:0", "duration")), 0.05);

        // The finished notification opens the player; the media scanner is asked to add the file.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent fromNotification = shadowOf(shadowOf(notifications).getNotification(1001).contentIntent).getSavedIntent();
        assertEquals(DVM_VideoPlayActivity.class.getName(), fromNotification.getComponent().getClassName());
        assertEquals(path, fromNotification.getStringExtra(Intent.EXTRA_TEXT));
        boolean scanned = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()) && Uri.fromFile(new File(path)).equals(broadcast.getData());
        }
        assertTrue(scanned);
        assertTrue(app.getSelectedImages().isEmpty());

        // My videos lists it with its title and length, and a tap plays it.
        DVM_VideoAlbumActivity album = Robolectric.buildActivity(DVM_VideoAlbumActivity.class,
                new Intent(app, DVM_VideoAlbumActivity.class).putExtra("EXTRA_FROM_VIDEO", false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = album.findViewById(R.id.rvVideoAlbum);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(new File(path).getName().replace(".mp4", ""), ((TextView) list.getChildAt(0).findViewById(R.id.tvVideoTitle)).getText().toString());
        assertEquals("00:08", ((TextView) list.getChildAt(0).findViewById(R.id.tvVideoDuration)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals(path, shadowOf(album).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSecondVideoMadeBringsTheRateDialogWithItsPlayer() throws Exception {
        for (int video = 1; video <= 2; video++) {
            selectPhotos();
            writeFrames();
            ImageCreatorService.finished = true;
            DVM_ProgressActivity progress = Robolectric.buildActivity(DVM_ProgressActivity.class).setup().get();
            Robolectric.buildService(CreateVideoService.class, new Intent()).create().startCommand(0, 1);
            waitFor(progress::isFinishing);
            Intent player = shadowOf(progress).getNextStartedActivity();
            assertEquals(DVM_VideoPlayActivity.class.getName(), player.getComponent().getClassName());
            Robolectric.buildActivity(DVM_VideoPlayActivity.class, player).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Dialog rate = ShadowDialog.getLatestDialog();
            assertEquals(video == 2, rate != null && rate.isShowing() && rate.findViewById(R.id.btn_rate).isShown());
        }
    }

    @Test
    public void musicLoopsToTheLengthAndTheFrameAndOverlaysGoOverThePhotos() throws Exception {
        selectPhotos();
        List<String> frames = writeFrames();
        AppDataListener music = new AppDataListener();
        music.path = new File(work, "music.mp3").getAbsolutePath();
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=3", music.path);
        music.duration = 3000;
        app.setMusicData(music);
        // The frame as FrameAdapter saves it: a blue band at the top, clear below
        save(band(0, Color.BLUE), MediaUtils.frameFile, Bitmap.CompressFormat.PNG);
        app.setSelectedFrame(1);
        // Five overlay frames as ParticleAnimator renders them: a red band at the bottom
        ArrayList<String> overlays = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            overlays.add(save(band(H - 8, Color.RED), new File(work, "overlay" + i + ".png"), Bitmap.CompressFormat.PNG));
        }
        app.setOverlayImages(overlays);
        app.setOverlayEnabled(true);
        ImageCreatorService.finished = true;
        app.setEditCallback(recorder);
        Robolectric.buildService(CreateVideoService.class).create().get().onHandleIntent(new Intent());

        // Each frame once, in order; the track listed until the copies cover 8 s (0, 3, 6, 9 s).
        assertEquals(entries(frames), lines(new File(MediaUtils.tempDir, "video.txt")));
        assertEquals(entries(Collections.nCopies(4, music.path)), lines(new File(MediaUtils.tempDir, "audio.txt")));
        // The passes run one after another from the main looper; the overlay list exists from the
        // overlay pass until the service cleans up at the end.
        List<String> overlayList = null;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30000; finishedPath == null; ) {
            assertTrue("no video in 30 s", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            if (overlayList == null && new File(MyApplication.overlayListPath).exists()) {
                overlayList = lines(new File(MyApplication.overlayListPath));
            }
        }
        // 123 frames: the five overlays 24 times, then the first three
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            expected.add(overlays.get(i % 5));
        }
        assertEquals(entries(expected), overlayList);
        assertProgress(true);

        assertVideo(finishedPath, 8.0);
        Bitmap still = frameAt(finishedPath, 4);
        assertColour(Color.BLUE, still.getPixel(W / 2, 2));
        assertColour(Color.RED, still.getPixel(W / 2, H - 3));
        assertColour(Color.YELLOW, still.getPixel(W / 2, H / 2));
    }

    @Test
    public void withoutMusicTheServiceWaitsForTheFramesAndEncodesThemAlone() throws Exception {
        selectPhotos();
        Robolectric.buildService(CreateVideoService.class, new Intent()).create().startCommand(0, 1);
        Thread.sleep(300);
        // ImageCreatorService still running: nothing listed, nothing encoded
        assertFalse(new File(MediaUtils.tempDir, "video.txt").exists());

        List<String> frames = writeFrames();
        app.setEditCallback(recorder);
        ImageCreatorService.finished = true;
        waitFor(() -> finishedPath != null);
        assertProgress(false);

        // No music, no length limit: all 123 frames at 15 fps
        assertVideo(finishedPath, frames.size() / 15.0);
        assertEquals("", probe(finishedPath, "a", "codec_name"));
    }

    /**
     * A pass that fails (no music: a frame gone; music: the track gone) ends the run as a failed
     * merge does: the ongoing notification goes and the temp files are cleared.
     */
    @Test
    public void aFailedPassEndsTheRun() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppDataListener gone = new AppDataListener();
        gone.path = new File(work, "gone.mp3").getAbsolutePath();
        gone.duration = 3000;
        for (AppDataListener music : new AppDataListener[]{null, gone}) {
            selectPhotos();
            new File(writeFrames().get(0)).delete();
            app.setMusicData(music);
            ImageCreatorService.finished = true;
            Robolectric.buildService(CreateVideoService.class).create().get().onHandleIntent(new Intent());
            assertTrue(shadowOf(notifications).getNotification(1001) != null);
            waitFor(() -> shadowOf(notifications).getNotification(1001) == null && !new File(MediaUtils.tempDir, "video.txt").exists());
        }
    }

    /**
     * FFmpegCommand ends each pass with 100. The values run up from 0 to 100 in order, the last
     * pass's 100 then the finish's 100; with the overlay, the images pass ends at half.
     */
    private void assertProgress(boolean overlay) {
        for (int i = 0; i < values.size(); i++) {
            assertTrue(values.toString(), values.get(i) >= (i == 0 ? 0 : values.get(i - 1)) && values.get(i) <= 100);
        }
        assertTrue(values.toString(), values.size() >= 2 && values.get(values.size() - 2) == 100 && values.get(values.size() - 1) == 100);
        assertTrue(values.toString(), !overlay || values.contains(50f));
    }

    /** Three photos, as the image selection leaves them. */
    private void selectPhotos() throws IOException {
        app.clearImageSelection();
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(W * 2, H * 2, Bitmap.Config.ARGB_8888);
            photo.eraseColor(PHOTO_COLOURS[i]);
            GalleryItem item = new GalleryItem();
            item.path = save(photo, new File(work, "photo" + i + ".jpg"), Bitmap.CompressFormat.JPEG);
            app.addSelectedImage(item);
        }
    }

    /**
     * The frames ImageCreatorService lists for the photos at 2 s each with zoom off: 33 per photo,
     * 12 per gap (here the next photo's), one JPEG of the output size per photo: 123 in all.
     */
    private List<String> writeFrames() throws IOException {
        app.videoImages.clear();
        for (int i = 0; i < 3; i++) {
            Bitmap still = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            still.eraseColor(PHOTO_COLOURS[i]);
            String file = save(still, new File(work, "img" + i + ".jpg"), Bitmap.CompressFormat.JPEG);
            for (int frame = 0; frame < (i == 0 ? 33 : 12 + 33); frame++) {
                app.videoImages.add(file);
            }
        }
        return new ArrayList<>(app.videoImages);
    }

    /** A clear picture of the output size with an 8 pixel band of the colour from top. */
    private static Bitmap band(int top, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(colour);
        new android.graphics.Canvas(bitmap).drawRect(0, top, W, top + 8, paint);
        return bitmap;
    }

    private static String save(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static List<String> entries(List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            entries.add("file '" + path + "'");
        }
        return entries;
    }

    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    /** Idles the main looper, where ffmpeg reports, until the condition holds (at most 30 s). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An H.264 MP4 of the output size and the given length, in the app folder. */
    private static void assertVideo(String path, double seconds) throws Exception {
        assertTrue(path, new File(path).isFile());
        assertEquals(MediaUtils.appDir, new File(path).getParentFile());
        assertEquals("h264," + W + "," + H, probe(path, "v:0", "codec_name,width,height"));
        assertEquals(seconds, Double.parseDouble(probe(path, "v:0", "duration")), 0.07);
    }

    private static String probe(String path, String stream, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=" + entries, "-of", "csv=p=0", path);
    }

    private static Bitmap frameAt(String path, int second) throws Exception {
        File png = File.createTempFile("still", ".png");
        run("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(second), "-i", path, "-frames:v", "1", png.getAbsolutePath());
        return BitmapFactory.decodeFile(png.getAbsolutePath());
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** Within the error of the H.264 encoding. */
    private static void assertColour(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual)) + Math.abs(Color.blue(expected) - Color.blue(actual)) < 120);
    }
}
