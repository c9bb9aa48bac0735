/*
 * Matches each incoming TrafficSample against a RouteCursor to keep the cursor on the route and to
 * judge whether the vehicle has left it. evaluate keeps a window of segments loaded ahead of the
 * cursor and frees those far behind. computeState then derives an id step, advances the cursor,
 * prices the segment through setSpeedCost, runs the speed check in adjustStep and corrects
 * position and track in updateTracking. Mismatch counters rise on failures and decay on passes,
 * and computeState turns them into a result code. init must run before evaluate, since it
 * allocates the arrays and sample that computeState writes into.
 */
package unnamed;

/**
 * Moves a route cursor along the route from incoming position samples.
 */
public final class PositionTracker {
    /**
     * Receives the page cursor, page index and pending sample that computeState sets.
     */
    private PageNavigator owner;
    /**
     * Rises on each failed check in updateTracking and drops by one on a full pass; above MIN_STEP
     * it makes stable true.
     */
    public int speedCounter;
    /**
     * Last segment handled by evaluate; when the cursor's segment passes it, the load and unload
     * pass runs once.
     */
    private int segmentIndex;
    /**
     * Speed-check score: adjustStep adds 1 or 2 per failed threshold and clears it when none fail;
     * slow samples lower it by one, never below 0.
     */
    public int slowCount;
    /**
     * Scratch buffer for peekNext results, shared by adjustStep and updateTracking.
     */
    private int[] coords = new int[2];
    /**
     * Consecutive samples with no usable step; reaching MAX_IDLE_CYCLES makes computeState return
     * 2.
     */
    public int idleCount;
    /**
     * Rises when the horizontal check fails and drops by one, never below 0, when it passes.
     */
    public int driftCount;
    /**
     * Off-route score: grows by the scaled movement excess and drops by one on a radial pass;
     * above MAX_RETRIES computeState returns 1.
     */
    public int offCount;
    /**
     * Id step between the cursor and the sample; it falls back to CYCLE_HUNDREDTHS when no step
     * can be derived.
     */
    public int lastDelta = PageNavigator.CYCLE_HUNDREDTHS;
    /**
     * When true, updateTracking counts both checks as passed.
     */
    private boolean forced = false;
    /**
     * Set from speedCounter on each failed check and ORed with the slowCount test in computeState;
     * true makes the result 1.
     */
    public boolean stable = false;
    /**
     * Timestamp of the previous sample; a sample whose id is behind the cursor is accepted only if
     * its timestamp is later.
     */
    private long lastTimestamp;
    /**
     * Offset of the corrected point from the current vertex, passed to blendValues.
     */
    private int[] offsetDelta;
    /**
     * Vector from the current vertex to the next plus the vertex's length; it keeps its last
     * values at the route end.
     */
    private int[] velocityDelta;
    /**
     * Difference between the latest sample and the cursor's predicted point, in position and
     * track.
     */
    private TrafficSample delta;
    /**
     * maxPixels receives the measured movement and actualPixels the expected movement, each after
     * dropping 13 fraction bits.
     */
    public int actualPixels, maxPixels;
    /**
     * Id of the sample behind currentSpeed, -1 before any estimate; static, so all trackers share
     * it.
     */
    public static long lastTime = -1;
    /**
     * Last speed estimate, -1 until estimateSpeed runs; adjustStep skips its threshold tests while
     * it is -1.
     */
    public static int currentSpeed = -1;

    /**
     * Tuning values read once at construction: index 0 gates special segments, 1 to 6 drive
     * adjustStep, and 7 and 8 drive the off-route score.
     */
    private int[] tuning = ProfileHolder.getInstance().getDefaultIds();

    public PositionTracker(PageNavigator owner) {
        this.owner = owner;
    }

    /**
     * Resets the idle and mismatch counters, allocates fresh delta buffers and clears the shared
     * speed state.
     */
    public final void init() {
        this.idleCount = 0;
        this.resetCounters();
        this.offsetDelta = new int[3];
        this.velocityDelta = new int[3];
        this.delta = new TrafficSample();
        lastTime = -1;
        currentSpeed = -1;
    }

