/*
 * Interface for delivering NavState with a painter, accepting objects, and converting sources.
 */
package unnamed;

import java.util.Vector;

public interface RecordHandler2 {
    void deliver(NavState state, OverlayPainter painter);

    void accept(Object o);

    Vector convert(Object source, OverlayPainter painter);

}
