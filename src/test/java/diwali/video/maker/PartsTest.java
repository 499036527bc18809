/*
 * Robolectric tests of three parts the screens host, each checked by what it reports. EditFragment
 * is checked through the broadcast it sends. ImageListAdapter is checked through what its remove
 * button does to the selection held in MyApplication. TimelineController is checked through its
 * listener callbacks. Touches are built as MotionEvents, and the main looper is idled by hand so
 * posted work and delayed handlers run.
 */
package diwali.video.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import diwali.video.maker.Custom.TimelineController;
import diwali.video.maker.adapter.ImageListAdapter;
import diwali.video.maker.model.GalleryItem;

/** Parts the screens host: the adjustment fragment, the photo arranging list, the preview's timeline. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * The adapter and the timeline read the selected photos from this application object, so
     * photos added here are what they show.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Removing a photo sets this static flag; clearing it keeps later tests from starting with
        // it true.
        MyApplication.selectionChanged = false;
    }

    /**
     * Down time and event time are both now, and y is the view's vertical middle, so only x and
     * the action vary; x is in the view's own coordinates.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void editFragmentBroadcastsItsSeekBarValueAndTypeOnRelease() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The crop screen's FilterReceiver listens for this action and reads these extras.
        final List<int[]> received = new ArrayList<>();
        // Stores each broadcast as {type_edit, send_process}, with -1 standing for a missing
        // extra.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(new int[]{intent.getIntExtra("type_edit", -1), intent.getIntExtra("send_process", -1)});
            }
        }, new IntentFilter("broardcast_send_process"));
        // type_edit is echoed back in every broadcast; process is the seek bar's starting value.
        Bundle args = new Bundle();
        args.putInt("type_edit", 2);
        args.putInt("process", 50);
        EditFragment fragment = new EditFragment();
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, and the idle lays it out so the seek bar has a
        // width for the touches below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = fragment.getView().findViewById(R.id.seekBar);
        assertEquals(50, seekBar.getProgress());
        // Setting the start value broadcasts nothing; a drag to the right end sends 100 once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());

        // The track ends at the right padding, so a move there sets the bar to its maximum, 100
        // here.
        float right = seekBar.getWidth() - seekBar.getPaddingRight();
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f);
        touch(seekBar, MotionEvent.ACTION_MOVE, right);
        shadowOf(Looper.getMainLooper()).idle();
        // Progress changes during the drag send nothing; only the release sends a broadcast.
        assertTrue(received.isEmpty());
        touch(seekBar, MotionEvent.ACTION_UP, right);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(Arrays.asList(2, 100), Arrays.asList(received.get(0)[0], received.get(0)[1]));

        // Exit sends the value the fragment opened with again.
        fragment.getView().findViewById(R.id.imgExit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exit sends a second broadcast with type 2 and the opening 50, after the 100 sent on
        // release.
        assertEquals(Arrays.asList(2, 50), Arrays.asList(received.get(1)[0], received.get(1)[1]));
    }

    private GalleryItem photo(String path) {
        GalleryItem item = new GalleryItem();
        item.path = path;
        return item;
    }

    @Test
    public void removedPhotoLeavesTheSelectionWhileThreeStay() {
        GalleryItem a = photo("/a.jpg"), b = photo("/b.jpg"), c = photo("/c.jpg"), d = photo("/d.jpg");
        for (GalleryItem item : Arrays.asList(a, b, c, d)) {
            app.addSelectedImage(item);
        }
        ImageListAdapter adapter = new ImageListAdapter(app);
        FrameLayout parent = new FrameLayout(app);
        // View type 0 and a throwaway FrameLayout parent are enough to inflate a row; binding
        // position 2 ties the row to photo c.
        ImageListAdapter.SelectedViewHolder holder = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(holder, 2);
        View remove = holder.itemView.findViewById(R.id.ivRemove);
        // With four photos selected, one can be removed, so the button shows.
        assertEquals(View.VISIBLE, remove.getVisibility());

        remove.performClick();
        // Four photos minus c leaves a, b and d, in order.
        assertEquals(Arrays.asList(a, b, d), app.getSelectedImages());
        assertTrue(MyApplication.selectionChanged);
        // Frames from the photo before the removed one on are made again.
        assertEquals(1, app.minPos);

        // With three photos left, none can be removed.
        adapter.bindViewHolder(holder, 0);
        // Rebinding reads the current selection: with three photos left, the button is hidden.
        assertEquals(View.GONE, remove.getVisibility());
    }

    @Test
    public void timelineReportsTappedAndDraggedPhotosAndTappedTransitionsByIndex() {
        for (String path : Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg")) {
            app.addSelectedImage(photo(path));
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        final List<String> events = new ArrayList<>();
        // The listener records clicks, moves and transition taps; drag starts and touches are
        // ignored.
        TimelineController timeline = new TimelineController(root, root, 0, new TimelineController.TimelineListener() {
            public void onItemClicked(int index) { events.add("photo " + index); }
            public void onItemMoved(int from, int to) { events.add("moved " + from + " to " + to); }
            public void onDragStarted(int position) { }
            public void onTouched() { }
            public void onTransitionSelected(int position) { events.add("transition " + position); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Three photos, two transitions between them.
        ViewGroup transitions = root.findViewById(R.id.item_clip_holder);
        // There is one child per selected photo and one transition between each neighbouring pair:
        // 3 photos give 2 transitions.
        assertEquals(3, timeline.itemHolder.getChildCount());
        assertEquals(2, transitions.getChildCount());

        timeline.itemHolder.getChildAt(2).performClick();
        // Indexes count from 0: the third photo is 2, and the transition between the second and
        // third photos is 1; the tapped transition is also marked selected.
        transitions.getChildAt(1).findViewById(R.id.ivtheme).performClick();
        assertEquals(Arrays.asList("photo 2", "transition 1"), events);
        assertTrue(transitions.getChildAt(1).findViewById(R.id.ry_transition_container).isSelected());

        // Holding the first photo lifts it; moving it over the third puts it there.
        View first = timeline.itemHolder.getChildAt(0), third = timeline.itemHolder.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        timeline.itemHolder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, first.getX() + first.getWidth() / 2f, first.getHeight() / 2f, 0));
        // Holding still for 600 ms of looper time lets the hold delay pass, which turns dragging
        // on before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(timeline.itemHolder.dragging);
        // Both moves and the up land on the third photo's centre; the event times stay at now.
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            timeline.itemHolder.dispatchTouchEvent(MotionEvent.obtain(now, now, action, third.getX() + third.getWidth() / 2f, third.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drag adds a single event, from index 0 to 2.
        assertEquals(Arrays.asList("photo 2", "transition 1", "moved 0 to 2"), events);
    }
}