    /**
     * Preloads and releases route segments as needed, then applies the sample.
     *
     * @return 0 normally, 1 when the tracker is off the route, 2 on timeout, 3 when no sample can be used
     */
    public final byte evaluate(TrafficSample nextPoint, RouteCursor routeCursor) {
        byte result;
        // If a new segment has been reached, pre-load the next few segments.
        if (this.segmentIndex < routeCursor.segment) {
            // Skippable segments after the current one count toward the 25000 look-ahead without
            // being prepared. Segments after them are then prepared until the total reaches 25000.
            // For example, with 10000 skippable, then segments of 8000 and 9000, both are prepared
            // (10000, 18000, 27000).
            int loadedDistance = 0, nextIndex = 0;
            SatelliteSource source = routeCursor.segments;
            // Find how many sections can be merged and skipped.
            nextIndex = routeCursor.segment + 1;
            for (; nextIndex < source.getSatelliteCount() &&
                    source.getSatellite(nextIndex).skippable; nextIndex++) {
                loadedDistance += source.getSatellite(nextIndex).length;
            }
            // Load the next sections until enough are loaded.
            if (loadedDistance < 25000 &&
                    // Don't bother if we're at the end of the route.
                    nextIndex < source.getSatelliteCount()) {
                for (int j = nextIndex;
                     loadedDistance < 25000 &&
                             source.getSatelliteCount() > j;
                     loadedDistance += source.getSatellite(j).length, j++) {
                    // The second argument is true only for the route's final segment.
                    source.getSatellite(j).prepare(ProfileHolder.getInstance(), j == source.getSatelliteCount() - 1);
                }
                // Un-load the sections that are already travelled.
                nextIndex = 0;
                // Unloading runs only inside the look-ahead branch. Walking back from the old
                // segment, the kept tail ends at the segment whose length pushes the sum past
                // 15000. Example: lengths 6000, 7000 and 4000 for segments 5, 4 and 3 give sums
                // 6000, 13000 and 17000. Segment 3 is kept, and segments 2 down to 0 are released.
                int i = this.segmentIndex;
                // Find how many sections to keep (tail).
                for (; i >= 0 && (nextIndex += routeCursor.segments.getSatellite(i).length) <= 15000;
                     i--) {
                    // do nothing
                }
                // Remove the rest.
                for (int l = i - 1; l >= 0; l--) {
                    // Each segment's ids are dropped from the profile store before the segment
                    // itself is released.
                    Item section = routeCursor.segments.getSatellite(l);
                    for (int j = 0; j < section.ids.length; j++) {
                        ProfileHolder.getInstance().removeFromStore(section.ids[j]);
                    }
                    section.release();
                }
            }
            this.segmentIndex = routeCursor.segment;
        }
        // Update position.
        result = this.computeState(nextPoint, routeCursor);
        return result;
    }

    /**
     * @return the index of the first source with the given signal, or -1
     */
    public static int findIndex(int searchValue, SatelliteSource searchValueVector[]) {
        // Linear scan; duplicates resolve to the lowest index, and an empty array gives -1.
        int loc = -1;
        for (int i = 0; i < searchValueVector.length; i++) {
            if (searchValueVector[i].getSignal() == searchValue) {
                loc = i;
                break;
            }
        }
        return loc;
    }

    /**
     * Clears the mismatch counters and stable, but leaves idleCount untouched.
     */
    public final void resetCounters() {
        this.slowCount = 0;
        this.speedCounter = 0;
        this.offCount = 0;
        this.driftCount = 0;
        this.stable = false;
    }

