/*
 * Lists the gallery buckets from MyApplication's album map, each with a label, an image count and
 * its first image as a thumbnail. The constructor reads the map's keys in insertion order, and
 * loads albums first when the map is missing or empty. On success it makes the first bucket the
 * application's selected folder, which matches the initial selectedPosition of 0. A tap stores the
 * tapped bucket as the selected folder, moves the selection, passes that bucket's first
 * GalleryItem to the listener and rebinds every row.
 */
package diwali.video.maker.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.model.GalleryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    private MyApplication app = MyApplication.getInstance();
    private ArrayList<String> bucketNames = new ArrayList<>();
    /**
     * Row drawn as selected; a tap on a bucket that has images sets it to that row.
     */
    int selectedPosition = 0;
    private LayoutInflater inflater;
    com.bumptech.glide.RequestManager glide;
    private ItemClickListener<Object> listener;

    /**
     * context is cast to Activity whenever albums have to be loaded, so callers must pass an
     * Activity unless the album map already has buckets.
     */
    public FolderAdapter(Context context) {
        this.glide = com.bumptech.glide.Glide.with(context);
        this.inflater = LayoutInflater.from(context);

        // If the map exists but has no buckets, albums are loaded and the keys read again. If they
        // are still empty, the constructor returns without choosing a folder.
        if (app.getAlbumMap() != null) {
            LinkedHashMap<String, ArrayList<GalleryItem>> bucketMap = app.getAlbumMap();
            this.bucketNames = new ArrayList<>(bucketMap.keySet());
            if (bucketNames == null || this.bucketNames.size() == 0) {
                this.app.loadAlbums((Activity) context);
                bucketMap = this.app.getAlbumMap();
                bucketNames = new ArrayList<>(bucketMap.keySet());
                if (this.bucketNames == null || this.bucketNames.size() == 0) {
                    return;
                }
            }
        } else {
            // With no map at all, albums are loaded first; a null or empty result leaves
            // bucketNames empty, so getItemCount returns 0 and no rows are shown.
            this.app.loadAlbums((Activity) context);
            LinkedHashMap<String, ArrayList<GalleryItem>> bucketMap = this.app.getAlbumMap();
            if (bucketMap == null) {
                return;
            }
            this.bucketNames = new ArrayList<>(bucketMap.keySet());

            if (bucketNames == null || this.bucketNames.size() == 0) {
                return;
            }
        }
        // Only reached with at least one bucket, so get(0) is in range.
        this.app.setSelectedFolder(bucketNames.get(0));
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, final int position) {
        // The bucket key is used both as the row label source and as the lookup key for
        // getImagesByFolder. An empty key skips the whole bind, including the selection state.
        final String bucket = getItem(position);

        if (!TextUtils.isEmpty(bucket)) {
            ArrayList<GalleryItem> bucketList = this.app.getImagesByFolder(bucket);
            // Buckets with a null or empty image list get no label, count, thumbnail or click
            // handler; a recycled row drops those of its previous bucket. They still receive
            // selection state below.
            if (bucketList == null || bucketList.size() == 0) {
                holder.path.setText("");
                holder.count.setText("");
                this.glide.clear(holder.thumb);
                holder.root.setOnClickListener(null);
            } else {
                final GalleryItem first = bucketList.get(0);

                int count = app.getImagesByFolder(bucket).size();
                holder.path.setSelected(true);
                // Bucket "0" holds all photos
                if (bucket.equalsIgnoreCase("0")) {
                    holder.path.setText(app.getResources().getString(R.string.all_photos));
                } else
                    holder.path.setText(first.folderName);

                // The count is the size of the bucket's image list; for example, 12 images display
                // "12".
                holder.count.setText("" + count);
                // If the first item has no path, no new thumbnail is requested.
                if (first.path != null) {
                    Uri uri = Uri.fromFile(new File(first.path));
                    this.glide.asBitmap().load(uri).into(holder.thumb);
                }

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.setSelectedFolder(bucket);
                        selectedPosition = position;
                        if (listener != null) {
                            listener.onItemClick(v, first, position);
                        }
                        notifyDataSetChanged();
                    }
                });
            }

            if (selectedPosition == position) {
                holder.root.setSelected(true);
            } else {
                holder.root.setSelected(false);
            }
        }
    }

    public void setListener(ItemClickListener<Object> listener) {
        this.listener = listener;
    }

    /**
     * Throws for a position outside bucketNames; RecyclerView only asks for positions
     * 0..getItemCount()-1.
     */
    public String getItem(int position) {
        return this.bucketNames.get(position);
    }

    @Override
    public int getItemCount() {
        return this.bucketNames.size();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FolderViewHolder(inflater.inflate(R.layout.items, viewGroup, false));
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView path, count;
        ImageView thumb;
        View root;

        public FolderViewHolder(View view) {
            super(view);

            thumb = (ImageView) view.findViewById(R.id.imageView);
            path = (TextView) view.findViewById(R.id.textView_path);
            count = (TextView) view.findViewById(R.id.textViewCount);
            root = view.findViewById(R.id.layoutRoot);
        }
    }
}
