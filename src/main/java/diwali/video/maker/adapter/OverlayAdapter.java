/*
 * Lists the particle overlay effects and lets the user pick one for the preview video. Each row
 * shows the effect's thumbnail and name. It also shows a download badge when the effect's frame
 * folder under MediaUtils.tempExtraDir is missing or empty, and a highlight when it is
 * selectedPosition. A tap turns the overlay on or off in MyApplication, asks DVM_PreviewActivity
 * to rebuild images for the chosen index and moves the highlight. The constructor fixes folderName
 * before any row binds.
 */
package diwali.video.maker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.activity.DVM_PreviewActivity;
import diwali.video.maker.util2.MediaUtils;

import java.io.File;

/**
 * effectNames and thumbList are parallel: index i gives both the effect name and its thumbnail.
 * The item count comes from thumbList, so effectNames must be at least as long; both currently
 * hold 34 entries.
 */
public class OverlayAdapter extends RecyclerView.Adapter<OverlayAdapter.OverlayViewHolder> {
    private MyApplication app = MyApplication.getInstance();
    /**
     * Cast from the constructor's Activity argument; row taps call back into it to restart image
     * creation.
     */
    private DVM_PreviewActivity activity;
    private LayoutInflater inflater;
    String folderName = "square";
    /**
     * Names double as folder names under MediaUtils.tempExtraDir, so their spelling and case must
     * match the folders on disk.
     */
    String[] effectNames = {"none", "star1", "bubble", "love", "star3", "heart", "petals", "firefly", "snow", "rain", "autumn", "lightning", "fb", "birthday", "star4", "flowers", "star2", "heart_2", "balloon_hearts", "airy_love", "pink_hearts", "snowflake", "strom", "confetti", "dim_bokeh", "gold_bokeh", "firefly_2", "colorful_dot", "theater", "Glister", "Cosmic", "spark", "blissful", "Flare"};
    int[] thumbList = {R.drawable.particle_none_1, R.drawable.particle_star_1, R.drawable.particle_bubble_1, R.drawable.particle_love_1, R.drawable.particle_star3_1, R.drawable.particle_heart_1, R.drawable.particle_petals_1, R.drawable.particle_firefly_1, R.drawable.particle_snow_1, R.drawable.particle_rain_1, R.drawable.particle_autumn_1, R.drawable.particle_lightning_1, R.drawable.particle_emo_1, R.drawable.particle_birthday_1, R.drawable.particle_star4_1, R.drawable.particle_flowers_1, R.drawable.particle_star2_1, R.drawable.particle_heart2_1, R.drawable.particle_heart3_1, R.drawable.particle_love2_1, R.drawable.particle_love3_1, R.drawable.particle_snowflake_1, R.drawable.particle_pollen_1, R.drawable.particle_confetti_1, R.drawable.particle_bokeh1_1, R.drawable.particle_bokeh2_1, R.drawable.particle_firefly_1, R.drawable.particle_pollen_1, R.drawable.particle_theater_1, R.drawable.particle_glister_1, R.drawable.particle_cosmic_1, R.drawable.particle_spark_1, R.drawable.particle_blizzard_1, R.drawable.particle_flare_1};
    /**
     * Row whose highlight is shown; row 0, the no-overlay entry, is selected at start.
     */
    int selectedPosition = 0;

    public class OverlayViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout downloadLayout;
        public ProgressBar downloader;
        TextView nameText;
        RelativeLayout selectedLayout;
        public ImageView selectedIcon;
        private ImageView thumb;

