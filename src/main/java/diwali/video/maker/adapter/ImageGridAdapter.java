package diwali.video.maker.adapter;

import android.app.Activity;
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
import diwali.video.maker.activity.ImageSelectionActivity;
import diwali.video.maker.model.GalleryItem;

import java.util.ArrayList;

/**
 * The photos of the app's selected album folder, read live from the gallery cache, so a folder
 * switch shows after a notify. A photo in the selection shows how often it was selected.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.GridViewHolder> {
    private MyApplication app;
    private LayoutInflater inflater;
    private RequestManager glide;
    private ItemClickListener<Object> listener;

    public ImageGridAdapter(ImageSelectionActivity activity) {
        this.app = MyApplication.getInstance();
        this.inflater = LayoutInflater.from(activity);
        this.glide = Glide.with((Activity) activity);
    }

    public void setListener(ItemClickListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final GridViewHolder holder, int position) {
        final GalleryItem item = getItem(position);
        this.glide.load(item.path).into(holder.thumb);

        // Counted by path, so the marks stay right after the gallery cache is loaded again.
        int count = 0;
        for (GalleryItem selected : app.getSelectedImages()) {
            if (item.path != null && item.path.equals(selected.path)) {
                count++;
            }
        }
        if (count > 0) {
            holder.selectionCount.setText(String.valueOf(count));
            holder.selectionCount.setVisibility(View.VISIBLE);
        } else {
            holder.selectionCount.setVisibility(View.GONE);
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(view, item, holder.getAdapterPosition());
                }
            }
        });
    }

    private GalleryItem getItem(int position) {
        return app.getImagesByFolder(app.getSelectedFolderId()).get(position);
    }

    /**
     * A folder the gallery cache does not hold (e.g. an empty gallery) has no photos.
     */
    @Override
    public int getItemCount() {
        ArrayList<GalleryItem> items = app.getImagesByFolder(app.getSelectedFolderId());
        return items == null ? 0 : items.size();
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GridViewHolder(inflater.inflate(R.layout.dvm_image_grid_item, parent, false));
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView selectionCount;
        View root;

        public GridViewHolder(View view) {
            super(view);
            root = view;
            thumb = (ImageView) view.findViewById(R.id.ivThumb);
            selectionCount = (TextView) view.findViewById(R.id.textSelectionCount);
        }
    }
}
