package pl.nortenex.polishairpollution.list;

import android.support.v7.widget.RecyclerView;

/**
 * Implemented by the adapter that ItemTouchHelperCallback drives: it hears the swipes and the drags
 * of its rows.
 */
public interface ItemTouchHelperAdapter {

    /**
     * The row at position was swiped away, left or right.
     */
    void onItemDismiss(int position, RecyclerView.ViewHolder viewHolder);

    /**
     * The row at fromPosition was dragged onto toPosition. Returns true when the move was made.
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
