/*
 * Shows crop options as icon-and-title cells and keeps one of them highlighted. A tap stores the
 * row in selectedPosition and reports it to the ItemSelectListener with null, the row index, an
 * empty string and the activity. It then rebinds every row, so the old cell turns gray and the new
 * one dark red. setItemClickListener must be called before any row is tapped, because onClick
 * calls the listener without a null check.
 */
package diwali.video.maker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import diwali.video.maker.R;
import diwali.video.maker.listener.ItemSelectListener;

import java.util.ArrayList;

public class CropAdapter extends RecyclerView.Adapter<CropAdapter.CropViewHolder> {

    /**
     * Index of the highlighted row; row 0 is highlighted until the first tap.
     */
    private int selectedPosition = 0;
    int[] unselectedIcons;
    int[] selectedIcons;
    String[] titles;
    Activity activity;
    private ItemSelectListener<ArrayList<String>, Integer, String, Activity> itemClickListener;

    /**
     * The three arrays are matched by index, and unselectedIcons sets the row count, so
     * selectedIcons and titles must be at least as long as it.
     */
    public CropAdapter(int[] unselectedIcons, int[] selectedIcons, String[] titles, Activity activity) {
        this.unselectedIcons = unselectedIcons;
        this.titles = titles;
        this.selectedIcons = selectedIcons;
        this.activity = activity;
    }

    @Override
    public CropViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.crop_item, viewGroup, false);

        return new CropViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CropViewHolder holder, final int position) {

        // The handler captures the position it was bound with; notifyDataSetChanged rebinds every
        // row after each tap, so every handler is rebuilt with a current position.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                itemClickListener.onItemSelected(null, position,"", activity);
                notifyDataSetChanged();
            }
        });
        // The selected row shows its selectedIcons entry and title, both tinted m_dark_red.
        if (selectedPosition == position) {

            holder.icon.setImageResource(selectedIcons[position]);
            holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.m_dark_red));
            holder.title.setText(titles[position]);
            holder.title.setTextColor(activity.getResources().getColor(R.color.m_dark_red));
        } else {
            // The later setImageResource call wins, so an unselected row ends up showing its
            // unselectedIcons entry, tinted Gray, with a gray title.
            holder.icon.setImageResource(selectedIcons[position]);
            holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.Gray));
            holder.title.setText(titles[position]);
            holder.title.setTextColor(activity.getResources().getColor(R.color.Gray));
            holder.icon.setImageResource((unselectedIcons[position]));
            holder.title.setText(titles[position]);
            holder.title.setTextColor(activity.getResources().getColor(R.color.Gray));
        }
    }

    public void setItemClickListener(ItemSelectListener<ArrayList<String>, Integer, String, Activity> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return unselectedIcons.length;
    }

    public class CropViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;
        public View root;

        public CropViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.txtTitle);
            icon = (ImageView) view.findViewById(R.id.imgLogo);
            root = view.findViewById(R.id.rootview);
        }
    }
}
