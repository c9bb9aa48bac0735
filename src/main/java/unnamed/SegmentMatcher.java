package unnamed;

public final class SegmentMatcher {
    public boolean allowFallback;
    public int bestLinkIdx;
    public int bestPointIdx;
    public SatelliteSource bestRoad;
    public Item bestLink;
    public RouteData bestPoint;

    public int bestScore = Integer.MIN_VALUE;
    public RouteCursor previousMatch;
    public SatelliteSource road;
    public Item link;
    private int[] segVec = new int[3];
    private int[] pointVec = new int[2];
    private int[] projVec = new int[4];
    public int scale;
    public int matchX;
    public int matchY;
    public int matchRatio;
    public boolean matchOnSide;
    public int matchEdge;
    public int matchHeading;
    public boolean valid;
    public int projX;
    public int projY;
    public int projRatio;
    public int minDist;
    public boolean onSide;

    public int headingDiff;
    public boolean matched;
    public int matchDist;
    public RouteData point;
    public int linkIdx;
    public int pointIdx;
    public boolean accepted;
    public int maxHeading;
    public int maxDistance;
    public int headingShift;
    public int distanceShift;
    public int distanceWeight;
    public int headingWeight;
    public int sameRoadBonus;
    public int nearBonus;
    public int frontBonus;
    public int projectionWeight;
    public boolean forwardOnly;
    public RouteCursor result;
    public int roadIndex;
    public int linkIndex;
    public int nodeIndex;
    public int segmentIndex;

    private void resetSegmentState() {
        valid = false;
        projX = Integer.MIN_VALUE;
        projY = Integer.MIN_VALUE;
        projRatio = Integer.MIN_VALUE;
        minDist = Integer.MAX_VALUE;
        onSide = false;
        headingDiff = Integer.MAX_VALUE;
    }

    private void resetMatchState() {
        matched = false;
        matchX = Integer.MIN_VALUE;
        matchY = Integer.MIN_VALUE;
        matchRatio = Integer.MIN_VALUE;
        matchDist = Integer.MAX_VALUE;
        matchOnSide = false;
        matchEdge = Integer.MIN_VALUE;
        matchHeading = Integer.MAX_VALUE;
    }

    private void clearBestPoint() {
        bestPoint = null;
    }

    private void clearCandidate() {
        road = null;
        link = null;
        point = null;
        linkIdx = Integer.MAX_VALUE;
        pointIdx = Integer.MAX_VALUE;
    }

    private void clearResult() {
        result = null;
    }

    private SegmentMatcher(int dummy, int headShift, int distShift,
            int distWeight, int headWeight, int sameRoad, int nearBonusVal,
            int frontBonusVal, int dummy2, int projWeight) {
        headingShift = headShift;
        distanceShift = distShift;
        maxHeading = 1 << headingShift;
        maxDistance = 1 << distanceShift;
        distanceWeight = distWeight;
        headingWeight = headWeight;
        sameRoadBonus = sameRoad;
        nearBonus = nearBonusVal;
        frontBonus = frontBonusVal;
        projectionWeight = projWeight;
    }

    public SegmentMatcher(int[] primary, int[] fullProfile) {
        this(
            primary[0],
            primary[1],
            primary[2],
            primary[3],
            primary[4],
            primary[8],
            primary[5],
            primary[6],
            primary[7],
            fullProfile[9]);
    }

    public final int match(
            TrafficSample sample,
            SatelliteSource[] roads,
            RouteCursor prev,
            boolean useHeading,
            boolean allowFallback,
            boolean forwardOnly
    ) {
        return matchWithScale(sample, roads, prev, useHeading, allowFallback, forwardOnly, 1);
    }

    /**
        Match a TrafficSample to the road network using
        segment projection and heading scoring.
     */
    private int matchWithScale(
            TrafficSample sample,
            SatelliteSource[] roads,
            RouteCursor prev,
            boolean useHeading,
            boolean allowFallback,
            boolean forwardOnly,
            int scale
    ) {
        bestRoad = (prev != null ? prev.segments : roads[0]);
        this.allowFallback = allowFallback;
        this.forwardOnly = forwardOnly;
        this.scale = scale;
        if (sample == null) {
            return 0;
        }

        accepted = false;
        bestScore = Integer.MIN_VALUE;
        previousMatch = prev;

        scanRoads(sample, roads, useHeading);

        if (!accepted && (!allowFallback || bestScore == Integer.MIN_VALUE)) {
            return 1;
        }

        clearResult();
        result = new RouteCursor();
        result.segments = bestRoad;
        result.set(bestLinkIdx, bestPointIdx, segmentIndex, nodeIndex, roadIndex, linkIndex, sample.id);
        if (accepted) {
            result.point.packedPos = sample.packedPos;
            result.point.zoom = sample.zoom;
            result.point.unpackPosition();
            return 0;
        }
        return 1;
    }

