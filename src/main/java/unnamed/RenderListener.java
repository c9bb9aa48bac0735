/*
 * Callback contract that receives either a pixel and depth int-array pair, or a TrafficEvent with
 * an int id.
 */
package unnamed;

public interface RenderListener {

    void onBuffersReady(int[] pixels, int[] depthBuf);
    void onEvent(TrafficEvent event, int id);
}
