/*
 * Robolectric tests for the preview/editor screen and the frames ImageCreatorService writes for
 * it. setUp selects three one-colour JPEG photos at 720x480 landscape and points frame downloads
 * at a local ContentServerRule. Each test opens the screen, runs the service it started by hand
 * until the service stops itself, then checks the frame list in app.videoImages, the seek bar and
 * the labels after an edit. At 15 frames per second, a photo of d seconds gets (d + 1) * 11 body
 * frames and each gap gets 12 transition frames. The helpers turn these counts into slots and
 * times, and waitFor lets background threads finish while the main looper runs.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import diwali.video.maker.ContentServerRule;
import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.particle.ParticleAnimator;
import diwali.video.maker.service.ImageCreatorService;
import diwali.video.maker.theme.Theme;
import diwali.video.maker.util2.MediaUtils;

/** The preview/editor: frames made by ImageCreatorService, playback, and each edit. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * One local server for the whole class serves frame and transition downloads from BASE_URL.
     */
    @ClassRule
    public static ContentServerRule server = new ContentServerRule();
    /** 3 photos at 2 s: 3 bodies of (2 + 1) * 11 frames and 2 gaps of 12 transition frames. */
    static final int FRAMES = 3 * 33 + 2 * 12;

    /**
     * The application holds the selected photos, the duration, the frame list and the edit state
     * that every test reads.
     */
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // These are statics shared by all tests, so they are set here and restored in tearDown;
        // 720x480 is the frame size outputSize checks.
        MyApplication.videoWidth = 720;
        MyApplication.videoHeight = 480;
        MyApplication.orientation = "landscape";
        MyApplication.isBreak = false;
        // The service writes into this folder, and the test itself stands in for the launcher step
        // that creates it.
        MediaUtils.tempExtraDir.mkdirs();  // as the launcher's onStoragePermissionGranted made it
        // Frame and transition downloads go to the local server.
        app.getSharedPreferences("Prefrences", 0).edit().putString("frames_and_transition", ContentServerRule.BASE_URL).commit();
        // animation frames run with the clock instead of moving it, so playback ticks count exactly
        ShadowChoreographer.setPaused(true);
        // Any data source reports 5000 ms, so the music player can prepare without a real audio
        // decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // One photo per colour in red, green, blue order, so a frame's centre colour tells which
        // photo it came from.
        for (int colour : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            app.addSelectedImage(photo("photo" + colour, colour));
        }
    }

    @After
    public void tearDown() {
        // The static size and orientation go back to square 720x720 so other test classes start
        // from that state.
        MyApplication.videoWidth = 720;
        MyApplication.videoHeight = 720;
        MyApplication.orientation = "square";
        MyApplication.isBreak = false;
    }

    /** A small real JPEG photo of one colour, as a selected gallery item. */
    GalleryItem photo(String name, int colour) throws Exception {
        // At 240x180 the photo differs from the 720x480 output, so a frame at output size proves
        // it was scaled.
        Bitmap bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(app.getFilesDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 leaves small colour errors, which shows() tolerates.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        GalleryItem item = new GalleryItem();
        item.path = file.getAbsolutePath();
        return item;
    }

    /** Waits for other threads' work, running the main looper and its 16 ms display frames meanwhile. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The check runs up to 600 rounds of 16 ms of looper time plus 50 ms of real sleep, about
        // 30 s of wall time, so other threads can make progress.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(50);
        }
        // One more frame is run after the loop ends, so work posted as the condition became true
        // is also applied before the final check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertTrue("timed out", done.call());
    }

    /** Runs the frame generation the screen started, as the system runs the service, to its end. */
    void runGenerator() throws Exception {
        // The service is run to the point where it calls stopSelf, which marks all frames as
        // written.
        ImageCreatorService service = startGenerator();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Starts the frame generation the screen started, as the system runs the service. */
    ImageCreatorService startGenerator() {
        // 100 ms lets the screen's posted start of the service run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ImageCreatorService.class.getName(), started.getComponent().getClassName());
        // The service is built from the exact intent the screen sent, so it gets the same extras.
        ImageCreatorService service = Robolectric.buildService(ImageCreatorService.class, started).create().get();
        // onStartCommand is called by hand with start id 1, as the system would after create.
        service.onStartCommand(started, 0, 1);
        return service;
    }

    /** Opens the preview as ImageSelectionActivity.openPreview does (no extras). */
    DVM_PreviewActivity open() {
        // No extras are given, because the preview gets its state from the application.
        return Robolectric.buildActivity(DVM_PreviewActivity.class, new Intent(app, DVM_PreviewActivity.class)).setup().get();
    }

    /** Opens the preview at 2 s per photo and lets its frames be made. */
    DVM_PreviewActivity openPreview() throws Exception {
        // The duration is set before the screen opens, because the screen computes the length and
        // starts the service on create.
        app.setImageDuration(2.0f);
        DVM_PreviewActivity activity = open();
        runGenerator();
        return activity;
    }

    /** Runs the screen's 70 ms playback tick n times. */
    static void play(int frames) {
        // Each 70 ms of looper time is one playback tick; the tests expect one frame per tick.
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70));
        }
    }

    static String text(DVM_PreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The bitmap an image view shows now, or null. */
    static Bitmap shown(View view) {
        // Anything that is not a BitmapDrawable, including no drawable, counts as nothing shown.
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** True for a bitmap (or file) of the output size, 720x480 (the photos are 240x180). */
    static boolean outputSize(Bitmap bitmap) {
        return bitmap != null && bitmap.getWidth() == 720 && bitmap.getHeight() == 480;
    }

    /** The centre colour of a frame file. */
    static int centre(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The centre pixel is used because a frame, transition or zoom keeps the photo there.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** True when frame slot i shows the photo of this colour (JPEG keeps it within a few steps). */
    boolean shows(int i, int colour) {
        // The frame file at that slot is decoded and compared with the expected colour.
        int c = centre(app.videoImages.get(i));
        // The channel differences are summed; for example, a pure red expected against a pixel of
        // (250, 4, 3) gives 5 + 4 + 3 = 12, which passes, while other photo colours differ by far
        // more than 60.
        return Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour))
                + Math.abs(Color.blue(c) - Color.blue(colour)) < 60;
    }

    static RecyclerView.ViewHolder row(DVM_PreviewActivity activity, int list, int position) {
        // Null when the row is not laid out, so callers idle the looper first.
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
    }

    static SeekBar seekBar(DVM_PreviewActivity activity) {
        return activity.findViewById(R.id.sbPlayTime);
    }

    /** Opens the duration panel and drags its bar (1 to 10 s per photo) to the given seconds. */
    static void dragDuration(DVM_PreviewActivity activity, int seconds) {
        activity.findViewById(R.id.ly_changetime).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View bar = activity.findViewById(R.id.duration_seekbar);
        // The thumb's half width is taken as 10 dp in pixels, and the usable track lies between
        // the two edge insets.
        float thumb = 10 * activity.getResources().getDisplayMetrics().density;
        // The bar is mapped linearly from 1 s to 10 s; for 3 s, x = thumb + 2/9 of the track
        // width.
        float x = thumb + ((seconds - 1) / 9f) * (bar.getWidth() - 2 * thumb);
        // A down and up at the same point is a tap that sets the bar to that value.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** Playback runs again after an edit: the loader is gone, Done reads Next and the frames move on. */
    static void assertPlaysAgain(DVM_PreviewActivity activity) throws Exception {
        // After an edit the screen regenerates in the background, so this waits until one tick
        // moves the seek bar and the loader is hidden.
        waitFor(() -> {
            int before = seekBar(activity).getProgress();
            play(1);
            return seekBar(activity).getProgress() > before && activity.findViewById(R.id.flLoader).getVisibility() == View.GONE;
        });
        // Done is enabled again and reads Next once frames exist.
        assertTrue(activity.findViewById(R.id.tv_done).isEnabled());
        assertEquals(activity.getString(R.string.next), text(activity, R.id.tv_done));
    }

    @Test
    public void opensWithPreviewTimelineAndTools() {
        // The activity opens without the service being run, so only the layout and computed values
        // can be checked here.
        DVM_PreviewActivity activity = open();
        for (int id : new int[]{R.id.previewImageView1, R.id.sbPlayTime, R.id.ly_changetime, R.id.ly_motion,
                R.id.ly_effect, R.id.ly_frame, R.id.ly_sortimages, R.id.ly_addclip, R.id.tv_done}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // One timeline item per selected photo.
        assertEquals(3, activity.timelineController.itemHolder.getChildCount());
        // 123 frames at 15 fps is 8.2 s, shown as 00:08.
        assertEquals("00:08", text(activity, R.id.tvEndTime));
    }

    @Test
    public void framesAreWrittenAndPlayedWithMusic() throws Exception {
        // openPreview runs the service to its end, so every frame file exists here.
        DVM_PreviewActivity activity = openPreview();
        // slots: photo i's 33 body frames from i * 45, then its gap's 12 transition frames, in its folder
        assertEquals(FRAMES, app.videoImages.size());
        // Every slot is a distinct file path.
        assertEquals(FRAMES, new HashSet<>(app.videoImages).size());
        // Each photo has its own folder, and its gap frames continue its numbering: slot 33 is
        // IMG_000/img33, the first gap frame, photo 1 starts at 45 = 33 + 12, and slot 122 is the
        // last body frame of photo 2 at 90 + 32.
        String[] slots = {"0:IMG_000/img00", "33:IMG_000/img33", "45:IMG_001/img00", "78:IMG_001/img33", "122:IMG_002/img32"};
        for (String slot : slots) {
            assertTrue(app.videoImages.get(Integer.parseInt(slot.split(":")[0])).endsWith(slot.split(":")[1] + ".jpg"));
        }
        // Slot 40 is a transition frame of gap 0, and it is also written at output size.
        assertTrue(outputSize(BitmapFactory.decodeFile(app.videoImages.get(40))));
        // Slot 10 is inside photo 0's body (0 to 32) and slot 60 inside photo 1's (45 to 77).
        assertTrue(shows(10, Color.RED) && shows(60, Color.GREEN));
        assertTrue(activity.findViewById(R.id.tv_done).isEnabled());
        // The seek bar has one step per frame.
        assertEquals(FRAMES, seekBar(activity).getMax());

        // one frame each 70 ms tick (15 fps); the timeline lights the next photo after its 33 + 12 frames
        play(1);
        // One tick is run before the start is read, so the 45 counted ticks all happen during
        // playback.
        int start = seekBar(activity).getProgress();
        play(45);
        assertEquals(start + 45, seekBar(activity).getProgress());
        // 45 frames past a start of at least 0 reach the 33 + 12 frames of photo 0, so the
        // timeline marks photo 1.
        assertEquals(1, activity.photoIndex);
        // The time label is the frame over 15 fps, truncated; for example, frame 46 shows 00:03.
        assertEquals(String.format("00:%02d", (start + 45) / 15), text(activity, R.id.tvTime));
        // The preview image is loaded off the main thread, so the test waits for a bitmap at
        // output size.
        waitFor(() -> outputSize(shown(activity.findViewById(R.id.previewImageView1))));
        // The private music player is read by reflection to check that it follows playback.
        MediaPlayer music = ReflectionHelpers.getField(activity, "musicPlayer");
        assertTrue(music.isPlaying());
        // The music data points at temp.mp3 in the temp folder.
        assertEquals(new File(MediaUtils.tempDir, "temp.mp3").getPath(), app.getMusicData().path);

        // Tapping the video toggles pause.
        activity.findViewById(R.id.video_clicker).performClick();
        play(1);
        // One tick settles the pause before the frame is read, so a tick already queued does not
        // count.
        int paused = seekBar(activity).getProgress();
        play(10);
        // While paused, the frame and the music stay still.
        assertEquals(paused, seekBar(activity).getProgress());
        assertFalse(music.isPlaying());
        activity.findViewById(R.id.video_clicker).performClick();
        play(10);
        assertEquals(paused + 10, seekBar(activity).getProgress());
        assertTrue(music.isPlaying());
    }

    @Test
    public void durationBarRegeneratesAllFramesAndTheLengthFollows() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        // The drag sets the duration to 3 s and clears the old frame list at once.
        dragDuration(activity, 3);
        assertEquals(3.0f, app.getImageDuration(), 0);
        assertTrue(app.videoImages.isEmpty());
        // 3 photos of (3 + 1) * 11 frames and 2 gaps of 12: 156 frames, 10.4 s
        assertEquals("00:10", text(activity, R.id.tvEndTime));
        // The screen starts a new service run for the new duration.
        runGenerator();
        // 3 photos of 44 body frames and 2 gaps of 12 make 156 frames.
        assertEquals(3 * 44 + 2 * 12, app.videoImages.size());
        // At 44 body frames, photo 1 starts at slot 44 + 12 = 56.
        assertTrue(app.videoImages.get(44 + 12).endsWith("IMG_001/img00.jpg"));
        assertPlaysAgain(activity);
    }

    /** A duration change while frames are still being made stops that run: only the new run's frames are listed. */
    @Test
    public void durationChangeDuringARunStopsThatRun() throws Exception {
        app.setImageDuration(2.0f);
        DVM_PreviewActivity activity = open();
        // The service is started but not waited on, so it is still writing frames when the
        // duration changes.
        ImageCreatorService first = startGenerator();
        // More than 10 frames means the first run is well under way.
        waitFor(() -> app.videoImages.size() > 10);
        dragDuration(activity, 3);
        // The first run has to stop itself before the second starts.
        waitFor(() -> shadowOf(first).isStoppedBySelf());
        runGenerator();
        // The list holds exactly the 156 frames of the 3 s run, with none left from the 2 s run.
        assertEquals(3 * 44 + 2 * 12, app.videoImages.size());
    }

    /** Length rule: at 1 s one photo has 22 body frames and the others 11, as the service makes them. */
    @Test
    public void lengthAtOneSecondMatchesTheFramesMade() throws Exception {
        // At 1 s the formula gives (1 + 1) * 11 = 22 body frames for one photo, and the length
        // rule expects 11 for the others.
        app.setImageDuration(1.0f);
        DVM_PreviewActivity activity = open();
        // 22 + 11 + 11 + 24 = 68 frames, computed before any frame is made.
        assertEquals(22 + 11 + 11 + 2 * 12, seekBar(activity).getMax());
        // 68 frames at 15 fps is 4.53 s, shown as 00:04.
        assertEquals("00:04", text(activity, R.id.tvEndTime));
        runGenerator();
        // The service makes the same 68 frames the screen counted.
        assertEquals(22 + 11 + 11 + 2 * 12, app.videoImages.size());
    }

    /** At 1 s, as the duration bar's lowest value: the end time and the highlighted photo follow the frames made. */
    @Test
    public void atOneSecondPlaybackKeepsTheLengthAndHighlightsThePhotoPlaying() throws Exception {
        DVM_PreviewActivity activity = openPreview();
        // 1 s is the lowest end of the bar.
        dragDuration(activity, 1);
        assertEquals(1.0f, app.getImageDuration(), 0);
        runGenerator();
        // photo 0: 11 body frames and 12 of its gap; photo 1 from frame 23; photo 2 from 46, with 22
        assertEquals(68, app.videoImages.size());
        assertPlaysAgain(activity);
        // Ticks go one at a time up to frame 50, so each boundary is crossed and checked.
        while (seekBar(activity).getProgress() < 50) {
            play(1);
            int frame = seekBar(activity).getProgress();
            // Photo 0 covers frames 0 to 22, photo 1 covers 23 to 45, and photo 2 starts at 46.
            assertEquals(frame < 23 ? 0 : frame < 46 ? 1 : 2, activity.photoIndex);
        }
        // Frame 49 falls in photo 2's 22-frame body, which is the blue photo.
        assertTrue(shows(49, Color.BLUE));
        assertEquals("00:04", text(activity, R.id.tvEndTime));
    }

    /** A song chosen (the result restarts playback twice over) still plays one frame a tick. */
    @Test
    public void songResultPlaysOneFramePerTick() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        // The music edit button starts the song editor, and its result is returned below.
        activity.findViewById(R.id.ivMusicEdit).performClick();
        // songDuration is a static the preview reads when the result comes back, so it is set only
        // around the result and reset to 0 afterwards.
        DVM_SongEditActivity.songDuration = 5;
        // Even a cancelled result makes the preview restart playback.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        DVM_SongEditActivity.songDuration = 0;
        play(1);
        // The start is read after one tick, so a restart still settling does not count.
        int start = seekBar(activity).getProgress();
        play(10);
        assertEquals(start + 10, seekBar(activity).getProgress());
    }

    @Test
    public void motionToggleRegeneratesWithoutZoom() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        activity.findViewById(R.id.ly_motion).performClick();
        // The switch in the motion panel turns zoom off and clears the frames at once.
        activity.findViewById(R.id.motion_on_off_controller).performClick();
        assertFalse(app.zoomEnabled);
        assertTrue(app.videoImages.isEmpty());
        runGenerator();
        // zoomEnabled lives on the shared application, so it is set back to true before the
        // assertions in case one of them fails.
        app.zoomEnabled = true;
        // without zoom each photo's body frames are one still: 3 stills and 24 transition frames
        assertEquals(FRAMES, app.videoImages.size());
        // Each body repeats one still file, giving 3 distinct paths, plus the 24 transition files.
        assertEquals(3 + 24, new HashSet<>(app.videoImages).size());
        assertPlaysAgain(activity);
    }

    @Test
    public void themeForAGapRegeneratesThatGap() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        // Slot 40 is in gap 0 (33 to 44) and slot 84 in gap 1 (78 to 89); their colours before the
        // edit are kept for comparison.
        int gap0 = centre(app.videoImages.get(40));
        int gap1 = centre(app.videoImages.get(84));
        activity.findViewById(R.id.edit_rbtn).performClick();
        // The timeline's gap views are read by reflection; child 1 is the gap after photo 1.
        ViewGroup transitions = ReflectionHelpers.getField(activity.timelineController, "clipHolder");
        // Tapping a gap's theme icon records which gap is being edited and opens the theme list.
        transitions.getChildAt(1).findViewById(R.id.ivtheme).performClick();
        assertEquals(1, app.transitionPosition);
        assertTrue(activity.findViewById(R.id.rvThemes).isShown());
        // One frame lets the theme list lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // The row is found by the theme's ordinal, so the list order is expected to follow the
        // enum.
        row(activity, R.id.rvThemes, Theme.wind_mill.ordinal()).itemView.findViewById(R.id.ivThumb).performClick();
        assertEquals(Theme.wind_mill, app.transitionThemes.get(1));
        assertPlaysAgain(activity);
        assertEquals(FRAMES, app.videoImages.size());
        // Slot 84 is IMG_001/img39, which is 45 + 39, so the regenerated gap keeps the same slots.
        assertTrue(app.videoImages.get(84).endsWith("IMG_001/img39.jpg"));
        // Gap 0 is not rewritten, while gap 1 now looks different.
        assertEquals(gap0, centre(app.videoImages.get(40)));
        assertFalse(gap1 == centre(app.videoImages.get(84)));
    }

    @Test
    public void frameIsDownloadedFittedAndShownAndFrameZeroRemovesIt() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        activity.findViewById(R.id.ly_frame).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Frame row 1 is a downloadable frame served by the local server.
        row(activity, R.id.rvFrame, 1).itemView.findViewById(R.id.clickableView).performClick();
        assertEquals(1, app.getSelectedFrame());
        // The frame is downloaded and drawn in the background, so the test waits for a non-empty
        // file and a shown bitmap.
        waitFor(() -> MediaUtils.frameFile.length() > 0 && shown(activity.findViewById(R.id.ivFrame)) != null);
        // The downloaded frame is fitted to the 720x480 output.
        assertTrue(outputSize(BitmapFactory.decodeFile(MediaUtils.frameFile.getPath())));
        // Row 0 means no frame and clears the frame view.
        row(activity, R.id.rvFrame, 0).itemView.findViewById(R.id.clickableView).performClick();
        assertEquals(0, app.getSelectedFrame());
        assertEquals(null, ((ImageView) activity.findViewById(R.id.ivFrame)).getDrawable());
    }

    @Test
    public void overlayRendersParticleFramesForTheVideoAndNoneRemovesThem() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        activity.findViewById(R.id.ly_effect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Overlay row 1 is a particle effect, rendered in the background.
        row(activity, R.id.rvOverlay, 1).itemView.findViewById(R.id.iv_thumb).performClick();
        assertTrue(app.isOverlayEnabled());
        View overlay = activity.findViewById(R.id.overlay_previewimageview);
        waitFor(() -> shown(overlay) != null);
        // The particle effect renders one frame per video frame, 123 here.
        List<String> particles = activity.particleEffect.getFramePaths();
        // Each video frame gets one particle frame, so both lists are the same length.
        assertEquals(FRAMES, particles.size());
        assertTrue(particles.get(0).endsWith("/.temp_extra/star1/lanscape/img01.png"));
        // The last particle frame is also at output size, so the whole list is rendered.
        assertTrue(outputSize(BitmapFactory.decodeFile(particles.get(FRAMES - 1))));
        assertPlaysAgain(activity);
        // the row shows its frames are there (no download badge)
        assertEquals(View.GONE, row(activity, R.id.rvOverlay, 1).itemView.findViewById(R.id.ry_download).getVisibility());

        // Row 0 turns the overlay off; one tick lets the view hide.
        row(activity, R.id.rvOverlay, 0).itemView.findViewById(R.id.iv_thumb).performClick();
        play(1);
        assertFalse(app.isOverlayEnabled());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** An overlay chosen while few frames exist yet still renders (below 20 frames it spun forever). */
    @Test
    public void overlayForAShortVideoFinishes() throws Exception {
        // Ten fake paths are enough, because only the count of video frames matters to the
        // animator.
        for (int i = 0; i < 10; i++) {
            app.videoImages.add("frame" + i);
        }
        // No activity is passed, so the animator is used on its own on a bare FrameLayout.
        ParticleAnimator animator = new ParticleAnimator(null, new android.widget.FrameLayout(app));
        // Particle 2 is set for 10 frames at 20.0.
        animator.setParticle(2, app.videoImages.size(), 20.0F);
        animator.play(0, 0, 0.0F);
        boolean[] finished = {false};
        // loadFrames is run off the main thread as the screen would, and the array lets the
        // callback set a flag from inside the lambda.
        Thread thread = new Thread(() -> animator.loadFrames(() -> finished[0] = true));
        thread.start();
        // The join is capped at 20 s, so a render that never finishes fails on the flag instead of
        // hanging the test.
        thread.join(20000);
        assertTrue(finished[0]);
        // The animator renders one frame per video frame, 10 here.
        assertEquals(10, animator.getFramePaths().size());
    }

    @Test
    public void cropResultReplacesAPhotoAndItsFrames() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        // Tapping timeline photo 1 opens the crop screen for it.
        activity.timelineController.itemHolder.getChildAt(1).performClick();
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop intent carries the position the result will replace.
        assertEquals(1, crop.getIntExtra("position", -1));
        // The cropped result is a white photo, so its frames are easy to tell apart.
        String cropped = photo("IMG_1234", Color.WHITE).path;
        // The crop returns its output file as the result data Uri.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.parse(cropped)));
        assertEquals(cropped, app.getSelectedImages().get(1).path);
        assertPlaysAgain(activity);
        assertEquals(FRAMES, app.videoImages.size());
        // Slot 60 falls inside photo 1's body and is now white, while photo 0 (slot 10) and photo
        // 2 (slot 100) keep their colours.
        assertTrue(shows(10, Color.RED) && shows(60, Color.WHITE) && shows(100, Color.BLUE));
    }

    @Test
    public void addedPhotosRegenerateEverything() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        activity.findViewById(R.id.ly_addclip).performClick();
        Intent selection = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // The selection screen is told it was opened from the preview.
        assertTrue(selection.getBooleanExtra("extra_from_preview", false));
        // The selection screen's work is simulated by adding the photo to the application before
        // its result arrives.
        app.addSelectedImage(photo("added", Color.YELLOW));
        shadowOf(activity).receiveResult(selection, Activity.RESULT_OK, new Intent());
        assertEquals(4, activity.timelineController.itemHolder.getChildCount());
        // 4 * 33 + 3 * 12 = 168 frames, 11.2 s, shown as 00:11.
        assertEquals("00:11", text(activity, R.id.tvEndTime));
        runGenerator();
        assertEquals(4 * 33 + 3 * 12, app.videoImages.size());
        // The last slot, 167, is the end of the new fourth photo's body.
        assertTrue(shows(4 * 33 + 3 * 12 - 1, Color.YELLOW));
        assertPlaysAgain(activity);
    }

    @Test
    public void arrangedPhotosRegenerateInTheNewOrder() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        activity.findViewById(R.id.ly_sortimages).performClick();
        Intent arrange = shadowOf(app).getNextStartedActivity();
        // The arrange screen is built from the intent the preview started, so it edits the same
        // selection.
        DVM_ImageEditActivity editor = Robolectric.buildActivity(DVM_ImageEditActivity.class, arrange).setup().get();
        // Dragging item 0 to position 2 moves red to the end, giving green, blue, red.
        ImageEditActivityTest.drag(editor, 0, 2);
        editor.findViewById(R.id.iv_done).performClick();
        // The editor's own result code and intent are handed back to the preview.
        shadowOf(activity).receiveResult(arrange, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        runGenerator();
        assertEquals(FRAMES, app.videoImages.size());
        // The first body is now green and the last frame red.
        assertTrue(shows(10, Color.GREEN) && shows(FRAMES - 1, Color.RED));
        assertPlaysAgain(activity);
    }

    @Test
    public void exitResetsTheProjectAndDeletesTheFrames() throws Exception {
        // The test starts from a full 2 s run.
        DVM_PreviewActivity activity = openPreview();
        // A duration other than 2 s is set, so the check below shows the reset.
        app.setImageDuration(3.0f);
        activity.onBackPressed();
        // Back asks for confirmation; the dialog's exit button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnexit).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(MyApplication.isBreak);
        assertTrue(app.videoImages.isEmpty() && app.transitionThemes.isEmpty() && app.getZoomEffects().isEmpty());
        // The duration goes back to 2.0 s.
        assertEquals(2.0f, app.getImageDuration(), 0);
        // The frame files written to the temp folder are deleted.
        assertEquals(0, MediaUtils.tempDir.listFiles().length);
    }
}
