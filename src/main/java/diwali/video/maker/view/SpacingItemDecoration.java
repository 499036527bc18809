package diwali.video.maker.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An even gap of spacingPx around and between the items of a one-column list.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacingPx;

    public SpacingItemDecoration(int spacingPx) {
        this.spacingPx = spacingPx;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.left = spacingPx;
        outRect.right = spacingPx;
        outRect.bottom = spacingPx;
        // Only the first item takes a top gap; below it each item's bottom gap separates the rows.
        outRect.top = parent.getChildAdapterPosition(view) == 0 ? spacingPx : 0;
    }
}