    private void scoreCandidate(TrafficSample s) {
        int score;
        if (allowFallback) {
            score = bonusScore(matchDist, matchHeading, s);
        } else {
            int maxDist2 = penaltyFor(point, s);
            score = score(matchDist, matchHeading, maxDist2);
        }

        if (previousMatch != null
                && previousMatch.segments != null
                && road.getSignal() == previousMatch.segments.getSignal()) {
            score += sameRoadBonus;
        }

        if (bestScore < score) {
            bestScore = score;
            bestRoad = road;
            bestLink = link;
            bestLinkIdx = linkIdx;
            bestPointIdx = pointIdx;
            roadIndex = matchX;
            linkIndex = matchY;
            nodeIndex = matchRatio;
            segmentIndex = matchEdge;
        }
    }

    private int score(int dist, int headingDiff, int maxDist) {
        int distScore = distanceWeight * Math.abs(maxDist - dist) / maxDist;
        int headingScore = headingWeight * Math.abs(maxHeading - headingDiff) >> headingShift;
        return distScore + headingScore;
    }

    private int bonusScore(int dist, int headingDiff, TrafficSample s) {
        if (dist > maxDistance) {
            return 0;
        }
        int distScore = nearBonus * Math.abs(maxDistance - dist) >> distanceShift;

        int headingScore = frontBonus * (1 - Math.abs(180 - headingDiff) / 180);
        distScore += headingScore * (s.packedPos >= s.radius ? 1 : 0);

        return distScore;
    }

    private void considerPoint(TrafficSample s, SatelliteSource source, Item link, RouteData point, int linkIdx, int pointIdx, boolean useHeading) {
        clearBestPoint();
        resetMatchState();
        int maxDist = 0;
        try {
            if (useHeading && s.packedPos < s.radius) {
                matched = false;
            } else {
                matchLink(point, link.getHeadings(pointIdx), s, link.getScale());
            }
        } catch (Exception e) {
            return;
        }
        maxDist = penaltyFor(point, s);

        maxDist *= scale;
        if (!matched || matchDist > maxDistance || !matchOnSide || matchDist > maxDist) {
            if (!allowFallback) {
                return;
            }
        } else {
            accepted = true;
        }
        clearCandidate();
        this.road = source;
        this.link = link;
        this.point = point;
        this.linkIdx = linkIdx;
        this.pointIdx = pointIdx;
        bestPoint = point;

        scoreCandidate(s);
    }

    /**
        Iterate over all points of all links
        from all roads within bounding box and score them.
     */
    private void scanRoads(TrafficSample s, SatelliteSource[] roads, boolean useHeading) {
        int consecutiveWorse = 0;
        int prevPointDist = 0;
        int startDist = 0;
        Item link = null;
        for (int i = 0; i < roads.length; i++) {
            SatelliteSource source = roads[i];

            startDist = 0;
            consecutiveWorse = 0;

            for (int j = 0; j < source.getSatelliteCount(); j++) {
                link = source.getSatellite(j);
                if (link.parts == null) {
                    continue;
                }
                if (link.parts.length == 0) {
                    continue;
                }

                int linkScale = link.getScale();

                int d = FixedMath.distanceWithScale(s.stationId, s.direction, link.parts[0].getX(0), link.parts[0].getY(0), linkScale);
                if (startDist == 0) {
                    startDist = d;
                }

                if (d > startDist) {
                    consecutiveWorse++;
                } else {
                    consecutiveWorse = 0;
                }

                if (consecutiveWorse > 5) {
                    break;
                }

                int pointDist = 0;
                prevPointDist = 0;
                int pointWorse = 0;

                for (int k = 0; k < link.parts.length; k++) {
                    RouteData point = link.parts[k];
                    pointDist = FixedMath.distanceWithScale(s.stationId, s.direction, point.getX(0), point.getY(0), linkScale);

                    if (prevPointDist == 0) {
                        prevPointDist = pointDist;
                    }

                    if (pointDist > prevPointDist) {
                        pointWorse++;
                    } else {
                        pointWorse = 0;
                    }

                    if (pointWorse > 5) {
                        break;
                    }

                    if (FixedMath.inBounds(s.direction, s.stationId,
                            point.minY - 1000, point.minX - 1000,
                            point.maxY + 1000, point.maxX + 1000)) {
                        considerPoint(s, source, link, point, j, k, useHeading);
                    }
                }
            }
        }
    }

