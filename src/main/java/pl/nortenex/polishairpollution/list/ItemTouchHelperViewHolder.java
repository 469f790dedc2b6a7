package pl.nortenex.polishairpollution.list;

/**
 * Implemented by the holders of rows that can be swiped and dragged.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * The row was let go, after a swipe or a drag.
     */
    void onItemClear();

    /**
     * The row was picked up for a swipe or a drag.
     */
    void onItemSelected();
}
