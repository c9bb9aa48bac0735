/*
 * Declares a paged list with a moving cursor: page items, count, selection, up and down moves,
 * confirm and cancel, an index setter, and TrafficSample membership.
 */
package unnamed;

import java.util.Vector;

/**
 * Paged list navigation contract.
 */
public interface ListMenu {


    Vector getItems(int page);

    int getCount();

    boolean isEmpty();

    int getSelectedIndex();

    int getCursor();

    void moveUp();

    void moveDown();

    void confirm();

    void cancel();

    void setIndex(int index) throws Exception;

    boolean hasSelection();

    boolean contains(TrafficSample t);
    
    RouteCursor getOwner();
}
