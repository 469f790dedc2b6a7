package b.a.a.a;

import android.support.v7.widget.RecyclerView;

/**
 * Implemented by the adapter that d_2 drives: it hears the swipes and the drags of its rows.
 */
public interface a_2 {

    /**
     * The row at position was swiped away, left or right.
     */
    void a(int position, RecyclerView.ViewHolder viewHolder);

    /**
     * The row at fromPosition was dragged onto toPosition. Returns true when the move was made.
     */
    boolean a(int fromPosition, int toPosition);
}
