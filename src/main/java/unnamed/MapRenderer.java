package unnamed;

import java.util.Vector;

/**
 * Where MapDataLoader hands its render frames and TileManager its tile requests (DataListener).
 */
public interface MapRenderer {
    void render(NavState state, RenderFrame frame);

    void handle(Vector records, int type);
}
