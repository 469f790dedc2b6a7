package b.a.a.a;

/**
 * Implemented by the holders of rows that can be swiped and dragged.
 */
public interface b_2 {

    /**
     * The row was let go, after a swipe or a drag.
     */
    void a();

    /**
     * The row was picked up for a swipe or a drag.
     */
    void b();
}
