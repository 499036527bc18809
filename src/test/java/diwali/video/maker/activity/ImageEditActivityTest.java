/*
 * Drives the arrange screen under Robolectric over four photos held in the application's shared
 * selection list, and checks the order and contents of that list after drags and removals. Each
 * test opens the screen the way the preview does and works the RecyclerView through its real item
 * views or through the ItemTouchHelper callback. It then reads the result code, the static isBreak
 * flag and the stopped-service record to see whether image generation was told to stop. Every test
 * relies on setUp having put exactly four photos in the selection.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.service.ImageCreatorService;

/** The arrange screen: drag to reorder, remove down to three, and what it tells the preview. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditActivityTest {
    private MyApplication app;
    private final List<GalleryItem> photos = new ArrayList<>();

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // isBreak is static, so a true value left by an earlier test would otherwise carry over
        // and break unchangedPhotosLeaveGenerationRunning.
        MyApplication.isBreak = false;
        // Four photos leave room for exactly one removal before the three-photo floor is reached.
        for (int i = 0; i < 4; i++) {
            photos.add(new GalleryItem());
            photos.get(i).path = "/photos/" + i + ".jpg";
        }
        app.getSelectedImages().addAll(photos);
    }

    /** Opens the screen as the preview's openImageEditor does. */
    private DVM_ImageEditActivity open() {
        Intent intent = new Intent(app, DVM_ImageEditActivity.class).putExtra("extra_from_preview", true);
        // setup() takes the activity through create, start and resume, so the list is attached
        // before any test touches it.
        return Robolectric.buildActivity(DVM_ImageEditActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.rvSelectedImages);
    }

    /** A drag of the photo at from over the one at to, and its release, as ItemTouchHelper reports them. */
    static void drag(Activity activity, int from, int to) {
        // Advancing the main looper by one frame lets the RecyclerView lay out, so
        // findViewHolderForAdapterPosition returns holders instead of null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        RecyclerView list = list(activity);
        // The ItemTouchHelper is read as the list's first item decoration, so this breaks if
        // another decoration is added ahead of it.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The callback is a private ItemTouchHelper field reached by reflection; calling onMove
        // and then clearView mirrors a drag over the target followed by the finger lifting.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(to));
        callback.clearView(list, dragged);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void opensWithTheSelectedPhotosAndTheirRemoveButtons() {
        DVM_ImageEditActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertEquals(4, list(activity).getChildCount());
        assertTrue(activity.findViewById(R.id.iv_done).isShown());
        assertTrue(list(activity).getChildAt(3).findViewById(R.id.ivRemove).isShown());
    }

    @Test
    public void dragMovesAPhotoAlongStopsGenerationAndReturnsOk() {
        DVM_ImageEditActivity activity = open();
        drag(activity, 0, 2);
        // Moving index 0 onto index 2 shifts photos 1 and 2 up one place, so [0,1,2,3] becomes
        // [1,2,0,3].
        assertEquals(Arrays.asList(photos.get(1), photos.get(2), photos.get(0), photos.get(3)), app.getSelectedImages());
        assertTrue(MyApplication.isBreak);
        // The first recorded stopped service is the image creator, so a change both sets isBreak
        // and stops generation.
        assertEquals(ImageCreatorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The moved photo's remove button removes that photo.
        list(activity).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivRemove).performClick();
        // Position 2 now holds photo 0, so removing it leaves [1,2,3].
        assertEquals(Arrays.asList(photos.get(1), photos.get(2), photos.get(3)), app.getSelectedImages());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void removeKeepsAtLeastThreePhotos() {
        DVM_ImageEditActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        list(activity).getChildAt(1).findViewById(R.id.ivRemove).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Removing position 1 from [0,1,2,3] leaves [0,2,3], exactly three photos.
        assertEquals(Arrays.asList(photos.get(0), photos.get(2), photos.get(3)), app.getSelectedImages());
        assertTrue(MyApplication.isBreak);
        // At three photos the remove buttons are hidden, so the list offers no further removal.
        assertFalse(list(activity).getChildAt(0).findViewById(R.id.ivRemove).isShown());
        activity.findViewById(R.id.iv_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unchangedPhotosLeaveGenerationRunning() {
        DVM_ImageEditActivity activity = open();
        activity.findViewById(R.id.iv_done).performClick();
        // With no drag or removal the screen reports RESULT_CANCELED and records neither isBreak
        // nor a stopped service.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(MyApplication.isBreak);
        assertEquals(null, shadowOf(app).getNextStoppedService());
    }
}
