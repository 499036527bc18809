/*
 * Shows the application's shared list of selected images as numbered thumbnails that can be
 * reordered and removed. The adapter keeps no copy: getItemCount, getItem, moveItem and the remove
 * button all read or change app.getSelectedImages() directly, so each change to that list must be
 * followed by a notify call. Removing an image also lowers app.minPos and sets
 * MyApplication.selectionChanged, state shared through MyApplication.
 */
package diwali.video.maker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.model.GalleryItem;

import java.util.ArrayList;
import java.util.Collections;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.SelectedViewHolder> {

    private MyApplication app;
    private LayoutInflater inflater;
    private RequestManager glide;

    public ImageListAdapter(Context context) {
        app = MyApplication.getInstance();
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);
    }

    /**
     * Swaps the two entries in the shared list, then reports a move. For neighbouring rows such as
     * 2 and 3, a swap and a move give the same order. Being synchronized, two calls cannot
     * interleave their swap and notify.
     */
    public synchronized void moveItem(int from, int to) {
        Collections.swap(app.getSelectedImages(), from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public void onBindViewHolder(final ImageListAdapter.SelectedViewHolder holder, final int position) {
        holder.root.setVisibility(View.VISIBLE);
        final GalleryItem item = getItem(position);
        glide.load(item.path).into(holder.thumbView);

        // The remove button shows only while more than three images are selected, so a list of
        // exactly 3 has no remove buttons.
        if (getItemCount() <= 3) {
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        holder.numberText.setText(String.valueOf(position + 1));
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's current position: a move shifts it without binding the row again.
                int position = holder.getLayoutPosition();
                // minPos can only go down here, to the slot before the removed one: removing
                // position 4 with minPos 10 gives 3, and removing position 0 gives 0.
                if (position != 0) {
                    app.minPos = Math.min(app.minPos, Math.max(0, position - 1));
                } else {
                    app.minPos = Math.min(app.minPos, position);
                }
                MyApplication.selectionChanged = true;
                app.removeSelectedImage(position);
                notifyDataSetChanged();
            }
        });

    }

    public GalleryItem getItem(int index) {
        ArrayList<GalleryItem> items = app.getSelectedImages();
        // An index past the end yields an empty GalleryItem instead of throwing.
        if (items.size() <= index) {
            return new GalleryItem();
        }
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        return app.getSelectedImages().size();
    }

    @Override
    public ImageListAdapter.SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.dvm_grid_selected_item, parent, false);
        SelectedViewHolder holder = new SelectedViewHolder(view);
        if (getItemViewType(viewType) == 2) {
            view.setVisibility(View.INVISIBLE);
        } else
            view.setVisibility(View.VISIBLE);
        return holder;
    }

    public class SelectedViewHolder extends RecyclerView.ViewHolder  {
        private ImageView thumbView;
        View root;
        private TextView numberText;
        private ImageView removeButton;

        public SelectedViewHolder(View view) {
            super(view);
            root = view;
            numberText = (TextView) view.findViewById(R.id.textNumber);
            // The number label starts invisible; binding changes its text but not its visibility.
            numberText.setVisibility(View.INVISIBLE);
            thumbView = (ImageView) view.findViewById(R.id.ivThumb);
            removeButton = (ImageView) view.findViewById(R.id.ivRemove);
        }


    }
}
