/*
 * Robolectric tests of CropActivity, opened by the intents the preview, the single-pick gallery
 * and the camera use, with two generated photos already selected in MyApplication. Each test
 * drives the screen's buttons, lists and adjustment broadcasts, then checks the sizes and pixel
 * colours of the shown bitmaps and of the photo Done saves. The photos are half white and half
 * blue, so turns and cuts show in where each colour lands. Filter thumbnails are built on an
 * AsyncTask thread, so openings wait for the loader to hide, and the main looper is idled by hand
 * after clicks and broadcasts.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import com.theartofdev.edmodo.cropper.CropImageView;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.effect.filter.FilterType;
import diwali.video.maker.effect.filter.FilterTypeResources;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.util2.MediaUtils;

/** The crop and photo editor: its sources, crop, filters, adjustments and Done. */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    /**
     * Each of its channels differs from white's by far more than assertNear's tolerance of 6, so a
     * pixel's side is never mistaken.
     */
    private static final int BLUE = Color.rgb(40, 90, 160);
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // Position 0 is a 300x400 portrait and position 1 a 400x300 landscape; most tests open
        // position 1.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        MediaUtils.tempExtraDir.mkdirs();
        app.addSelectedImage(item(photo(new File(app.getCacheDir(), "a.jpg"), 300, 400)));
        app.addSelectedImage(item(photo(new File(app.getCacheDir(), "b.jpg"), 400, 300)));
    }

    /* A photo file: white left half, blue right half. */
    private static File photo(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A JPEG at quality 100 is still lossy, which is why pixels are compared with
            // assertNear.
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits drawColor to the right half: for width 400, x 200 to 399 is blue and the
        // rest white.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(BLUE);
        return bitmap;
    }

    private static GalleryItem item(File file) {
        GalleryItem item = new GalleryItem();
        item.path = file.getPath();
        return item;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Waits for the filter thumbnails, built on an AsyncTask thread. */
    private static void waitForThumbnails(Activity activity) throws InterruptedException {
        // Up to 200 passes of 25 ms, about 5 s. Each pass idles the main looper so the task's
        // result, posted there, can hide the loader.
        for (int i = 0; i < 200 && activity.findViewById(R.id.loader).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }

    private CropActivity open(Intent intent) throws InterruptedException {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        waitForThumbnails(activity);
        return activity;
    }

    /* As the preview opens it for the photo at a position (request 2). */
    private CropActivity openSelected(int position) throws InterruptedException {
        // The test that leaves out openGallery sees the screen start the picker at once; with
        // false, the screen shows the photo at position instead.
        return open(new Intent(app, CropActivity.class).putExtra("position", position).putExtra("openGallery", false));
    }

    private static Bitmap shown(Activity activity, int id) {
        // Throws if the ImageView holds anything but a BitmapDrawable, so it also checks the
        // drawable type.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /* Done: the edited photo is saved and its path comes back as RESULT_OK data. */
    private static Bitmap done(CropActivity activity) {
        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result data is a Uri whose path is the saved file, decoded here for pixel checks.
        return BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getData().getPath());
    }

    /* What EditFragment broadcasts when its bar is released. */
    private void adjust(int type, int value) {
        // Sends the action and extras EditFragment sends, without the fragment; the idle lets the
        // screen's receiver run. Type codes used in these tests include 1 exposure, 2 brightness,
        // 3 contrast and 5 sharpen.
        app.sendBroadcast(new Intent("broardcast_send_process").putExtra("type_edit", type).putExtra("send_process", value));
        idle();
    }

    private static void assertNear(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16), each within 6, and ignores alpha. For
        // example, 0xFF2A5AA0 against 0xFF285AA0 passes: only red differs, by 2.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 6);
        }
    }

    private static void click(RecyclerView list, int position) {
        // Rows off screen have no holder, so the list is scrolled to the position and idled before
        // the holder is looked up.
        idle();
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void opensWithTheSelectedPhotoAndItsFilterStrip() throws Exception {
        CropActivity activity = openSelected(1);
        Bitmap photo = shown(activity, R.id.imgOriginal);
        // Position 1 is the 400x300 photo, shown at full size.
        assertEquals(400, photo.getWidth());
        assertEquals(300, photo.getHeight());
        RecyclerView strip = activity.findViewById(R.id.rcvFilter);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ry_edit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containar).getVisibility());
        // One entry per crop ratio, Custom first, as the ratio test lists them.
        assertEquals(8, ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void opensWithTheSinglePickGalleryAndChangesThePhotoThroughIt() throws Exception {
        // Without openGallery the picker starts at once and is answered by pick, so this opening
        // does not go through open and its wait.
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, new Intent(app, CropActivity.class).putExtra("position", 0)).setup().get();
        // Each picked photo gets a later date than the last, so in the newest-first grid it sits
        // at position 0, where pick taps.
        pick(activity, "c.jpg", 200, 100, 1);
        assertEquals(200, shown(activity, R.id.imgOriginal).getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ry_edit).getVisibility());

        activity.findViewById(R.id.changeimage_button).performClick();
        pick(activity, "d.jpg", 120, 240, 2);
        assertEquals(120, shown(activity, R.id.imgOriginal).getWidth());
        // Picking through the change button does not add to the selection: it still holds two
        // photos.
        assertEquals(2, app.getSelectedImages().size());
    }

    /* A new gallery photo, picked in the picker the screen started (single-pick: a tap returns it). */
    private void pick(CropActivity activity, String name, int width, int height, long dateAdded) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("maxlimit", 0));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is inserted first and given its date by a later update.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        row.clear();
        row.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        app.getContentResolver().update(uri, row, null, null);
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        // The DATA column holds the path the store chose; the JPEG is written there so the picker
        // can decode it.
        File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
        cursor.close();
        file.getParentFile().mkdirs();
        photo(file, width, height);
        // Reloads the album cache so the picker's grid includes the new row.
        app.loadAlbums(app);
        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class, started).setup().get();
        idle();
        RecyclerView grid = picker.findViewById(R.id.rvImageAlbum);
        click(grid, 0);
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and data back to the crop screen, as the system would.
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    @Test
    public void opensWithTheCameraPhotoAndTakesANewOne() throws Exception {
        // With value "image" the screen shows app.cropBitmap itself; assertSame proves it is not a
        // copy.
        app.cropBitmap = bitmap(240, 160);
        CropActivity activity = open(new Intent(app, CropActivity.class).putExtra("value", "image"));
        assertSame(app.cropBitmap, shown(activity, R.id.imgOriginal));

        // With these permissions granted, the camera button starts the capture intent directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.findViewById(R.id.camera_button).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture is written where the screen reads it, .temp.jpg in external storage, and the
        // result carries no data intent.
        photo(new File(Environment.getExternalStorageDirectory(), ".temp.jpg"), 160, 320);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        Bitmap taken = shown(activity, R.id.imgOriginal);
        // Only the aspect ratio is checked: 160x320 gives 0.5 whatever size the shown bitmap has.
        assertEquals(0.5f, (float) taken.getWidth() / taken.getHeight(), 0.01f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ry_edit).getVisibility());
    }

    @Test
    public void cropTurnsAndCutsToTheRatioAndTheCutBecomesTheWorkingPhoto() throws Exception {
        CropActivity activity = openSelected(1);
        activity.findViewById(R.id.crop_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cropimage).getVisibility());
        // Position 4 is 3:4 in the ratio list.
        click(activity.findViewById(R.id.my_recycler_view), 4);
        activity.findViewById(R.id.ry_rotate).performClick();
        activity.findViewById(R.id.next_button_text).performClick();

        // 400x300, turned a quarter clockwise to 300x400, cut to 3:4: the white left half is on top.
        Bitmap cut = shown(activity, R.id.imgOriginal);
        assertEquals(300, cut.getWidth());
        assertEquals(400, cut.getHeight());
        // In the turned 300x400 photo, rows 0 to 199 come from the white half, so y 50 is white
        // and y 350 is blue.
        assertNear(Color.WHITE, cut.getPixel(150, 50));
        assertNear(BLUE, cut.getPixel(150, 350));
        assertEquals(View.GONE, activity.findViewById(R.id.cropimage).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done).getVisibility());
    }

    @Test
    public void ratioListFixesTheCropWindowsRatio() throws Exception {
        CropActivity activity = openSelected(1);
        activity.findViewById(R.id.crop_button).performClick();
        CropImageView crop = activity.findViewById(R.id.cropimage);
        String[] names = {"Custom", "1:1", "2:3", "3:2", "3:4", "4:3", "4:5", "5:4"};
        // Custom takes the photo's own ratio, 400/300.
        float[] ratios = {400f / 300, 1, 2f / 3, 3f / 2, 3f / 4, 4f / 3, 4f / 5, 5f / 4};
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        for (int i = names.length - 1; i >= 0; i--) {
            click(list, i);
            assertEquals(names[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtTitle)).getText());
            Bitmap cut = crop.getCroppedImage();
            assertEquals(names[i], ratios[i], (float) cut.getWidth() / cut.getHeight(), 0.01f);
            // The window fills the photo's full width or its full height: 1:1 gives 300x300, and
            // 3:2 gives 400 by about 267.
            assertTrue(cut.getWidth() == 400 || cut.getHeight() == 300);
        }
    }

    @Test
    public void nextWithoutAFilterOrACutKeepsThePhotoAndBackClosesTheOpenPanelFirst() throws Exception {
        CropActivity activity = openSelected(1);
        Bitmap photo = shown(activity, R.id.imgOriginal);
        activity.findViewById(R.id.filter_button).performClick();
        activity.findViewById(R.id.next_button_text).performClick();
        // Next with no filter chosen keeps the very same bitmap, not a redrawn copy.
        assertSame(photo, shown(activity, R.id.imgOriginal));

        activity.findViewById(R.id.filter_button).performClick();
        activity.findViewById(R.id.imgEdit).performClick();
        activity.findViewById(R.id.imgBrightness).performClick();
        idle();
        // The first back removes the brightness panel from the frame and keeps the screen open;
        // the second back finishes it.
        activity.onBackPressed();
        idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.frame));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSmallSquarePhotoStaysUsableAfterItsThumbnailIsMade() throws Exception {
        app.addSelectedImage(item(photo(new File(app.getCacheDir(), "square.jpg"), 200, 200)));
        CropActivity activity = openSelected(2);
        assertFalse(shown(activity, R.id.imgOriginal).isRecycled());
    }

    @Test
    public void filterStripShowsEachPresetAndAppliesTheChosenOne() throws Exception {
        CropActivity activity = openSelected(1);
        activity.findViewById(R.id.filter_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ry_effect).getVisibility());
        RecyclerView strip = activity.findViewById(R.id.rcvFilter);
        FilterType[] types = FilterTypeResources.filterTypes;
        // One strip item per FilterTypeResources.filterTypes, each with its name and a thumbnail
        // bitmap.
        assertEquals(types.length, strip.getAdapter().getItemCount());
        for (int i = types.length - 1; i >= 0; i--) {
            strip.scrollToPosition(i);
            idle();
            View item = strip.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(activity.getString(FilterTypeResources.getNameResId(types[i])), ((TextView) item.findViewById(R.id.tvName)).getText());
            assertNotNull(((BitmapDrawable) ((ImageView) item.findViewById(R.id.imgBitMap)).getDrawable()).getBitmap());
        }

        // Position 5 is VIGNETTE. At x 20, near the left edge, red drops below 230, while the
        // centre at x 150, in the white half, stays white.
        click(strip, 5);
        assertEquals(FilterType.VIGNETTE, types[5]);
        Bitmap filtered = shown(activity, R.id.imgBitmapFilter);
        assertTrue(Color.red(filtered.getPixel(20, 150)) < 230);
        assertNear(Color.WHITE, filtered.getPixel(150, 150));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSeekbar).getVisibility());
        SeekBar strength = activity.findViewById(R.id.seekBar);
        // The listener is called directly with 40, as if from the user, and the filtered layer's
        // alpha becomes 0.4.
        shadowOf(strength).getOnSeekBarChangeListener().onProgressChanged(strength, 40, true);
        assertEquals(0.4f, activity.findViewById(R.id.imgBitmapFilter).getAlpha(), 0.001f);

        // Next commits the filtered photo; Done saves it without filtering it again, also after
        // a neutral adjustment on the committed photo.
        activity.findViewById(R.id.next_button_text).performClick();
        activity.findViewById(R.id.filter_button).performClick();
        // 50 is brightness's neutral value, as the chain test shows.
        adjust(2, 50);
        activity.findViewById(R.id.next_button_text).performClick();
        // The saved pixel at x 20 matches the filtered one, so the vignette is applied only once.
        assertNear(filtered.getPixel(20, 150), done(activity).getPixel(20, 150));
    }

    /**
     * The order matches the names and start values in the test below, index by index.
     */
    private static final int[] TOOLS = {R.id.imgExposure, R.id.imgBrightness, R.id.imgContrast, R.id.imgSaturation,
            R.id.imgSharpen, R.id.imgVignette, R.id.imgTemperature, R.id.imgHighlight};

    @Test
    public void eachAdjustmentAppliesItsReleasedValueAndExitRestoresTheStart() throws Exception {
        CropActivity activity = openSelected(1);
        activity.findViewById(R.id.filter_button).performClick();
        activity.findViewById(R.id.imgEdit).performClick();
        Bitmap start = shown(activity, R.id.imgShow);
        int[] names = {R.string.exposure, R.string.brightness, R.string.contrast, R.string.saturation,
                R.string.sharpen, R.string.vignette, R.string.temperature, R.string.highlight};
        // Each tool opens at its neutral value: most at 50, saturation at 100, vignette and
        // highlight at 0, and temperature at 30.
        int[] startValues = {50, 50, 50, 100, 50, 0, 30, 0};
        for (int i = 0; i < TOOLS.length; i++) {
            activity.findViewById(TOOLS[i]).performClick();
            idle();
            View panel = activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
            assertEquals(activity.getString(names[i]), ((TextView) panel.findViewById(R.id.tvNameEdit)).getText());
            SeekBar bar = panel.findViewById(R.id.seekBar);
            assertEquals(startValues[i], bar.getProgress());

            SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            // Setting the maximum and then stopping tracking is what counts as a release; sameAs
            // then compares pixels, not objects.
            drag.onProgressChanged(bar, bar.getMax(), true);
            drag.onStopTrackingTouch(bar);
            idle();
            assertFalse(activity.getString(names[i]), start.sameAs(shown(activity, R.id.imgShow)));

            panel.findViewById(R.id.imgExit).performClick();
            idle();
            // Exit puts back the very same starting bitmap and removes the panel.
            assertSame(start, shown(activity, R.id.imgShow));
            assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.frame));
        }
        activity.findViewById(R.id.next_button_text).performClick();
        // x 300 lies in the blue half; since every tool was exited, the saved photo keeps the
        // starting colour there.
        assertNear(start.getPixel(300, 150), done(activity).getPixel(300, 150));
    }

    @Test
    public void chainSkipsEachNeutralValueAndAppliesTheNextOne() throws Exception {
        CropActivity activity = openSelected(1);
        Bitmap start = shown(activity, R.id.imgShow);
        // Broadcast type codes in TOOLS order, with their neutral values alongside.
        int[] types = {1, 2, 3, 4, 5, 6, 9, 10};
        int[] neutral = {50, 50, 50, 100, 50, 0, 30, 0};
        for (int i = 0; i < types.length; i++) {
            // For each type, one above neutral must change the shown bitmap, and going back to
            // neutral must show the starting object itself. For exposure, 51 changes it and 50
            // restores start.
            for (int value : new int[]{neutral[i] + 1, neutral[i]}) {
                adjust(types[i], value);
                assertEquals(types[i] + ":" + value, value == neutral[i], start == shown(activity, R.id.imgShow));
            }
        }
    }

    @Test
    public void doneSavesTheEditedPhotoAloneInTheCutsRatioAndReturnsItsPath() throws Exception {
        // ratio position and quarter turns: 4:5 of the turned photo (white over blue), 3:2 and 1:1 (white beside blue)
        for (int[] cut : new int[][]{{6, 1}, {3, 0}, {1, 0}}) {
            CropActivity activity = openSelected(1);
            activity.findViewById(R.id.crop_button).performClick();
            click(activity.findViewById(R.id.my_recycler_view), cut[0]);
            if (cut[1] == 1) {
                activity.findViewById(R.id.ry_rotate).performClick();
            }
            activity.findViewById(R.id.next_button_text).performClick();
            activity.findViewById(R.id.filter_button).performClick();
            // Opening the filter panel on the cut photo builds the thumbnails again, so they are
            // waited for before the strip is used.
            waitForThumbnails(activity);
            // a filter makes the photo a capture of the screen; sharpening keeps flat colours
            View captured = activity.findViewById(R.id.rltGetBitMap);
            // The capture area's size is read before a filter is chosen; the saved file must have
            // exactly this size.
            int width = captured.getWidth(), height = captured.getHeight();
            click(activity.findViewById(R.id.rcvFilter), 1);
            Bitmap photo = shown(activity, R.id.imgBitmapFilter);
            activity.findViewById(R.id.imgEdit).performClick();
            // Sharpen (type 5) at 80 is applied on top of the filter.
            adjust(5, 80);
            activity.findViewById(R.id.next_button_text).performClick();

            Bitmap saved = done(activity);
            assertEquals(width, saved.getWidth());
            assertEquals(height, saved.getHeight());
            // The filtered photo and the capture area share the cut's ratio, within 0.01.
            assertEquals((float) photo.getWidth() / photo.getHeight(), (float) width / height, 0.01f);
            for (int x : new int[]{0, width - 1}) {
                for (int y : new int[]{height / 4, height * 3 / 4}) {
                    // Maps a capture pixel to a photo pixel. x is scaled by (photo width -
                    // 1)/(width - 1) so both edge columns line up, and y by the plain height
                    // ratio. With width 600 and photo width 300, x 599 maps to 599*299/599 = 299.
                    assertNear(photo.getPixel(x * (photo.getWidth() - 1) / (width - 1), y * photo.getHeight() / height), saved.getPixel(x, y));
                }
            }
        }
    }

    @Test
    public void brightnessContrastAndExposureEachDriveTheirOwnFilter() throws Exception {
        // PNG keeps the two greys exact: 128 on the left half and 64 on the right.
        Bitmap greys = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        greys.eraseColor(Color.rgb(128, 128, 128));
        Canvas canvas = new Canvas(greys);
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.rgb(64, 64, 64));
        File file = new File(app.getCacheDir(), "greys.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            greys.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.addSelectedImage(item(file));
        CropActivity activity = openSelected(2);
        // at 80: brightness adds 0.3, contrast spreads by 1.3 from mid grey, exposure scales by 2^0.3
        int[][] expected = {{2, 205, 141}, {3, 128, 45}, {1, 158, 79}};
        for (int[] tool : expected) {
            adjust(tool[0], 80);
            Bitmap shown = shown(activity, R.id.imgShow);
            assertNear(Color.rgb(tool[1], tool[1], tool[1]), shown.getPixel(50, 50));
            assertNear(Color.rgb(tool[2], tool[2], tool[2]), shown.getPixel(150, 50));
            // Back to neutral 50 before the next tool, so each tool is measured alone on the
            // original greys.
            adjust(tool[0], 50);
        }
    }
}
