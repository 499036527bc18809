/*
 * Lists every Theme constant as a transition choice and loads each thumbnail as a WebP image from
 * a base location stored in shared preferences. Binding a row also stores the built URI on its
 * Theme through setThumbUri, so only themes whose rows have bound carry that URI. A tap writes the
 * chosen theme into app.transitionThemes at app.transitionPosition and asks DVM_PreviewActivity to
 * regenerate images.
 */
package diwali.video.maker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.activity.DVM_PreviewActivity;
import diwali.video.maker.theme.Theme;
import diwali.video.maker.webp.WebpImageLoader;

import java.util.ArrayList;
import java.util.Arrays;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    private MyApplication app = MyApplication.getInstance();
    private DVM_PreviewActivity activity;
    private ArrayList<Theme> themes;
    private LayoutInflater inflater;
    String transitionBaseUri;

    public ThemeAdapter(DVM_PreviewActivity activity, String[] themes) {
        this.activity = activity;
        // Rows follow Theme's declaration order, one row per constant.
        this.themes = new ArrayList<>(Arrays.asList(Theme.values()));
        inflater = LayoutInflater.from(activity);
        // The preference is read once here, so a later change to it is seen only by a new adapter.
        this.transitionBaseUri = activity.getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("frames_and_transition","") + "/loveVideoMaker/transition/";
    }

    @Override
    public void onBindViewHolder(@NonNull final ThemeAdapter.ThemeViewHolder holder, final int position) {
        // Guards a bind past the end of the list, leaving that row as it was.
        if (themes.size() == 0 || themes.size() <= position)
            return;
        final Theme theme = this.themes.get(position);
        // The file name is the lower-cased constant name plus .webp, so a constant named ABC loads
        // <base>abc.webp.
        Uri uri = Uri.parse(this.transitionBaseUri + theme.name().toLowerCase().replace(" ", "_") + ".webp");
        if (theme.name().equalsIgnoreCase("whole3d_tb") || theme.name().equalsIgnoreCase("whole3d_rl") || theme.name().equalsIgnoreCase("wind_mill")) {
            String folder = theme.name().toLowerCase().replace(" ", "_");
            // These three files start with a capital letter: wind_mill becomes Wind_mill.webp and
            // whole3d_tb becomes Whole3d_tb.webp.
            folder = folder.substring(0, 1).toUpperCase() + folder.substring(1).toLowerCase();
            uri = Uri.parse(this.transitionBaseUri + folder + ".webp");
        }
        theme.setThumbUri(uri);
        holder.nameText.setText(theme.name());
        try {
            // A fixed ObjectKey(1) signature keeps the cache key the same on each bind. Both
            // listener methods return false, so Glide still sets the image, or runs its usual
            // error handling, on the target.
            WebpImageLoader.with(activity).load(uri).signature(new com.bumptech.glide.signature.ObjectKey(1)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(holder.thumb);

        } catch (Exception e) {
            // A failure to start the load is only logged; the row keeps its name and whatever
            // image it had before.
            e.printStackTrace();
        }
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen theme replaces the entry at transitionPosition, and images are
                // regenerated after the list changes. If the index is out of range, nothing is
                // replaced and isEditingTheme stays true.
                MyApplication.selectionChanged = false;
                app.isEditingTheme = true;
                // Uses the bind position; this holds because the theme list is filled once in the
                // constructor and never changed.
                app.selectedTheme = themes.get(position);
                if (app.transitionPosition < app.transitionThemes.size()) {
                    app.transitionThemes.remove(app.transitionPosition);
                    app.transitionThemes.add(app.transitionPosition, app.selectedTheme);
                    app.setCurrentTheme(app.selectedTheme.toString());
                    app.isEditingTheme = false;
                    notifyDataSetChanged();
                    activity.regenerateImages();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.dvm_movie_theme_items, parent, false);
        return new ThemeViewHolder(view);
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumb;
        TextView nameText;

        public ThemeViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.ivThumb);
            nameText = view.findViewById(R.id.name_text);
        }
    }
}
