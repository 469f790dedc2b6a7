package pl.nortenex.polishairpollution.list;

/**
 * Marks holders whose rows stay in place: ItemTouchHelperCallback gives them no swipe and no drag,
 * and nothing is dropped over them.
 */
public interface FixedViewHolder {
}
