/*
 * Exercises the photo picker under Robolectric against three real JPEG files registered in
 * MediaStore, each a solid colour so thumbnails can be checked by pixel. Taps go through real
 * RecyclerView item views and are followed by draining the main looper, so the grid, selection
 * strip, count text and album list are read after all posted work has run. The picker writes into
 * the application's shared selection list. Tests read that list back, clear it between loop
 * passes, or expect it emptied or kept depending on how the screen was opened and closed. Launch
 * from the launcher, from the preview, and as a single pick are all covered.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import diwali.video.maker.MyApplication;
import diwali.video.maker.MyApplicationTest;
import diwali.video.maker.R;
import diwali.video.maker.model.GalleryItem;

/** Image selection on photos in MediaStore: albums, grid, selection strip, limits, results. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectionActivityTest {
    private MyApplication app;
    // Newest first, as the gallery lists them: c (DCIM), b (Pictures), a (DCIM)
    private String a, b, c;

    @Before
    public void setUp() throws IOException {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // dateAdded values 100, 200 and 300 fix the newest-first order as c, b, a, and place two
        // photos in DCIM and one in Pictures.
        a = insertPhoto("DCIM", "a.jpg", 100, Color.RED);
        b = insertPhoto("Pictures", "b.jpg", 200, Color.GREEN);
        c = insertPhoto("DCIM", "c.jpg", 300, Color.BLUE);
    }

    /** A MediaStore row in album (its folder) and a real JPEG at the row's path; returns the path. */
    private String insertPhoto(String album, String name, long dateAdded, int color) throws IOException {
        // The helper adds only the MediaStore row; the file itself is written below so Glide has a
        // real image to decode.
        String path = MyApplicationTest.insertPhoto(app, album, name, dateAdded);
        File file = new File(path);
        // The album folder may not exist yet, so its directories are created before the file is
        // written.
        file.getParentFile().mkdirs();
        // A 64 by 48 bitmap filled with one colour and saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    private static void idle() {
        // Runs every task already queued on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageSelectionActivity open(Intent intent) {
        // Draining the looper after setup lets the gallery query finish and the lists bind before
        // any assertion.
        ImageSelectionActivity activity = Robolectric.buildActivity(ImageSelectionActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** As the launcher's startCreateVideo opens it. */
    private ImageSelectionActivity openFromLauncher() {
        return open(new Intent(app, ImageSelectionActivity.class));
    }

    private static void tap(Activity activity, int listId, int position, int viewId) {
        RecyclerView list = activity.findViewById(listId);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherWithAlbumsGridStripAndCount() throws InterruptedException {
        ImageSelectionActivity activity = openFromLauncher();

        assertEquals("All Photos", text(activity, R.id.album_name));
        // Three album rows: All Photos plus one for each folder, DCIM and Pictures.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rvAlbum)).getAdapter().getItemCount());
        RecyclerView grid = activity.findViewById(R.id.rvImageAlbum);
        assertEquals(3, grid.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_photolistcontainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rvSelectedImagesList).getVisibility());
        // The count reads selected photos over the 50-photo limit.
        assertEquals("0/50 photos", text(activity, R.id.txtTotalImage));
        // Newest first, each cell showing its photo once Glide has decoded the file
        int[] colors = {Color.BLUE, Color.GREEN, Color.RED};
        for (int i = 0; i < 3; i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.ivThumb);
            // Glide decodes off the main thread, so the loop sleeps in real time and then drains
            // the looper to deliver the result. It gives up after 200 rounds of 50 ms, about ten
            // seconds, and the cast below then fails on a null drawable.
            for (int wait = 0; wait < 200 && thumb.getDrawable() == null; wait++) {
                Thread.sleep(50);
                idle();
            }
            Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
            // The centre pixel is sampled and rounded per channel, so the expected blue, green,
            // red order matches c, b, a.
            assertEquals(colors[i], rounded(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
        }
    }

    @Test
    public void albumListSlidesOpenAndClosedAndAnAlbumFillsTheGrid() {
        ImageSelectionActivity activity = openFromLauncher();
        RecyclerView albums = activity.findViewById(R.id.rvAlbum);

        activity.findViewById(R.id.album_button).performClick();
        idle();
        assertEquals(View.VISIBLE, albums.getVisibility());
        // The open list sits at y 0.
        assertEquals(0f, albums.getY(), 0f);
        assertFalse(activity.isAlbumListCollapsed());
        // All photos first, then one row per bucket with its photo count
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = albums.findViewHolderForAdapterPosition(i).itemView;
            rows.add(text(row, R.id.textView_path) + " " + text(row, R.id.textViewCount));
        }
        assertEquals(Arrays.asList("All Photos 3", "DCIM 2", "Pictures 1"), rows);

        // Row 1 is DCIM; tapping it sets the album name and stores the folder id as the decimal
        // string of "DCIM".hashCode().
        tap(activity, R.id.rvAlbum, 1, 0);
        assertEquals("DCIM", text(activity, R.id.album_name));
        assertEquals(String.valueOf("DCIM".hashCode()), app.getSelectedFolderId());
        RecyclerView grid = activity.findViewById(R.id.rvImageAlbum);
        // DCIM holds c and a, newest first, so grid position 1 below is photo a.
        assertEquals(2, grid.getChildCount());
        tap(activity, R.id.rvImageAlbum, 1, 0);
        assertEquals(a, app.getSelectedImages().get(0).path);
        // The list slid back up out of view
        assertTrue(activity.isAlbumListCollapsed());
        // Collapsed, the list sits its own height plus 3 pixels above its open position.
        assertEquals(-(albums.getHeight() + 3), albums.getY(), 0f);
        activity.findViewById(R.id.album_button).performClick();
        idle();
        assertEquals(0f, albums.getY(), 0f);
    }

    @Test
    public void tapAddsToTheStripAndCountAndATapInTheStripRemoves() {
        ImageSelectionActivity activity = openFromLauncher();

        tap(activity, R.id.rvImageAlbum, 0, 0);
        tap(activity, R.id.rvImageAlbum, 2, 0);
        // Grid positions 0 and 2 are c and a, kept in the order they were tapped.
        assertEquals(Arrays.asList(c, a), paths(app.getSelectedImages()));
        assertEquals("2/50 photos", text(activity, R.id.txtTotalImage));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_msg).getVisibility());
        RecyclerView strip = activity.findViewById(R.id.rvSelectedImagesList);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.getChildCount());
        View firstCell = ((RecyclerView) activity.findViewById(R.id.rvImageAlbum)).findViewHolderForAdapterPosition(0).itemView;
        // The badge on c's grid cell counts how many times that photo is in the selection, here 1.
        assertEquals("1", text(firstCell, R.id.textSelectionCount));

        // Strip position 0 is c; its clickableView removes it, leaving only a.
        tap(activity, R.id.rvSelectedImagesList, 0, R.id.clickableView);
        assertEquals(Arrays.asList(a), paths(app.getSelectedImages()));
        assertEquals("1/50 photos", text(activity, R.id.txtTotalImage));
        tap(activity, R.id.rvSelectedImagesList, 0, R.id.clickableView);
        assertEquals("0/50 photos", text(activity, R.id.txtTotalImage));
        // Emptying the strip brings the hint message back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_msg).getVisibility());
    }

    @Test
    public void limitsFiftyAtMostAndThreeAtLeastAndClearEmpties() {
        ImageSelectionActivity activity = openFromLauncher();
        tap(activity, R.id.rvImageAlbum, 0, 0);
        tap(activity, R.id.rvImageAlbum, 1, 0);
        // Two photos: Next and Done both stay with the message
        activity.findViewById(R.id.gallery_next).performClick();
        assertEquals("Please select at least 3 photos", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.imageDone).performClick();
        assertEquals("Please select at least 3 photos", ShadowToast.getTextOfLatestToast());
        // Below three photos neither button starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // 47 earlier taps on photo a, then the 50th
        for (int i = 0; i < 47; i++) {
            // Index 2 of folder "0" is photo a. With c and b already chosen, 47 direct adds bring
            // the count to 49, and the tap below makes 50.
            app.addSelectedImage(app.getImagesByFolder("0").get(2));
        }
        tap(activity, R.id.rvImageAlbum, 2, 0);
        assertEquals("50/50 photos", text(activity, R.id.txtTotalImage));
        // A 51st tap is refused: the size stays 50 and the maximum-reached toast shows.
        tap(activity, R.id.rvImageAlbum, 2, 0);
        assertEquals(50, app.getSelectedImages().size());
        assertEquals("You have selected the maximum number of photos", ShadowToast.getTextOfLatestToast());
        // The badge on a reads 48, which is 47 direct adds plus the one accepted tap.
        assertEquals("48", text(((RecyclerView) activity.findViewById(R.id.rvImageAlbum)).findViewHolderForAdapterPosition(2).itemView, R.id.textSelectionCount));

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        idle();
        assertTrue(app.getSelectedImages().isEmpty());
        assertEquals("0/50 photos", text(activity, R.id.txtTotalImage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_msg).getVisibility());
    }

    @Test
    public void nextAndDoneOpenThePreviewWithTheSelection() {
        for (int button : new int[]{R.id.gallery_next, R.id.imageDone}) {
            ImageSelectionActivity activity = openFromLauncher();
            // The application's selection outlives each activity, so it is cleared before the
            // second pass reuses it.
            app.clearImageSelection();
            for (int i = 0; i < 3; i++) {
                tap(activity, R.id.rvImageAlbum, i, 0);
            }
            activity.findViewById(button).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(DVM_PreviewActivity.class.getName(), started.getComponent().getClassName());
            // Grid order c, b, a is kept in the selection, and the picker opened from the launcher
            // stays open under the preview.
            assertEquals(Arrays.asList(c, b, a), paths(app.getSelectedImages()));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void fromThePreviewNextAndDoneReturnOk() {
        for (int button : new int[]{R.id.gallery_next, R.id.imageDone}) {
            app.clearImageSelection();
            ImageSelectionActivity activity = open(new Intent(app, ImageSelectionActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("extra_from_preview", true));
            for (int i = 0; i < 3; i++) {
                tap(activity, R.id.rvImageAlbum, i, 0);
            }
            activity.findViewById(button).performClick();
            // Opened from the preview, both buttons end the picker with RESULT_OK instead of
            // starting another preview.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void singlePickFromTheCropScreenReturnsThePhotosPath() {
        // maxlimit 1 together with both extras puts the picker in single-pick mode, where the
        // selection strip container is hidden.
        ImageSelectionActivity activity = open(new Intent(app, ImageSelectionActivity.class).putExtra("maxlimit", 1)
                .putExtra("extra_from_preview", true).putExtra("extra_from_status", true));
        assertEquals(View.GONE, activity.findViewById(R.id.ly_photolistcontainer).getVisibility());

        // Grid position 1 is b; one tap finishes at once with b's file path as the result data and
        // leaves the shared selection empty.
        tap(activity, R.id.rvImageAlbum, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(b, shadowOf(activity).getResultIntent().getData().getPath());
        assertTrue(activity.isFinishing());
        assertTrue(app.getSelectedImages().isEmpty());
    }

    @Test
    public void backCollapsesTheAlbumListFirstThenAbandonsTheProject() {
        ImageSelectionActivity activity = openFromLauncher();
        tap(activity, R.id.rvImageAlbum, 0, 0);
        activity.findViewById(R.id.album_button).performClick();
        idle();

        // While the album list is open, Back only collapses it.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isAlbumListCollapsed());
        assertFalse(activity.isFinishing());
        // The on-screen back button then finishes the picker opened from the launcher and discards
        // the selection.
        activity.findViewById(R.id.imageBack).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(app.getSelectedImages().isEmpty());

        // Opened from the preview, Back cancels and the preview's photos stay
        activity = open(new Intent(app, ImageSelectionActivity.class).putExtra("extra_from_preview", true));
        tap(activity, R.id.rvImageAlbum, 0, 0);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The one photo tapped stays in the selection after cancelling.
        assertEquals(1, app.getSelectedImages().size());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Each channel rounded to 0 or 255: JPEG gives a solid colour back only nearly. */
    private static int rounded(int pixel) {
        // Each channel above 127 becomes 255 and any other becomes 0, so a decoded red such as
        // (250, 4, 9) comes back as pure red.
        return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0, Color.blue(pixel) > 127 ? 255 : 0);
    }

    /**
     * Maps selection items to their paths so lists can be compared by file.
     */
    private static List<String> paths(List<GalleryItem> items) {
        List<String> paths = new ArrayList<>();
        for (GalleryItem item : items) {
            paths.add(item.path);
        }
        return paths;
    }
}