        public OverlayViewHolder(View view) {
            super(view);
            this.thumb = (ImageView) view.findViewById(R.id.iv_thumb);
            this.downloadLayout = (RelativeLayout) view.findViewById(R.id.ry_download);
            this.nameText = (TextView) view.findViewById(R.id.tv_theme_name);
            this.selectedLayout = (RelativeLayout) view.findViewById(R.id.ry_theme_selected);
            this.selectedIcon = (ImageView) view.findViewById(R.id.iv_theme_selected);
            this.downloader = (ProgressBar) view.findViewById(R.id.theme_downloader);
        }
    }

    public OverlayAdapter(Activity activity) {
        this.activity = (DVM_PreviewActivity) activity;
        this.inflater = LayoutInflater.from(activity);
        // The folder is chosen by output size, as ParticleAnimator names the folders it renders
        // into. Width 720 with a different height gives "lanscape". Height 720 with a different
        // width gives "potrait". Both or neither at 720 keeps "square". These spellings are part
        // of the path.
        if (MyApplication.videoHeight != 720 && MyApplication.videoWidth == 720) {
            this.folderName = "lanscape";
        } else if (MyApplication.videoHeight == 720 && MyApplication.videoWidth != 720) {
            this.folderName = "potrait";
        }
    }

    @Override
    public void onBindViewHolder(final OverlayViewHolder overlayViewHolder, final int i) {
        String str = this.effectNames[i];
        final int thumbRes = this.thumbList[i];
        if (i == 0) {
            overlayViewHolder.downloadLayout.setVisibility(View.GONE);
        }
        Glide.with(this.activity).load(thumbRes).into(overlayViewHolder.thumb);
        overlayViewHolder.nameText.setText(str);
        // The selected row hides the spinner, so the spinner a tap shows on a row goes away when
        // that row next binds as selected.
        if (i == this.selectedPosition) {
            overlayViewHolder.selectedLayout.setVisibility(View.VISIBLE);
            overlayViewHolder.selectedIcon.setVisibility(View.VISIBLE);
            overlayViewHolder.downloader.setVisibility(View.GONE);
        } else {
            overlayViewHolder.selectedLayout.setVisibility(View.GONE);
        }
        if (i != 0) {
            // Frames are looked up at tempExtraDir/<effect>/<folderName>, for example snow/potrait
            // for a portrait video. A folder that exists but holds no files also counts as not
            // downloaded.
            File file = new File(MediaUtils.tempExtraDir, str + File.separator + this.folderName);
            if (file.exists()) {
                File[] listFiles = file.listFiles();
                if (listFiles == null || listFiles.length == 0) {
                    overlayViewHolder.downloadLayout.setVisibility(View.VISIBLE);
                } else {
                    overlayViewHolder.downloadLayout.setVisibility(View.GONE);
                }
            } else {
                overlayViewHolder.downloadLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Row 0 is the no-overlay entry and never needs a download.
            overlayViewHolder.downloadLayout.setVisibility(View.GONE);
        }
        overlayViewHolder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlayViewHolder.selectedLayout.setVisibility(View.VISIBLE);
                // Choosing row 0 sets selectedPosition first, so restartImageCreation is always
                // told this row was already selected; then every row redraws.
                if (i == 0) {
                    OverlayAdapter.this.selectedPosition = i;
                    overlayViewHolder.downloader.setVisibility(View.GONE);
                    app.setOverlayEnabled(false);
                    OverlayAdapter.this.activity.restartImageCreation(i, null, OverlayAdapter.this.selectedPosition == i);
                    OverlayAdapter.this.notifyDataSetChanged();

                } else {
                    // Shows the spinner and hides the badge on this row straight away, before the
                    // adapter redraws anything.
                    overlayViewHolder.downloader.setVisibility(View.VISIBLE);
                    overlayViewHolder.downloadLayout.setVisibility(View.GONE);
                    // Queues a redraw of the previously selected row. By the time it rebinds,
                    // selectedPosition points at the new row, so the old highlight is cleared.
                    OverlayAdapter.this.notifyItemChanged(OverlayAdapter.this.selectedPosition);
                    app.setOverlayEnabled(true);
                    // The third argument is computed before selectedPosition changes. It is true
                    // only when the user taps the row that was already selected, for example
                    // tapping row 5 twice.
                    OverlayAdapter.this.activity.restartImageCreation(i, null, OverlayAdapter.this.selectedPosition == i);
                    OverlayAdapter.this.selectedPosition = i;
                    OverlayAdapter.this.notifyItemChanged(OverlayAdapter.this.selectedPosition);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.thumbList.length;
    }

    @Override
    public OverlayViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new OverlayViewHolder(this.inflater.inflate(R.layout.overlay_itemview, viewGroup, false));
    }
}
