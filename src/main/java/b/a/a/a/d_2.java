package b.a.a.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * ItemTouchHelper callback: rows swipe left or right and drag up or down, and both reach the
 * adapter through a_2. Only b_2 holders that are not c_2 move. While a row is held, the given view
 * (the list's pull-to-refresh layout) is disabled, so a drag down does not start a refresh.
 */
public class d_2 extends ItemTouchHelper.Callback {

    private final View view;
    private final a_2 adapter;

    public d_2(View view, a_2 adapter) {
        this.view = view;
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof b_2) || viewHolder instanceof c_2) {
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Rows of c_2 holders keep their place, so nothing is dropped over them.
     */
    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return !(target instanceof c_2);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return adapter.a(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.a(viewHolder.getAdapterPosition(), viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when the state goes back to idle; clearView handles the release.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof b_2) {
            view.setEnabled(false);
            ((b_2) viewHolder).b();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        view.setEnabled(true);
        if (viewHolder instanceof b_2) {
            ((b_2) viewHolder).a();
        }
    }
}