    private byte computeState(TrafficSample nextPoint, RouteCursor routeCursor) {
        // The default step means a null sample still coasts the cursor by CYCLE_HUNDREDTHS.
        this.lastDelta = PageNavigator.CYCLE_HUNDREDTHS;
        boolean discard = true;
        if (nextPoint != null) {
            // Calculate movement from the distance in given packets.
            this.lastDelta = (int) (nextPoint.id - routeCursor.point.id);
            // A sample id behind the cursor means one of two things. If the cursor's id equals
            // segments.getTime(), the default step is used. Otherwise the sample is late: it is
            // accepted with step 1 only if its timestamp is newer than the previous one, and step
            // 0 marks it unusable.
            if (lastDelta < 0) {
                if (routeCursor.point.id == routeCursor.segments.getTime()) {
                    this.lastDelta = PageNavigator.CYCLE_HUNDREDTHS;
                } else {
                    this.lastDelta = 0;
                    if (this.lastTimestamp > 0 && this.lastTimestamp < nextPoint.timestamp) {
                        // The accepted id is written to the cursor directly, so discard=false
                        // skips the advanceCursor call below.
                        discard = false;
                        routeCursor.point.id = nextPoint.id;
                        this.lastDelta = 1;
                    }
                }
            }
            this.lastTimestamp = nextPoint.timestamp;
        }
        // No sample, or a zero step. The page cursor is cleared on a null sample or on a repeated
        // idle, and the default step is restored. If PageNavigator.isTerminalCode(0) holds, the
        // cursor coasts by that step until MAX_IDLE_CYCLES idle samples return 2; otherwise the
        // result is 3.
        if (nextPoint == null || lastDelta == 0) {
            if (nextPoint == null || idleCount >= 1) {
                this.owner.pageCursor = -1;
            }
            if (lastDelta == 0) {
                this.lastDelta = PageNavigator.CYCLE_HUNDREDTHS;
            }
            this.idleCount++;
            if (PageNavigator.isTerminalCode(0)) {
                if (idleCount >= PageNavigator.MAX_IDLE_CYCLES) {
                    return 2;
                }
                advanceCursor(this.lastDelta, routeCursor);
                // The id moves with the coasted distance, so the next sample's step is measured
                // from here.
                routeCursor.point.id += this.lastDelta;
                return 0;
            }
            return 3;
        }
        // A usable sample resets idleCount and hands the sample and its kind to the owner.
        this.owner.pageIndex++;
        this.owner.pendingSegment = nextPoint;
        this.owner.pageCursor = nextPoint.kind;
        this.idleCount = 0;
        // Special segments (mode 1 while tuning[0] is 0) skip segment pricing and the speed check.
        // In updateTracking they take the off-route branch instead of the radial correction.
        boolean specialSegment = routeCursor.currentSegment().mode == 1 && tuning[0] == 0;
        // move the cursor if we have received movement data:
        if (discard) {
            advanceCursor(this.lastDelta, routeCursor);
        }
        setSpeedCost(nextPoint, specialSegment, routeCursor);
        routeCursor.point.id = nextPoint.id;
        // packedPos at or above radius counts as fast and runs the speed check with the sample's
        // zoom value; otherwise slowCount drops by one, never below 0.
        if (nextPoint.packedPos >= nextPoint.radius) {
            // fast:
            adjustStep(nextPoint.zoom, routeCursor, specialSegment);
        } else {
            // slow:
            this.slowCount = Math.max(0, this.slowCount - 1);
        }
        // Update the delta data (position and track):
        TrafficSample cursorPoint = routeCursor.point;
        // The delta is taken after the cursor has advanced, so it measures the sample against the
        // cursor's predicted point and track.
        this.delta.stationId = nextPoint.stationId - cursorPoint.stationId;
        this.delta.direction = nextPoint.direction - cursorPoint.direction;
        this.delta.tileX = nextPoint.tileX - cursorPoint.tileX;
        this.delta.tileY = nextPoint.tileY - cursorPoint.tileY;
        this.updateTracking(this.lastDelta, specialSegment, routeCursor);
        this.stable = this.stable || this.slowCount > PageNavigator.MIN_STEP;
        // Result 0 only while not stable and both offCount and slowCount are at most MAX_RETRIES;
        // any of these failing gives 1.
        if (!this.stable && this.offCount <= PageNavigator.MAX_RETRIES &&
                this.slowCount <= PageNavigator.MAX_RETRIES) {
            return 0;
        }
        return 1;
    }

