/*
 * Callback for a clicked row, giving its view, item and position.
 */
package diwali.video.maker.adapter;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View view, T item, int position);
}
