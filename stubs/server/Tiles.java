/*
 * Stand-in for the RouteMate server: the map's tile batches (199). Each tile request of the batch is
 * answered by a reply child echoing its values: vector tiles (1234 screen, 1235 route) carry the data's
 * street records clipped to the tile, encoded as the client's TileGrid.parse reads them; raster tiles
 * (1239) and the traffic overlay (1242) carry a plain image of the tile's size (no renderer), the
 * overlay also the data's `incident` records that lie inside the tile, as 54 events.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import unnamed.TxNode;

final class Tiles {
    // the vector tile sizes per level (TileGrid.scales) and the raster tile sizes (TimedBuffer.THRESHOLDS), DM5
    private static final int[] VECTOR_SIZES = {256, 512, 1024, 2048};
    private static final int[] RASTER_SIZES = {100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600};
    // a raster tile spans 100 pixels of the screen at every level (ViewRegion: pixels x THRESHOLDS / 100)
    private static final int RASTER_PIXELS = 100;
    // the road kind the map draws the streets with (0-6 are roads)
    private static final int STREET_KIND = 4;

    private final RouteMateServer server;
    private byte[] plainImage;
    private byte[] clearImage;

    Tiles(RouteMateServer server) {
        this.server = server;
    }

    // answers request id into root; false when this part of the server does not take it
    boolean answer(TxNode root, int id, TxNode cmd, String phone) {
        if (id != 199) {
            return false;
        }
        // a tile batch has no status entry: each child of the reply answers one tile request
        for (int i = 0; i < cmd.getChildCount(); i++) {
            TxNode request = cmd.getChild(i);
            if (request == null || request.getValueCount() < 3) {
                continue;
            }
            int type = (int) request.getValue(0);
            if (type == 1234 || type == 1235) {
                root.addChild(vectorTile(type, request.getValue(1), (int) request.getValue(2)));
            } else if ((type == 1239 || type == 1242) && request.getValueCount() >= 4) {
                root.addChild(rasterTile(type, request.getValue(1), request.getValue(2), (int) request.getValue(3)));
            }
        }
        return true;
    }

    // [type, key, level], binary = the roads of the tile, relative to its centre (TileGrid.parse)
    private TxNode vectorTile(int type, long key, int level) {
        TxNode tile = new TxNode();
        tile.addValue(type);
        tile.addValue(key);
        tile.addValue(level);
        if (level < 0 || level >= VECTOR_SIZES.length) {
            tile.binary = new byte[] {0};
            return tile;
        }
        int size = VECTOR_SIZES[level];
        long perRow = 18000000 / size;
        // TileGrid.xFromKey / yFromKey: x is the latitude, y the longitude of the tile's south-west corner
        int lat0 = (int) (key % perRow) * size - 9000000;
        int lon0 = (int) (key / perRow) * size - 18000000;
        int centreLat = lat0 + size / 2;
        int centreLon = lon0 + size / 2;

        Vector names = new Vector();
        ByteArrayOutputStream features = new ByteArrayOutputStream();
        int count = 0;
        Vector streets = server.area.all("street");
        for (int s = 0; s < streets.size() && count < 127; s++) {
            String[] street = (String[]) streets.elementAt(s);
            int[][] points = TestArea.points(street, 7);
            Vector pieces = clip(points, lat0, lon0, lat0 + size, lon0 + size);
            for (int p = 0; p < pieces.size() && count < 127; p++) {
                Vector piece = (Vector) pieces.elementAt(p);
                int name = names.indexOf(street[1]);
                if (name < 0 && names.size() < 127) {
                    names.addElement(street[1]);
                    name = names.size() - 1;
                }
                features.write(STREET_KIND);
                features.write(0);
                features.write(0);
                features.write(0);
                features.write(name);
                int n = Math.min(piece.size(), 127);
                features.write(n);
                for (int k = 0; k < n; k++) {
                    int[] point = (int[]) piece.elementAt(k);
                    writeShortLE(features, point[0] - centreLat);
                    writeShortLE(features, point[1] - centreLon);
                }
                count++;
            }
        }
        if (count == 0) {
            // the client reads a binary of at most one byte as an empty tile and does not ask again
            tile.binary = new byte[] {0};
            return tile;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); // two bytes a coordinate
        out.write(count);
        byte[] body = features.toByteArray();
        out.write(body, 0, body.length);
        out.write(names.size());
        for (int i = 0; i < names.size(); i++) {
            byte[] text = ((String) names.elementAt(i)).getBytes();
            out.write(text.length);
            out.write(text, 0, text.length);
        }
        tile.binary = out.toByteArray();
        return tile;
    }

    // [type, latSW, lonSW, level], binary = a plain image; the overlay (1242) also has the incidents inside as 54 children
    private TxNode rasterTile(int type, long lat, long lon, int level) {
        TxNode tile = new TxNode();
        tile.addValue(type);
        tile.addValue(lat);
        tile.addValue(lon);
        tile.addValue(level);
        if (type == 1239) {
            tile.binary = plainImage();
            return tile;
        }
        int size = level >= 0 && level < RASTER_SIZES.length ? RASTER_SIZES[level] : RASTER_SIZES[0];
        Vector incidents = server.area.all("incident");
        for (int i = 0; i < incidents.size(); i++) {
            String[] incident = (String[]) incidents.elementAt(i);
            int incidentLat = Integer.parseInt(incident[5]);
            int incidentLon = Integer.parseInt(incident[6]);
            if (incidentLat >= lat && incidentLat < lat + size && incidentLon >= lon && incidentLon < lon + size) {
                tile.addChild(event(incident));
            }
        }
        // an overlay without slow traffic or incidents has no picture: the client counts it as a tile with no
        // traffic (MapDataLoader.addNearestMarker), and a screen of those as "No traffic incident in this area"
        tile.binary = tile.getChildCount() > 0 || slowIn(lat, lon, size) ? clearImage() : new byte[0];
        return tile;
    }

    // slow|street|city|lat lon|lat lon|speed: a slow part whose box meets the tile
    private boolean slowIn(long lat, long lon, int size) {
        Vector slow = server.area.all("slow");
        for (int i = 0; i < slow.size(); i++) {
            String[] a = ((String[]) slow.elementAt(i))[3].split(" ");
            String[] b = ((String[]) slow.elementAt(i))[4].split(" ");
            int lat0 = Integer.parseInt(a[0]), lon0 = Integer.parseInt(a[1]);
            int lat1 = Integer.parseInt(b[0]), lon1 = Integer.parseInt(b[1]);
            if (Math.max(lat0, lat1) >= lat && Math.min(lat0, lat1) < lat + size
                    && Math.max(lon0, lon1) >= lon && Math.min(lon0, lon1) < lon + size) {
                return true;
            }
        }
        return false;
    }

    // incident|id|type 1-6|severity 1-3|lanes closed (>99 road closed)|lat|lon|road name|description (the routes'
    // traffic records) -> [54, type, flags, lanes, timestamp, lat, lon, severity, level] msgs (description, road name)
    // (TrafficEvent.fromRecord); level 1 is the most severe
    private static TxNode event(String[] incident) {
        TxNode event = new TxNode();
        event.addValue(54);
        event.addValue(Integer.parseInt(incident[2]));
        event.addValue(Routes.flags(incident));
        event.addValue(Integer.parseInt(incident[4]));
        event.addValue(System.currentTimeMillis() / 1000);
        event.addValue(Integer.parseInt(incident[5]));
        event.addValue(Integer.parseInt(incident[6]));
        event.addValue(Integer.parseInt(incident[3]));
        event.addValue(Integer.parseInt(incident[3]));
        event.addMessage(incident[8]);
        event.addMessage(incident[7]);
        return event;
    }

    private static Vector clip(int[][] points, int lat0, int lon0, int lat1, int lon1) {
        Vector pieces = new Vector();
        Vector piece = null;
        for (int i = 1; i < points.length; i++) {
            double[] a = {points[i - 1][0], points[i - 1][1]};
            double[] b = {points[i][0], points[i][1]};
            double t0 = 0;
            double t1 = 1;
            double dLat = b[0] - a[0];
            double dLon = b[1] - a[1];
            double[] p = {-dLat, dLat, -dLon, dLon};
            double[] q = {a[0] - lat0, lat1 - a[0], a[1] - lon0, lon1 - a[1]};
            boolean inside = true;
            for (int k = 0; k < 4 && inside; k++) {
                if (p[k] == 0) {
                    inside = q[k] >= 0;
                } else {
                    double r = q[k] / p[k];
                    if (p[k] < 0) {
                        t0 = Math.max(t0, r);
                    } else {
                        t1 = Math.min(t1, r);
                    }
                }
            }
            if (!inside || t0 > t1) {
                piece = null;
                continue;
            }
            int[] start = {(int) Math.round(a[0] + t0 * dLat), (int) Math.round(a[1] + t0 * dLon)};
            int[] end = {(int) Math.round(a[0] + t1 * dLat), (int) Math.round(a[1] + t1 * dLon)};
            if (piece == null || t0 > 0) {
                piece = new Vector();
                piece.addElement(start);
                pieces.addElement(piece);
            }
            piece.addElement(end);
            if (t1 < 1) {
                piece = null;
            }
        }
        return pieces;
    }

    private static void writeShortLE(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    // the raster tile: a plain light image (drawing map pictures is a renderer's work, not rebuilt)
    private byte[] plainImage() {
        if (plainImage == null) {
            plainImage = png(0xFFF2EFE9);
        }
        return plainImage;
    }

    // the traffic overlay: a clear image, drawn over the raster tile
    private byte[] clearImage() {
        if (clearImage == null) {
            clearImage = png(0x00000000);
        }
        return clearImage;
    }

    private static byte[] png(int argb) {
        try {
            BufferedImage image = new BufferedImage(RASTER_PIXELS, RASTER_PIXELS, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < RASTER_PIXELS; y++) {
                for (int x = 0; x < RASTER_PIXELS; x++) {
                    image.setRGB(x, y, argb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
