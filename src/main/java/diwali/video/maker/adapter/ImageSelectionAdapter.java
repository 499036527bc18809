/*
 * Shows the shared selected-image list from MyApplication as thumbnails, where a tap removes that
 * image from the selection. The click handler finds the image by value with indexOf rather than by
 * its bound position. It then removes the image through app.removeSelectedImage, animates the
 * removal and reports the item and its former index to the optional ItemClickListener. When the
 * owning ImageSelectionActivity has fromPreview set, the removal also lowers app.minPos.
 */
package diwali.video.maker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.activity.ImageSelectionActivity;
import diwali.video.maker.model.GalleryItem;

import java.util.ArrayList;

public class ImageSelectionAdapter extends RecyclerView.Adapter<ImageSelectionAdapter.SelectedViewHolder> {
    private MyApplication app;
    ImageSelectionActivity activity;
    private LayoutInflater inflater;
    private RequestManager glide;
    /**
     * Optional; taps still remove items when it is null.
     */
    private ItemClickListener<Object> listener;

    public ImageSelectionAdapter(ImageSelectionActivity activity) {
        this.activity = activity;
        this.app = MyApplication.getInstance();
        this.inflater = LayoutInflater.from(activity);
        this.glide = Glide.with((Activity) activity);
    }


    public void setListener(ItemClickListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final ImageSelectionAdapter.SelectedViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            holder.root.setVisibility(View.INVISIBLE);
            return;
        }
        holder.root.setVisibility(View.VISIBLE);
        final GalleryItem item = getItem(position);
        this.glide.load(item.path).into(holder.thumb);
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looking the item up again means a row whose position shifted since binding still
                // removes the right image. A result of -1 means the image is no longer selected,
                // and only a toast is shown.
                int indexOf = app.getSelectedImages().indexOf(item);
                if (indexOf >= 0) {
                    if (activity.fromPreview) {
                        // Uses the position captured at bind time, which can differ from indexOf
                        // after earlier removals; for position 5, minPos falls to at most 4.
                        app.minPos = Math.min(app.minPos, Math.max(0, position - 1));
                    }
                    app.removeSelectedImage(indexOf);
                    notifyItemRemoved(indexOf);
                    if (listener != null) {
                        listener.onItemClick(view, item, indexOf);
                    }
                } else {
                    Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public GalleryItem getItem(int index) {
        ArrayList<GalleryItem> items = app.getSelectedImages();
        // Out-of-range indexes give an empty GalleryItem rather than an exception.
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
    public int getItemViewType(int i) {
        super.getItemViewType(i);
        // Type 1 marks a position past the end of the list, which onBindViewHolder draws as an
        // invisible row.
        if (i >= app.getSelectedImages().size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.grid_selected_item, parent, false);
        SelectedViewHolder holder = new SelectedViewHolder(view);
        if (getItemViewType(viewType) == 1) {
            view.setVisibility(View.INVISIBLE);
        } else
            view.setVisibility(View.VISIBLE);
        return holder;
    }

    public class SelectedViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumb;

        private View clickArea;
        View root;

        public SelectedViewHolder(View view) {
            super(view);
            this.root = view;
            this.thumb = (ImageView) view.findViewById(R.id.ivThumb);
            ImageView removeButton = (ImageView) view.findViewById(R.id.ivRemove);
            this.clickArea = view.findViewById(R.id.clickableView);
        }
    }

}
