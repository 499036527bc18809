/*
 * Binds each VideoItem of the list to a dvm_video_album_item row: a Glide thumbnail loaded from
 * the file path, the title, and the duration formatted by MediaUtils. getItemCount reads the
 * list's size on every call. Clicks pass the holder's current adapter position, so the listener
 * must look the item up in the same list.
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

import diwali.video.maker.R;
import diwali.video.maker.data.VideoItem;
import diwali.video.maker.util2.MediaUtils;

import java.util.ArrayList;

/**
 * One row per saved video: a frame of the video as thumbnail, its title and its duration. It keeps
 * the list it is given, so changes to that list show after a notify.
 */
public class VideoAlbumAdapter extends RecyclerView.Adapter<VideoAlbumAdapter.VideoViewHolder> {
    /**
     * The caller's list, held by reference; it must not be null.
     */
    private ArrayList<VideoItem> items;
    private LayoutInflater inflater;
    private RequestManager glide;
    /**
     * May stay null, in which case taps do nothing.
     */
    private OnVideoClickListener listener;

    public interface OnVideoClickListener {
        void onItemClick(View view, int position);
    }

    public VideoAlbumAdapter(Context context, ArrayList<VideoItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.glide = Glide.with(context);
    }

    public void setOnVideoClickListener(OnVideoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        VideoItem item = items.get(position);
        // Glide decodes a frame of the video file for the thumbnail.
        glide.load(item.path).into(holder.thumb);
        holder.title.setText(item.title);
        // VideoItem's duration is in milliseconds, which is what formatDuration is given.
        holder.duration.setText(MediaUtils.formatDuration(item.duration));
        // The position is read with getAdapterPosition at tap time rather than taken from the
        // bound value, so it stays right after items move; it is NO_POSITION (-1) while the row is
        // being removed.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(view, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the row itself.
        return new VideoViewHolder(inflater.inflate(R.layout.dvm_video_album_item, parent, false));
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView title, duration;
        View root;

        public VideoViewHolder(View view) {
            super(view);
            root = view;
            thumb = (ImageView) view.findViewById(R.id.ivThumb);
            title = (TextView) view.findViewById(R.id.tvVideoTitle);
            duration = (TextView) view.findViewById(R.id.tvVideoDuration);
        }
    }
}
