/*
 * Turns ItemTouchHelper's gestures into adapter calls. getMovementFlags decides for each holder
 * whether its row moves at all, and onMove and onSwiped pass adapter positions on to
 * ItemTouchHelperAdapter. onSelectedChanged and clearView bracket each gesture: the shared view is
 * disabled when a holder is picked up and enabled again in clearView, which ItemTouchHelper calls
 * after every gesture. The holder's onItemSelected and onItemClear calls follow the same pairing.
 */
package pl.nortenex.polishairpollution.list;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * ItemTouchHelper callback: rows swipe left or right and drag up or down, and both reach the
 * adapter through ItemTouchHelperAdapter. Only ItemTouchHelperViewHolder holders that are not
 * FixedViewHolder move. While a row is held, the given view (the list's pull-to-refresh layout) is
 * disabled, so a drag down does not start a refresh.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final View view;
    private final ItemTouchHelperAdapter adapter;

    public ItemTouchHelperCallback(View view, ItemTouchHelperAdapter adapter) {
        this.view = view;
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A holder that doesn't implement ItemTouchHelperViewHolder, or that is also a
        // FixedViewHolder, gets zero flags for both drag and swipe, so ItemTouchHelper never picks
        // it up.
        if (!(viewHolder instanceof ItemTouchHelperViewHolder) || viewHolder instanceof FixedViewHolder) {
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Rows of FixedViewHolder holders keep their place, so nothing is dropped over them.
     */
    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return !(target instanceof FixedViewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Both positions are read when the move happens, and the adapter's answer is passed
        // straight through; ItemTouchHelper treats true as the move having been made.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // direction is not passed on, so a left swipe and a right swipe both dismiss the row.
        adapter.onItemDismiss(viewHolder.getAdapterPosition(), viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when the state goes back to idle; clearView handles the release.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            // This is reached only when a holder is really picked up; the idle call carries a null
            // holder and never gets here.
            view.setEnabled(false);
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The view is enabled again for every released holder, even though only a selected
        // ItemTouchHelperViewHolder disabled it.
        view.setEnabled(true);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
