/*
 * Lists FilterItem previews with their names and highlights the selected one. Rows come from the
 * list given to setFilters, which does not notify the view, so callers must refresh it afterwards.
 * A tap on a new row moves the highlight and calls onFilterSelected. A tap on the row that is
 * already selected calls onSelectedFilterClicked, except on row 0, where it does nothing.
 */
package diwali.video.maker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import diwali.video.maker.R;
import diwali.video.maker.model.FilterItem;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private ArrayList<FilterItem> filters = new ArrayList<>();
    private Context context;
    private FilterListener listener;
    /**
     * Starts at 0, so the first filter is highlighted until a tap or setSelectedPosition changes
     * it.
     */
    private int selectedPosition = 0;

    public interface FilterListener {
        void onFilterSelected(int position, FilterItem item);

        void onSelectedFilterClicked(int position);
    }

    public FilterAdapter(Context context, FilterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Redraws every row so the new highlight shows at once; pos is not range-checked here but only
     * when rows are bound.
     */
    public void setSelectedPosition(int pos){
        this.selectedPosition = pos;
        notifyDataSetChanged();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(final FilterViewHolder holder, final int position) {
        final FilterItem item = filters.get(position);
        holder.image.setImageBitmap(item.getBitmap());
        holder.name.setText(item.getName());

        // A selectedPosition outside 0..count-1, for example -1 or an index past a shorter list,
        // skips this block, so no background is set on this bind and the row keeps its previous
        // color.
        if (selectedPosition < getItemCount() && selectedPosition >= 0) {
            if (position == selectedPosition) {
                holder.background.setBackgroundColor(context.getResources().getColor(R.color.m_dark_red));
            } else {
                holder.background.setBackgroundColor(Color.BLACK);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with row 2 selected, tapping row 4 selects it and reports it. Tapping
                // row 2 again calls onSelectedFilterClicked(2). With row 0 selected, tapping row 0
                // does nothing.
                if (selectedPosition != position) {
                    selectedPosition = position;
                    listener.onFilterSelected(position, item);
                    notifyDataSetChanged();
                } else if (position != 0) {
                    listener.onSelectedFilterClicked(position);
                }
            }
        });
    }

    public void setFilters(ArrayList<FilterItem> filters) {
        this.filters = filters;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        LinearLayout background;

        public FilterViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.imgBitMap);
            name = (TextView) view.findViewById(R.id.tvName);
            background = (LinearLayout) view.findViewById(R.id.bg);
        }
    }
}