    private static void advanceCursor(int pixels, RouteCursor routeCursor) {
        // Steps above 60000 count as no movement.
        if (pixels > 60000) {
            pixels = 0;
        }
        int distance = pixels * routeCursor.point.packedPos;
        // By operator precedence the shift is (1<<3)+(1<<1) = 10, so the offset grows by pixels
        // times packedPos divided by 1024. For example, 100 * 2048 >> 10 = 200.
        routeCursor.offset += distance >> (1<<3) + (1<<1);
        routeCursor.applyOffset();
    }

    /**
     * Nothing is checked at the route's final point or on special segments.
     */
    private void adjustStep(int distanceTravelled, RouteCursor routeCursor, boolean specialSegment) {
        if (!routeCursor.isAtEnd()) {
            if (specialSegment) {
                return;
            }
            long actual, target;
            routeCursor.peekNext(coords);
            actual = (long) (coords[0] - routeCursor.getX());
            target = (long) (coords[1] - routeCursor.getY());
            // Combines the x step to the next vertex, scaled by 8192, with the y step scaled by
            // the segment's speed factor, through FixedMath's cosine and sine scaling by
            // distanceTravelled.
            long harmonicSpeed = FixedMath.scaleByCosine(actual * 8192L, distanceTravelled)+
                    FixedMath.scaleBySine(target * routeCursor.currentSegment().getSpeedFactor(), distanceTravelled);
            int arg = 0;
            int tuneA = tuning[1];
            int tuneB = tuning[2];
            int tuneC = tuning[3];
            // Each threshold is length * tune * 8192 >> 4, which is length * tune * 512; for
            // example, length 100 and tuneA 3 give 153600. Failing the tuneA or tuneB test adds 1
            // to slowCount, and failing tuneC adds 2. Each counts only when currentSpeed is known
            // and below tuning[6], [5] or [4] respectively.
            if (harmonicSpeed < (long) routeCursor.currentSegmentLength() *
                    tuneA * (long) (1 << 13) >> (1<<2)) {
                if (currentSpeed < tuning[6] && currentSpeed != -1) {
                    this.slowCount++;
                    arg = 1;
                }
            }
            if (harmonicSpeed < (long) routeCursor.currentSegmentLength() *
                    tuneB * (long) (1 << 13) >> (1<<2)) {
                if (currentSpeed < tuning[5] && currentSpeed != -1) {
                    this.slowCount++;
                    arg = 1;
                }
            }
            if (harmonicSpeed < (long) routeCursor.currentSegmentLength() *
                    tuneC * (long) (1 << 13) >> (1<<2)) {
                if (currentSpeed < tuning[4] && currentSpeed != -1) {
                    this.slowCount += 2;
                    arg = 1;
                }
            }
            // With no test fired, slowCount resets to 0, so one passing sample clears earlier
            // failures.
            if (arg == 0) {
                this.slowCount = 0;
            }
        }
    }

