/*
 * Tests whether a sampled position lies close to any path group in the map tiles near it.
 * isBlocked selects the tiles whose centre is near the sample and gives each group a distance
 * limit from computeRange according to its kind. checkPath then measures the sample's distance to
 * each segment of the group's polyline. The sample's stationId and direction fields act as its x
 * and y throughout, and the optional Navigator only supplies the bearing tolerance.
 */
package unnamed;

import java.util.Vector;

public final class CollisionChecker {
    private Navigator map;

    public CollisionChecker(Navigator map) {
        this.map = map;
    }

    /**
     * Worked example: a speed limit of 50 and a profile value of 1024 at index 30 give 512000,
     * then 500 after the first shift, 450000 after the multiply, and 439 after the last shift.
     */
    private static int computeRange(int kind, TrafficSample sample) {
        int[] ids = ProfileHolder.getInstance().idList;
        int range = PositionTracker.totalSpeedLimit(kind, sample) * 10 * ids[30];
        range >>= 10;
        range *= 900;
        range >>= 10;
        return range;
    }

    /**
     * Returns true on the first group that checkPath accepts, and also when no tile is near the
     * sample, including a null or empty vector. False means some tile was near but none of its
     * groups matched. Groups of kind 4 and kind 2 use their own limit, and every other kind uses
     * the kind 0 limit.
     */
    public final boolean isBlocked(TrafficSample sample, Vector tiles, boolean ignoreHeading) {
        int[] ranges = new int[3];
        ranges[0] = computeRange(0, sample);
        ranges[1] = computeRange(4, sample);
        ranges[2] = computeRange(2, sample);
        int tileCount;
        int farTiles = tileCount = tiles == null ? 0 : tiles.size();

        for(int index = 0; index < tileCount; ++index) {
            TileGrid tile;
            long dx = Math.abs(TileGrid.centerX((tile = (TileGrid)tiles.elementAt(index)).origin, tile.scale) - sample.stationId);
            long dy = Math.abs(TileGrid.centerY(tile.origin, tile.scale) - sample.direction);
            // Near means within half the tile's side plus 60 of its centre on both axes, so a side
            // of 1000 allows less than 560 in x and in y.
            if (dx < (TileGrid.scales[tile.scale] >> 1) + 60 && dy < (TileGrid.scales[tile.scale] >> 1) + 60) {
                --farTiles;
                if (tile.groups != null) {
                    for(int groupIndex = 0; groupIndex < tile.groups.length; ++groupIndex) {
                        if (null != tile.groups[groupIndex]) {
                            TreeNode group = tile.groups[groupIndex];
                            int rangeIndex = 0;
                            if (group.kind == 4) {
                                rangeIndex = 1;
                            } else if (group.kind == 2) {
                                rangeIndex = 2;
                            }

                            if (this.checkPath(sample, group, ranges[rangeIndex], ignoreHeading)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        if (farTiles == tileCount) {
            return true;
        }

        return false;
    }

    /**
     * Accepts only groups of kind 0 to 6 with at least two points, each an int array holding x
     * then y; anything else returns false.
     */
    private boolean checkPath(TrafficSample sample, TreeNode path, int range, boolean ignoreHeading) {
        if (null != path && path.kind >= 0 && path.kind <= 6) {
            if (path.children != null && path.children.size() > 1) {
                int scale = FixedMath.scaledSine(sample.stationId);
                int startX = ((int[])path.children.elementAt(0))[0];
                int startY = ((int[])path.children.elementAt(0))[1];
                int startDx = sample.stationId - startX;
                int startDy = sample.direction - startY;
                int startCode = computeOutcode(startDx, startDy, range);

                for(int index = 1; index < path.children.size(); ++index) {
                    int endX = ((int[])path.children.elementAt(index))[0];
                    int endY = ((int[])path.children.elementAt(index))[1];
                    int endDx = sample.stationId - endX;
                    int endDy = sample.direction - endY;
                    int endCode = computeOutcode(endDx, endDy, range);
                    // Segments with both ends beyond the same side of the range box are skipped
                    if ((startCode & endCode) == 0) {
                        int segmentX = endX - startX;
                        int segmentY = endY - startY;
                        int length = FixedMath.normalizeScale(segmentX, segmentY, scale);
                        int projection = FixedMath.blendValues(segmentX, segmentY, length, startDx, startDy, scale);
                        int distance;
                        // A negative projection puts the sample before the segment start and one
                        // past length puts it beyond the end, so the distance is taken to that end
                        // point; otherwise the absolute perpendicular offset is used.
                        if (projection < 0) {
                            distance = FixedMath.normalizeScale(startDx, startDy, scale);
                        } else if (projection > length) {
                            distance = FixedMath.normalizeScale(endDx, endDy, scale);
                        } else {
                            int offset = FixedMath.weightedDelta(segmentX, segmentY, length, startDx, startDy, scale);
                            distance = offset > 0 ? offset : -offset;
                        }

                        if (distance < range) {
                            if (ignoreHeading || sample.packedPos <= sample.radius) {
                                return true;
                            }

                            int bearing = FixedMath.bearing(startX, startY, endX, endY);
                            int tolerance = 64;
                            if (this.map != null && this.map.searcher != null) {
                                tolerance = this.map.searcher.maxHeading;
                            }

                            int difference;
                            // Matches a bearing or its opposite: zoom 170 against bearing 10 gives
                            // a difference of 160, and 180 - 160 = 20 is below the default
                            // tolerance of 64.
                            if ((difference = Math.abs(sample.zoom - bearing)) < tolerance || 180 - difference < tolerance) {
                                return true;
                            }
                        }
                    }

                    // The end point becomes the next start, also after a skipped segment, so each
                    // point's outcode is computed once.
                    startX = endX;
                    startY = endY;
                    startDx = endDx;
                    startDy = endDy;
                    startCode = endCode;
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Bits 1 and 2 flag dx above range or below -range, bits 4 and 8 do the same for dy, and 0
     * means inside the box. Two points sharing a bit lie past the same edge, so the whole segment
     * stays past it.
     */
    private static int computeOutcode(int dx, int dy, int range) {
        int code = 0;
        if (dx > range) {
            code = 1;
        } else if (dx < -range) {
            code = 2;
        }

        if (dy > range) {
            code |= 4;
        } else if (dy < -range) {
            code |= 8;
        }

        return code;
    }
}
