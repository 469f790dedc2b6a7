package b.a.a.a;

/**
 * Marks holders whose rows stay in place: d_2 gives them no swipe and no drag, and nothing is
 * dropped over them.
 */
public interface c_2 {
}
