/*
 * Tests two views: EmptyRecyclerView swaps visibility with its empty view as the adapter's count
 * moves between zero and non-zero, and MyVideoView reports start and pause to its listener.
 * ItemAdapter's count is the size of its public list, so the test changes the count by editing
 * items and sending the matching notification.
 */
package diwali.video.maker.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Holders are blank Views that bind nothing, since only the item count matters.
     */
    static class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> items = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Test
    public void emptyViewFollowsTheAdapterInBothCallOrders() {
        // Each order gets fresh objects, so the empty view must follow the adapter whether it is
        // set before or after.
        for (boolean adapterFirst : new boolean[]{true, false}) {
            EmptyRecyclerView list = new EmptyRecyclerView(context);
            View emptyView = new View(context);
            ItemAdapter adapter = new ItemAdapter();
            if (adapterFirst) {
                list.setAdapter(adapter);
                list.setEmptyView(emptyView);
            } else {
                list.setEmptyView(emptyView);
                list.setAdapter(adapter);
            }
            // With zero items the swap holds at once, before any notification.
            assertEquals(View.VISIBLE, emptyView.getVisibility());
            assertEquals(View.GONE, list.getVisibility());

            adapter.items.add("photo");
            // The item is added before notifying, so getItemCount already reports 1 when the
            // observer asks.
            adapter.notifyItemInserted(0);
            assertEquals(View.GONE, emptyView.getVisibility());
            assertEquals(View.VISIBLE, list.getVisibility());

            adapter.items.clear();
            // Clearing first means the removal notification sees a count of 0.
            adapter.notifyItemRemoved(0);
            assertEquals(View.VISIBLE, emptyView.getVisibility());
            assertEquals(View.GONE, list.getVisibility());
        }
    }

    @Test
    public void videoViewReportsPlayAndPause() {
        final List<String> calls = new ArrayList<>();
        MyVideoView videoView = new MyVideoView(context);
        videoView.setOnPlayPauseListener(new MyVideoView.PlayPauseListener() {
            @Override
            public void onVideoPause() {
                calls.add("pause");
            }

            @Override
            public void onVideoPlay() {
                calls.add("play");
            }
        });
        videoView.start();
        videoView.pause();
        // Each call must be reported once and in order: play, then pause.
        assertEquals(List.of("play", "pause"), calls);
    }
}