    /**
     * Multiplies base exponent times, dividing by aux after every step but the first.
     */
    private static long power(int base, int exponent, int aux) {
        // Integer division truncates at each step. For example, power(200, 3, 100) goes 200, then
        // 40000 / 100 = 400, then 80000 / 100 = 800. An exponent of 0 or less gives 1.
        long result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
            if (i != 0) {result /= aux;}
        }
        return result;
    }

    private static int estimateSpeed(TrafficSample sample) {
        // Clamps the sample's index to at least idList[27], then to at most idList[20], so the
        // upper bound wins if the two cross.
        int target = sample.index;
        int[] idList = ProfileHolder.getInstance().idList;
        if (target < idList[27]) {
            target = idList[27];
        }
        if (target > idList[20]) {
            target = idList[20];
        }
        // A sample not newer than the last one, including a repeat of the same id, returns the
        // cached speed without changing state.
        long elapsed = sample.id - lastTime;
        if (elapsed <= 0) {
            // re-use previously calculated speed:
            return currentSpeed;
        }
        // The acceleration is idList[34] * target * sfRPM / 10000, with sfRPM = target² * 100 /
        // idList[35] + 100, then capped at idList[18]. For example, 50, 20 and 400 give sfRPM 200
        // and an acceleration of 20. An idList[35] of 0 makes the acceleration 0.
        long averageAccRPM = idList[34];
        // All these factors influence the rate of speed increase:
        long sfRPM = (0 != idList[35]) ? (long) target * target * 100
                / idList[35] + 100 : 0;
        averageAccRPM = averageAccRPM * target * sfRPM / 10000;
        averageAccRPM = Math.min(idList[18], averageAccRPM);
        long diff;
        // The first sample or a rising target takes the acceleration value directly. Otherwise the
        // excess of the current speed over the target is scaled by idList[36] divided by elapsed
        // raised to idList[37], as a percentage, and the result never falls below the acceleration
        // value.
        if (lastTime == -1) {diff = averageAccRPM;} else {
            // If the target is not above the current speed, decay towards it.
            if (target > currentSpeed) {
                diff = averageAccRPM;
            } else {
                long decay = power((int) elapsed, idList[37], 100);
                // A zero decay is replaced by 1 so the division cannot fail.
                long speedDecay = idList[36] / (0 == decay?1:decay);
                diff = Math.max(averageAccRPM, (long) (currentSpeed - target) * speedDecay / 100 + (long) target);
            }
        }
        long pixels = diff;
        // Stores the id and speed for the next call and for the threshold tests in adjustStep.
        lastTime = sample.id;
        currentSpeed = (int) pixels;
        return (int) pixels;
    }

    private static int thresholdFor(int mode) {
        // The default margin is (1<<3)+(1<<1) = 10; mode 4 gives 15 and mode 2 gives 20.
        int speedLimit = (1 << 3) + (1 << 1);
        if(mode == 4) {
            speedLimit = 15;
        } else if(mode == 2) {
            speedLimit = 20;
        }
        return speedLimit;
    }

    /**
     * Adds the mode's margin to the speed estimate; calling it also updates the shared speed
     * state.
     */
    public static int totalSpeedLimit(int mode, TrafficSample sample) {
        int mtl = thresholdFor(mode);
        int pixels = estimateSpeed(sample);
        int totalSpeedLimit = pixels + mtl;
        return totalSpeedLimit;
    }

    private static void setSpeedCost(TrafficSample sample, boolean specialSegment, RouteCursor routeCursor) {
        // Special segments keep their previous costs.
        if (!specialSegment) {
            Item section = routeCursor.currentSegment();
            RouteData points = routeCursor.currentPart();
            // Weight this segment.
            int[] idList = ProfileHolder.getInstance().idList;
            int totalSpeedLimit = totalSpeedLimit(points.flags, sample);
            // pixelCost is the limit times 10 times idList[30], divided by 1024; for example, 30 *
            // 10 * 512 >> 10 = 150.
            int pixels = totalSpeedLimit * 10 * idList[30] >> 10;
            section.timeCost = totalSpeedLimit;
            section.pixelCost = pixels;
            // Add a surcharge to the last piece of the route.
            if (routeCursor.segment == routeCursor.segments.getSatelliteCount() - 1 &&
                    routeCursor.part == routeCursor.currentSegment().ids.length - 1) {
                section.timeCost *= 3;
                if (section.timeCost > idList[18]) {
                    section.timeCost = idList[18];
                }
            }
        }
    }

    /**
     * Corrects the cursor position and track towards the latest delta.
     *
     * @return true if both the movement and the track matched the expectation
     */
    private boolean updateTracking(int distanceTravelled, boolean specialSegment, RouteCursor routeCursor) {
        Item section = routeCursor.currentSegment();
        // Measured movement is the hypotenuse of the x delta scaled by 8192 and the y delta scaled
        // by the segment's speed factor. Expected movement is timeCost scaled by 8192.
        long movementVector = this.delta.stationId * (long) (1 << 13);
        movementVector = FixedMath.hypotLong(movementVector, (long) (this.delta.direction * section.getSpeedFactor()));
        // Contrast movementVector to the expected movement:
        long expectedVector = (long) (1 << 13) * section.timeCost;
        this.maxPixels = (int) (movementVector >> 13);
        this.actualPixels = (int) (expectedVector >> 13);
        // The horizontal check passes when the track delta is shorter than distanceTravelled; the
        // radial check passes when measured movement is below expected.
        boolean horizontalMovement = FixedMath.hypot(this.delta.tileX, this.delta.tileY) < distanceTravelled;
        boolean radialMovement = movementVector < expectedVector;
        if(this.forced) {
            horizontalMovement = radialMovement = true;
        }
        // Pick the gain column (0..7) from the elapsed time.
        int x = distanceTravelled - 64;
        int clip = x >> 7;
        int map = Math.min(Math.max(clip,0), 7);
        TrafficSample cursorState = routeCursor.point;
        if (horizontalMovement) {
            this.driftCount = Math.max(0, this.driftCount - 1);
            // Rows 2 and 3 correct the track from the track delta. Rows 6 and 7 add a term from
            // the position delta when the radial check also passes. Each product drops 13 fraction
            // bits.
            int[][] tableIds = ProfileHolder.getInstance().tableIds;
            cursorState.tileX += (tableIds[2 + 0][map] * this.delta.tileX) >> 13;
            cursorState.tileY += (tableIds[2 + 1][map] * this.delta.tileY) >> 13;
            if (radialMovement) {
                cursorState.tileX += (tableIds[2 + 4][map] * this.delta.stationId) >> 13;
                cursorState.tileY += (tableIds[2 + 5][map] * this.delta.direction) >> 13;
            }
        } else {
            this.driftCount++;
        }
        if (radialMovement && !specialSegment) {
            this.offCount = Math.max(0, this.offCount - 1);
            int[][] tableIds = ProfileHolder.getInstance().tableIds;
            // Rows 0 and 1 correct the position from the position delta, and rows 4 and 5 add a
            // term from the track delta when the horizontal check also passes.
            cursorState.stationId += (tableIds[0 + 0][map] * this.delta.stationId) >> 13;
            cursorState.direction += (tableIds[0 + 1][map] * this.delta.direction) >> 13;
            if (horizontalMovement) {
                cursorState.stationId += (tableIds[0 + 4][map] * this.delta.tileX) >> 13;
                cursorState.direction += (tableIds[0 + 5][map] * this.delta.tileY) >> 13;
            }
        } else {
            // On a radial failure or a special segment, offCount grows by tuning[7] * measured /
            // expected minus tuning[8], when positive. For example, 4 * 3000 / 1000 - 2 = 10.
            int[] idList = tuning;
            long offFactor = idList[7];
            long tolerance = idList[8];
            long m1 = (offFactor * movementVector / expectedVector) - tolerance;
            this.offCount += m1 > 0?m1:0;
        }
        // Any failed check raises speedCounter and recomputes stable from it, which can also set
        // stable back to false; a full pass lowers speedCounter except on special segments.
        if (!horizontalMovement || !radialMovement) {
            this.speedCounter = this.speedCounter + 1;
            this.stable = this.speedCounter > PageNavigator.MIN_STEP;
        } else {
            if (!specialSegment) {
                this.speedCounter = Math.max(0, this.speedCounter - 1);
            }
        }
        // The corrected point's offset from the vertex and the vector to the next vertex are
        // blended into a new offset along the segment.
        this.offsetDelta[0] = cursorState.stationId - routeCursor.getX();
        this.offsetDelta[1] = cursorState.direction - routeCursor.getY();
        // At the last point there is no next point to measure against.
        if (!routeCursor.isAtEnd()) {
            routeCursor.peekNext(coords);
            this.velocityDelta[0] = coords[0] - routeCursor.getX();
            this.velocityDelta[1] = coords[1] - routeCursor.getY();
            this.velocityDelta[2] = routeCursor.currentSegmentLength();
        }
        routeCursor.offset = FixedMath.blendValues(this.velocityDelta[0], this.velocityDelta[1], this.velocityDelta[2], this.offsetDelta[0], this.offsetDelta[1], section.getSpeedFactor());
        // packedPos is refreshed before applyOffset re-interpolates the cursor, because moveBy
        // reads it to rebuild the track.
        cursorState.packedPos = (int) cursorState.packPosition();
        routeCursor.applyOffset();
        if (routeCursor.pending) {
            routeCursor.offset = routeCursor.currentSegmentLength();
        }

        return (horizontalMovement && radialMovement);
    }
}
