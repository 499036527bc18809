/*
 * Builds the preview strip that alternates selected images with the transition between each
 * neighbouring pair. Row parity decides the kind of row. Even rows are images of type 0, read as
 * image i/2 from app.getSelectedImages(). Odd rows are transition slots of type 1, read as
 * transition (i-1)/2 from app.transitionThemes. selectedPosition is a strip row, not an image
 * index, and both holder kinds pass the raw clicked row to the single ImageStripClickListener.
 */
package diwali.video.maker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.activity.DVM_PreviewActivity;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.theme.Theme;
import diwali.video.maker.view.CircleImageView;

import java.util.ArrayList;

public class ImageStripAdapter extends RecyclerView.Adapter {
    ImageStripClickListener clickListener;
    private MyApplication app = MyApplication.getInstance();
    private DVM_PreviewActivity activity;

    private ArrayList<GalleryItem> items;
    /**
     * View type for image rows; getItemViewType and onCreateViewHolder both compare against it.
     */
    private int imageType = 0;
    private LayoutInflater inflater;
    /**
     * Row index in the full strip; both holder kinds compare it with the bound row to draw the
     * highlight.
     */
    private int selectedPosition = 0;

    public ImageStripAdapter(DVM_PreviewActivity previewActivity, ArrayList<GalleryItem> list) {
        activity = previewActivity;
        items = app.getSelectedImages();
        inflater = LayoutInflater.from(previewActivity);
    }

    private class ThemeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView themeImage;
        private ImageView addIcon;

        public ThemeHolder(View view) {
            super(view);
            addIcon = (ImageView) view.findViewById(R.id.ivaddtheme);
            themeImage = (CircleImageView) view.findViewById(R.id.ivtheme);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the strip row, for example 3 for the transition between images 1 and 2.
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout editLayout;
        View itemView;
        private ImageView thumb;

        public ImageHolder(View view) {
            super(view);
            itemView = view;
            thumb = (ImageView) view.findViewById(R.id.ivThumb);
            editLayout = (LinearLayout) view.findViewById(R.id.ry_edit);
            // Only the edit area takes clicks here, unlike ThemeHolder where the whole row does.
            editLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(view, getAdapterPosition());
        }

    }

    public void setSelectedPosition(int i) {
        this.selectedPosition = i;
        notifyDataSetChanged();
    }

    public interface ImageStripClickListener {
        void onItemClick(View view, int i);
    }


    public void setClickListener(ImageStripClickListener listener) {
        clickListener = listener;
    }

    public GalleryItem getItem(int i) {
        if (items.size() <= i) {
            return null;
        }
        return this.items.get(i);
    }

    @Override
    public int getItemCount() {
        // n images give 2n-1 rows, one transition between each neighbouring pair: 3 images make 5
        // rows.
        return items.size() + items.size() - 1;
    }

    @Override
    public int getItemViewType(int i) {
        if (i % 2 == 0) {
            return imageType;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (items.size() != 0) {
            GalleryItem item;
            if (viewHolder instanceof ImageHolder) {
                ImageHolder imageHolder = (ImageHolder) viewHolder;
                imageHolder.itemView.setVisibility(View.VISIBLE);
                if (i != 0) {
                    // Row 4 maps to image 2; row 0 gives index 0 on either branch.
                    item = getItem(i / 2);
                } else {
                    item = getItem(i);
                }
                if (item != null) {
                    if (i == selectedPosition) {
                        imageHolder.editLayout.setSelected(true);
                    } else {
                        imageHolder.editLayout.setSelected(false);

                    }
                    Glide.with(activity).load(item.path).into(imageHolder.thumb);
                }

            } else if (viewHolder instanceof ThemeHolder) {
                if (app.transitionThemes.size() == 0) {
                    // Transition themes are created lazily, the first time a transition row binds
                    // while the list is empty.
                    app.initTransitionThemes();
                }
                ThemeHolder themeHolder = (ThemeHolder) viewHolder;
                // Row 1 uses transition 0 and row 5 uses transition 2; a row whose index is past
                // the end of transitionThemes gets no update.
                int index = (i - 1) / 2;
                if (index < app.transitionThemes.size()) {
                    Theme theme = app.transitionThemes.get(index);
                    themeHolder.themeImage.setChecked(theme == app.selectedTheme);
                    // The Shine theme shows the add icon in place of a thumbnail and carries the
                    // highlight on that icon.
                    if (theme != Theme.Shine) {
                        themeHolder.addIcon.setVisibility(View.INVISIBLE);
                        themeHolder.themeImage.setVisibility(View.VISIBLE);
                        Glide.with(activity).load(theme.getThumbId()).into(themeHolder.themeImage);
                        // Overrides the check set above, so for these themes the highlight follows
                        // the selected row rather than app.selectedTheme.
                        themeHolder.themeImage.setChecked(i == selectedPosition);
                    } else {
                        if (i == selectedPosition) {
                            themeHolder.addIcon.setSelected(true);
                        } else {
                            themeHolder.addIcon.setSelected(false);
                        }
                        themeHolder.addIcon.setVisibility(View.VISIBLE);
                        themeHolder.themeImage.setVisibility(View.INVISIBLE);

                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == imageType) {
            return new ImageHolder(inflater.inflate(R.layout.dvm_image_holder, viewGroup, false));
        }
        if (i == 1) {
            return new ThemeHolder(inflater.inflate(R.layout.dvm_item_holder, viewGroup, false));
        }
        // Only types 0 and 1 reach here, since getItemViewType returns nothing else.
        return null;
    }
}
