/*
 * Robolectric tests of two custom views, each checked through its listener. Each test builds a
 * bare activity, sets the view as its content, records every callback in a list, drives the view
 * with public calls or hand-made touch events, and compares the list with the expected order. The
 * main looper is idled by hand, because Robolectric runs posted work only when asked.
 */
package diwali.video.maker.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Depth-first search for the first EditText under group, or null when there is none; the
     * toolbar's search field is found by type, not by id.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            // A child group is searched a second time, for the return value, only when it holds an
            // EditText, so groups without one let the loop go on to later siblings.
            if (child instanceof ViewGroup && findEditText((ViewGroup) child) != null) {
                return findEditText((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void searchReportsQueriesAndBackClosesItFirst() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SearchAnimationToolbar toolbar = new SearchAnimationToolbar(activity);
        activity.setContentView(toolbar);
        toolbar.setSupportActionBar(activity);
        final List<String> calls = new ArrayList<>();
        toolbar.setOnSearchQueryChangedListener(new SearchAnimationToolbar.OnSearchQueryChangedListener() {
            public void onSearchOpened() {
                calls.add("opened");
            }

            public void onSearchClosed() {
                calls.add("closed");
            }

            public void onSearchQueryChanged(String query) {
                calls.add("query:" + query);
            }

            public void onSearchSubmit(String query) {
                calls.add("submit:" + query);
            }
        });

        // With search closed, back is not consumed and would fall through to the activity.
        assertFalse(toolbar.onBackPressed());
        toolbar.openSearch();
        EditText searchText = findEditText(toolbar);
        searchText.setText("rain");
        // Acts as the keyboard's search key; the expected list shows it reports a submit with the
        // field's current text.
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The first back closes search and is consumed. The close clears the field, which is
        // reported as an empty query before "closed". The second back finds nothing open.
        assertTrue(toolbar.onBackPressed());
        assertFalse(toolbar.onBackPressed());
        assertEquals(List.of("opened", "query:rain", "submit:rain", "query:", "closed"), calls);
    }

    @Test
    public void scrollViewReportsRestOnceAfterAUserScrollOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResponsiveFeatureHorizontalScrollView scrollView = new ResponsiveFeatureHorizontalScrollView(activity);
        View strip = new View(activity);
        strip.setMinimumWidth(5000);
        scrollView.addView(strip);
        // A 5000-wide strip in a 500-wide view leaves room to scroll; idling lays both out before
        // the listener is set.
        activity.setContentView(scrollView, new ViewGroup.LayoutParams(500, 100));
        shadowOf(Looper.getMainLooper()).idle();
        final List<Integer> states = new ArrayList<>();
        scrollView.setScrollListener(new ResponsiveFeatureHorizontalScrollView.ScrollListener() {
            public void onScrollStateChanged(ResponsiveFeatureHorizontalScrollView view, int state) {
                states.add(state);
            }

            public void onScrolled(ResponsiveFeatureHorizontalScrollView view, int dx, int dy) {
            }
        });

        // programmatic scrolls, as the timeline's snapping makes, report no state
        scrollView.setScrollX(300);
        // A second of looper time gives any delayed state report the chance to fire; none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), states);

        long t = SystemClock.uptimeMillis();
        // Down at x 400, moves to 300 and 200 over 100 ms, then up: a leftward drag that scrolls
        // the content.
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 50, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 50, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 50, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 50, 0));
        // Five seconds let the scroll come to rest; each of the three states must be reported
        // once, in this order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(1, 2, 0), states);
    }
}