    /**
        Match a TrafficSample against all segments
        in a ROAD's RECORD to find the nearest or most relevant point.
     */
    public final void matchLink(RouteData route, int[] headings, TrafficSample sample, int offset) {
        int num = route.size() - 1;
        for (int i = 0; i < num; i++) {
            resetSegmentState();

            projectOntoSegment(
                    route.getX(i), route.getY(i), headings[i],
                    route.getX(i + 1), route.getY(i + 1),
                    sample, offset, route.flags == 1 || forwardOnly);

            if (valid && minDist < matchDist) {
                matched = valid;
                matchX = projX;
                matchY = projY;
                matchRatio = projRatio;
                matchDist = minDist;
                matchOnSide = onSide;
                matchEdge = i;
                matchHeading = headingDiff;
            }
        }
    }

    /**
        Projects a sample point onto a road segment and computes
        perpendicular distance, interpolation ratio, and validity.
     */
    private synchronized void projectOntoSegment(
            int x1, int y1, int azimuth, int x2, int y2,
            TrafficSample sample, int scale, boolean dir
    ) {
        segVec[0] = x2 - x1;
        segVec[1] = y2 - y1;
        segVec[2] = azimuth;

        pointVec[0] = sample.stationId - x1;
        pointVec[1] = sample.direction - y1;

        valid = true;
        try {
            projVec[2] = FixedMath.blendValues(
                    segVec[0], segVec[1], segVec[2],
                    pointVec[0], pointVec[1], scale);
        } catch (Exception e) {
            valid = false;
            return;
        }
        projVec[0] = segVec[2] == 0 ? 0 : segVec[0] * projVec[2] / segVec[2];
        projVec[1] = segVec[2] == 0 ? 0 : segVec[1] * projVec[2] / segVec[2];

        if (projVec[2] < 0 || (segVec[0] == 0 && segVec[1] == 0)) {
            // projection is before the start - use start point
            projX = x1;
            projY = y1;
            projRatio = 0;
            minDist = FixedMath.normalizeScale(pointVec[0], pointVec[1], scale);
        } else if (projVec[2] > segVec[2]) {
            // projection is beyond the end - use end point
            projX = x2;
            projY = y2;
            projRatio = segVec[2];
            minDist = FixedMath.distanceWithScale(sample.stationId, sample.direction, x2, y2, scale);
            minDist *= projectionWeight;
        } else {
            projX = x1 + projVec[0];
            projY = y1 + projVec[1];
            projRatio = projVec[2];

            int delta = FixedMath.weightedDelta(
                    segVec[0], segVec[1], segVec[2],
                    pointVec[0], pointVec[1], scale);
            minDist = Math.abs(delta);
        }

        if (minDist > maxDistance) {
            valid = false;
            if (!allowFallback) {
                return;
            }
        }

        int code = 0;
        int delta = 0;

        if (sample.packedPos >= sample.radius) {
            delta = FixedMath.bearing(x1, y1, x2, y2);
            delta = Math.abs(delta - sample.zoom);
            if (delta > 180) {
                delta = 360 - delta;
            }
            headingDiff = delta;

            onSide = true;

            if (allowFallback) {
                return;
            }

            if (delta < maxHeading) {
                code = 0;
            } else if (180 - delta < maxHeading) {
                code = 1;
                valid = false;
            } else {
                if (dir) {
                    code = 0;
                } else {
                    code = 2;
                    valid = false;
                }
            }
        }
        onSide = code == 0;
    }

    private static int penaltyFor(RouteData route, TrafficSample s) {
        ProfileHolder cache = ProfileHolder.getInstance();
        int[] l = cache.idList;

        int speed = PositionTracker.totalSpeedLimit(route.flags, s);

        int penalty = speed * 10 * l[30] >> 10;
        return penalty;
    }
}
