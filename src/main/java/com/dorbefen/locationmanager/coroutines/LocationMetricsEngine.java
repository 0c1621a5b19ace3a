/*
 * Turns each incoming Location into an EvaluationRequest of movement metrics, measured against an
 * explicit reference or else the previously analyzed location. analyze derives distance, elapsed
 * time, speed, acceleration, accuracy-adjusted distance, bearing change, anomaly flags and a cap,
 * then pushes the sample into three parallel ring buffers. The rolling window over those buffers
 * feeds the average distance, speed and bearing stability, and the stationary and oscillating
 * flags. applyState clamps the configured limits and, when the window size changes, compacts the
 * buffers so the running sums stay consistent.
 */
package com.dorbefen.locationmanager.coroutines;

import android.location.Location;
import android.util.Log;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

public final class LocationMetricsEngine {

    public static final double MIN_TIME_DELTA = 0.001; // 1 ms
    public static final String TAG = "LocationMetrics";

    public double maxImpliedSpeed;
    public double maxBurstDistance;
    public double burstWindow;
    public int rollingWindow;
    public boolean filterDebug;

    /**
     * Reference used by analyze when none is passed; it is replaced by every location that passes
     * the accuracy check.
     */
    public Location lastLocation;

    // Rolling stats: fixed-size ring buffers, O(1) add/evict
    public final double[] distanceRing = new double[20];
    public final double[] speedRing = new double[20];
    public final double[] bearingRing = new double[20];
    /**
     * ringHead is the next slot to write and ringCount the number of filled slots, both within the
     * first rollingWindow slots of the 20-slot arrays; ringSum and ringSpeedSum total the filled
     * slots.
     */
    public int ringHead = 0;
    public int ringCount = 0;
    public double ringSum = 0.0;
    public double ringSpeedSum = 0.0;

    public boolean lastBearingValid = false;
    /**
     * NaN until a bearing has been recorded; lastBearingValid tells whether it can be used for
     * turn rate.
     */
    public double lastBearingDeg = Double.NaN;

    public LocationMetricsEngine(LocationFilterState config) {
        // rollingWindow starts at 0, so this first call always sees a window change, but with
        // empty rings the compaction loop does nothing.
        applyState(config);
        ringHead = 0;
        ringCount = 0;
        ringSum = 0.0;
        ringSpeedSum = 0.0;
        lastBearingValid = false;
        lastBearingDeg = Double.NaN;
    }

    public void applyState(LocationFilterState config) {
        boolean windowChanged = Math.max(3, Math.min(config.rollingWindow, 20)) != this.rollingWindow;
        final int oldWindow = this.rollingWindow;

        // Out-of-range settings are clamped rather than rejected: maxImpliedSpeed 500 becomes 200
        // and rollingWindow 50 becomes 20.
        this.maxImpliedSpeed = clamp(config.maxImpliedSpeed, 1.0, 200.0);
        this.maxBurstDistance = clamp(config.maxBurstDistance, 5.0, 2000.0);
        this.burstWindow = clamp(config.burstWindow, 0.2, 120.0);
        this.rollingWindow = Math.max(3, Math.min(config.rollingWindow, 20));
        this.filterDebug = config.filterDebug;

        if (windowChanged) {
            // Keep the newest samples that fit the new window, moved to slots 0.. oldest first,
            // then recompute ringSum/ringSpeedSum from them
            if (ringCount > rollingWindow) ringCount = rollingWindow;
            double newSum = 0.0;
            double newSpeedSum = 0.0;
            // The loop reads from these copies while it rewrites the live arrays, because target
            // slots can overlap source slots.
            final double[] distances = distanceRing.clone(), speeds = speedRing.clone(), bearings = bearingRing.clone();
            for (int i = 0; i < ringCount; i++) {
                // Example: head 2, count 5, old window 5 puts the oldest sample at index 2.
                int idx = (ringHead - ringCount + i + oldWindow) % oldWindow;
                distanceRing[i] = distances[idx]; speedRing[i] = speeds[idx]; bearingRing[i] = bearings[idx];
                newSum += distances[idx]; newSpeedSum += speeds[idx];
            }
            // After compaction the next write goes just past the kept samples, wrapping to slot 0
            // when the new window is full; 4 kept samples in a window of 4 give head 0.
            ringHead = ringCount % rollingWindow;
            ringSum = newSum; ringSpeedSum = newSpeedSum;
        }
    }

    public double getMaxImpliedSpeed() { return maxImpliedSpeed; }
    public double getMaxBurstDistance() { return maxBurstDistance; }
    public double getBurstWindow() { return burstWindow; }
    public int getRollingWindow() { return rollingWindow; }
    public boolean isFilterDebug() { return filterDebug; }

    /**
     * Unlike resetRingBuffers, this also forgets lastLocation, and it leaves old array values in
     * place, where a ringCount of 0 keeps them from being read.
     */
    public void reset() {
        lastLocation = null;
        ringHead = 0;
        ringCount = 0;
        ringSum = 0.0;
        ringSpeedSum = 0.0;
        lastBearingValid = false;
        lastBearingDeg = Double.NaN;
    }

    /**
     * Resets rolling-window statistics and the last bearing so the next location does not see
     * artificial `isStationary` or `isOscillating` flags derived from earlier samples.
     * Does nothing when {@code keepLastLocation} is true.
     */
    public void resetRingBuffers(boolean keepLastLocation) {
        if (!keepLastLocation) {
            ringHead = 0;
            ringCount = 0;
            ringSum = 0.0;
            ringSpeedSum = 0.0;
            for (int i = 0; i < distanceRing.length; i++) {
                distanceRing[i] = 0.0;
                speedRing[i] = 0.0;
                bearingRing[i] = 0.0;
            }
            lastBearingValid = false;
            lastBearingDeg = Double.NaN;
        }
    }

    @Override
    public String toString() {
        return "LocationMetricsEngine{" +
                "maxImpliedSpeed=" + maxImpliedSpeed +
                ", maxBurstDistance=" + maxBurstDistance +
                ", burstWindow=" + burstWindow +
                ", rollingWindow=" + rollingWindow +
                ", filterDebug=" + filterDebug +
                ", rbCount=" + ringCount +
                ", rbHead=" + ringHead +
                ", rbSum=" + ringSum +
                ", lastBearingValid=" + lastBearingValid +
                ", lastBearingDeg=" + lastBearingDeg + '}';
    }

    /**
     * Computes metrics for a location against its reference and records the sample
     * in the rolling window.
     */
    public EvaluationRequest analyze(
            Location location,
            Location reference,      // nullable
            double filteringDistance // <= 0 => 0.0
    ) {
        // distanceFilter is set before the validity check, so even an otherwise empty request
        // carries it.
        EvaluationRequest evaluationRequest = new EvaluationRequest();
        evaluationRequest.distanceFilter = filteringDistance > 0.0 ? filteringDistance : 0.0;

        // A missing, accuracy-less or negative-accuracy location returns a request with only
        // distanceFilter set and leaves lastLocation and the rings untouched.
        if (location == null || !location.hasAccuracy() || location.getAccuracy() < 0.0f) {
            return evaluationRequest;
        }

        // An explicit reference wins over lastLocation, but lastLocation still advances to this
        // location either way.
        final Location ref = (reference != null) ? reference : lastLocation;
        lastLocation = location;

        evaluationRequest.location = location;
        evaluationRequest.previousLocation = ref;

        double dt = (ref != null) ? elapsedSeconds(location, ref) : 0.0;
        // Negative or sub-millisecond intervals become 0, which zeroes the speed, acceleration,
        // kinematic cap and turn rate derived from dt below.
        if (dt < MIN_TIME_DELTA && ref != null) {
            Log.w(TAG, "[Metrics] Clock skew detected or tiny dt");
            dt = 0.0;
        }

        // A first location has nothing to compare against, so it gets a zeroed snapshot and
        // neither enters the rings nor updates the stored bearing.
        if (ref == null) {
            resetSnapshot(evaluationRequest, location);
            return evaluationRequest;
        }

        double rawDist = location.distanceTo(ref);
        // A zero distance also returns early, without pushing a ring sample or updating the stored
        // bearing.
        if (rawDist <= 0.0) {
            resetSnapshotWithPrevious(evaluationRequest, location, ref, dt);
            return evaluationRequest;
        }

        double distSpeed = (dt > 0.0) ? (rawDist / dt) : 0.0;
        evaluationRequest.distanceSpeed = distSpeed;

        final double prevSpeedMs = ref.hasSpeed() ? ref.getSpeed() : 0.0;
        // Without a reported speed, the current speed falls back to the distance-derived speed.
        final double currSpeedMs = location.hasSpeed()
                ? location.getSpeed()
                : ((dt > 0.0) ? (rawDist / dt) : 0.0);
        evaluationRequest.speed = currSpeedMs;

        final double acceleration = (dt > 0.0) ? (currSpeedMs - prevSpeedMs) / dt : 0.0;
        evaluationRequest.acceleration = acceleration;

        final float accCurrent = Math.max(location.getAccuracy(), 0f);
        final float accPrev = Math.max(ref.hasAccuracy() ? ref.getAccuracy() : 0f, 0f);
        // Combines both accuracies as a root sum of squares: 3 m and 4 m give 5 m, so a 12 m move
        // nets 7 m.
        final double combinedAcc = Math.sqrt((double) accCurrent * accCurrent + (double) accPrev * accPrev);

        double effectiveDist = rawDist - combinedAcc;
        if (effectiveDist < 0.0) effectiveDist = 0.0;

        final double bearingDeg = bearingBetween(ref, location);
        final double headingDeg = location.hasBearing()
                ? location.getBearing()
                : Double.NaN;

        double bearingDelta = 0.0;
        double turnRate = 0.0;
        // Turn rate needs a bearing stored by an earlier analyzed sample and a nonzero dt; the
        // first moving sample yields 0.
        if (lastBearingValid && dt > 0.0) {
            bearingDelta = angleDifference(bearingDeg, lastBearingDeg);
            turnRate = Math.abs(bearingDelta) / dt;
        }
        lastBearingDeg = bearingDeg;
        lastBearingValid = true;

        // Confidence grows with net distance relative to accuracy: net 7 against combined 5 gives
        // 7/12, about 0.58; a combined accuracy of 0 is replaced by 1 in the denominator.
        final double confidence = clamp(effectiveDist / (effectiveDist + (combinedAcc > 0.0 ? combinedAcc : 1.0)), 0.0, 1.0);

        // A jump beyond maxBurstDistance is an anomaly only within burstWindow seconds, while an
        // implied speed above maxImpliedSpeed is an anomaly at any dt.
        boolean burstAnomaly = (rawDist > maxBurstDistance) && (dt <= burstWindow);
        boolean anomaly = (distSpeed > maxImpliedSpeed) || burstAnomaly;

        // Baseline is the average net distance of earlier samples, taken before this sample is
        // pushed; with empty rings it is the distance filter or else 5 m.
        final double baseline = (ringCount > 0) ? (ringSum / ringCount)
                : (evaluationRequest.distanceFilter > 0.0 ? evaluationRequest.distanceFilter : 5.0);
        final double accuracyCap = 3.0 * Math.max(accCurrent, accPrev);
        final double kinematicCap = 2.0 * Math.max(Math.max(prevSpeedMs, currSpeedMs), 0.0) * dt;
        final double baselineCap = 3.0 * baseline;

        double cap;
        // With a distance filter, the cap ignores accuracy and speed: filter 10 and average 2 give
        // max(6, 30) = 30. Without one, accuracy 8, speeds of 4 m/s over 2 s and average 3 give
        // max(5, 9, 24, 16) = 24.
        if (evaluationRequest.distanceFilter > 0.0) {
            cap = Math.max(baselineCap, 3.0 * evaluationRequest.distanceFilter);
        } else {
            cap = Math.max(5.0, Math.max(baselineCap, Math.max(accuracyCap, kinematicCap)));
        }

        // The sample is pushed before the stability values are computed, so both include it.
        pushSample(effectiveDist, currSpeedMs, bearingDeg);
        final double speedStability = speedStability();
        final double bearingStability = bearingStability();

        evaluationRequest.distance = rawDist;
        evaluationRequest.netDistance = effectiveDist;
        evaluationRequest.dt = dt;
        evaluationRequest.speed = currSpeedMs;
        evaluationRequest.accuracy = accCurrent;
        evaluationRequest.previousAccuracy = accPrev;
        evaluationRequest.anomaly = anomaly;
        evaluationRequest.avgDistance = (ringCount > 0) ? ringSum / ringCount : 0.0;
        evaluationRequest.accuracyCap = accuracyCap;
        evaluationRequest.speedCap = kinematicCap;
        evaluationRequest.maxBurst = maxBurstDistance;
        evaluationRequest.cap = cap;
        evaluationRequest.bearing = bearingDeg;
        evaluationRequest.rawBearing = headingDeg;
        evaluationRequest.bearingDelta = bearingDelta;
        evaluationRequest.turnRate = turnRate;
        evaluationRequest.confidence = confidence;
        evaluationRequest.speedStability = speedStability;
        evaluationRequest.bearingStability = bearingStability;

        // Must run after the fields above are filled, since it reads netDistance, distance,
        // accuracy, acceleration and both stabilities.
        updateStationaryFlags(evaluationRequest, location);

        if (filterDebug) {
            Log.d(TAG, String.format(
                    "[Metrics] raw=%.1f eff=%.1f dt=%.2f v=%.2f v_imp=%.2f acc=(%.1f/%.1f) avg=%.1f cap\u2248%.1f " +
                            "anomaly=%s brng=%.1f \u0394\u03c8=%.1f hq=%.2f jerk=%.3f speedStab=%.3f bearingStab=%.3f " +
                            "stationary=%s conf=%.2f osc=%s",
                    rawDist, effectiveDist, dt, currSpeedMs, evaluationRequest.distanceSpeed, accCurrent, accPrev,
                    evaluationRequest.avgDistance, cap, anomaly ? "YES" : "NO", bearingDeg, bearingDelta, confidence,
                    evaluationRequest.acceleration, evaluationRequest.speedStability, evaluationRequest.bearingStability,
                    evaluationRequest.stationary ? "YES" : "NO", evaluationRequest.stationaryScore,
                    evaluationRequest.oscillating ? "YES" : "NO"
            ));
        }

        return evaluationRequest;
    }

    public static double elapsedSeconds(Location currentLocation, Location previousLocation) {
        if (currentLocation == null || previousLocation == null) {
            return 0.0;
        }
        // Uses the elapsed-realtime clock when both values are nonzero, otherwise wall-clock time;
        // only the fallback is clamped to non-negative, and 1500 ms apart gives 1.5 s.
        final long currentNanos = currentLocation.getElapsedRealtimeNanos();
        final long previousNanos = previousLocation.getElapsedRealtimeNanos();
        if (currentNanos != 0L && previousNanos != 0L) {
            return (currentNanos - previousNanos) / 1_000_000_000.0;
        }
        return Math.max(0.0, (currentLocation.getTime() - previousLocation.getTime()) / 1000.0);
    }

    public final void pushSample(double netDistance, double speedMs, double bearingDeg) {
        // When the window is full, the slot at ringHead holds the oldest sample, so its values
        // leave the sums before being overwritten.
        if (ringCount == rollingWindow) {
            ringSum -= distanceRing[ringHead];
            ringSpeedSum -= speedRing[ringHead];
        } else {
            ringCount++;
        }
        distanceRing[ringHead] = netDistance;
        speedRing[ringHead] = speedMs;
        bearingRing[ringHead] = bearingDeg;
        ringSum += netDistance;
        ringSpeedSum += speedMs;
        ringHead = (ringHead + 1) % rollingWindow;
    }

    public final double speedStability() {
        if (ringCount <= 0) return 0.0;

        final double mean = ringSpeedSum / ringCount;
        double variance = 0.0;
        for (int i = 0; i < ringCount; i++) {
            final int idx = (ringHead - 1 - i + rollingWindow) % rollingWindow;
            final double diff = speedRing[idx] - mean;
            variance += diff * diff;
        }
        variance /= ringCount;
        if (Double.isNaN(variance)) variance = 0.0;
        // Maps variance into (0, 1]: identical speeds give 1, and a variance of 4 gives 0.2.
        return 1.0 / (1.0 + variance);
    }

    public final double bearingStability() {
        if (ringCount <= 0) return 0.0;

        // Averages bearings as unit vectors, so 350° and 10° average to 0° rather than 180°.
        double sumX = 0.0;
        double sumY = 0.0;
        for (int i = 0; i < ringCount; i++) {
            final int idx = (ringHead - 1 - i + rollingWindow) % rollingWindow;
            final double radians = Math.toRadians(bearingRing[idx]);
            sumX += Math.cos(radians);
            sumY += Math.sin(radians);
        }

        final double meanX = sumX / ringCount;
        final double meanY = sumY / ringCount;
        final double magnitude = Math.hypot(meanX, meanY);
        // Bearings that cancel out, such as equal numbers of 0° and 180°, have no mean direction
        // and score 0.
        if (magnitude <= 1e-9) {
            return 0.0;
        }

        final double meanRadians = Math.atan2(meanY, meanX);
        double variance = 0.0;
        for (int i = 0; i < ringCount; i++) {
            final int idx = (ringHead - 1 - i + rollingWindow) % rollingWindow;
            double radians = Math.toRadians(bearingRing[idx]) - meanRadians;
            // Wraps each offset into [-π, π], so a bearing just across north from the mean counts
            // as a small deviation.
            if (radians > Math.PI) radians -= Math.PI * 2;
            if (radians < -Math.PI) radians += Math.PI * 2;
            variance += radians * radians;
        }
        variance /= ringCount;
        if (Double.isNaN(variance)) variance = 0.0;
        // Gives 1 when all bearings match and falls toward 0 as the squared radian spread grows; a
        // variance of 1 radian squared gives 0.5.
        return 1.0 / (1.0 + variance);
    }

    public final void updateStationaryFlags(
            EvaluationRequest evaluationRequest, 
            Location loc
    ) {
        evaluationRequest.stationary = false;
        evaluationRequest.stationaryScore = 0.0;
        evaluationRequest.oscillating = false;

        // The flags stay false with fewer than three samples in the rings, counting the current
        // one.
        if (ringCount < 3) return; // too little data

        // Written as a negation, so a NaN net distance still counts as small.
        boolean smallNet = !(evaluationRequest.netDistance > 1.0);
        if (!smallNet) return;

        // 1. Speed check
        double reportedSpeed = loc.hasSpeed() ? loc.getSpeed() : -1.0;
        // A missing speed becomes -1, so lowSpeed needs a reported speed below 1 m/s.
        boolean lowSpeed = reportedSpeed >= 0.0 && reportedSpeed < 1.0;

        // 2. Stability metrics from analyze()
        boolean stableSpeed = evaluationRequest.speedStability > 0.7;
        // Holds when bearing stability is under 0.3, that is, when the recent bearings are widely
        // scattered.
        boolean stableBearing = evaluationRequest.bearingStability < 0.3;

        // 3. Check implied displacement vs accuracy
        boolean nearZero = evaluationRequest.distance < (evaluationRequest.accuracy * 1.5);

        // 4. Acceleration jitter
        boolean lowAccel = Math.abs(evaluationRequest.acceleration) < 0.5;

        // --- Determine oscillation ---
        evaluationRequest.oscillating = stableBearing && nearZero && lowSpeed;

        // --- Compute stationary score ---
        double score = 0.0;
        // For example, a reported speed of 0.3 m/s (0.4), speed stability 0.9 (0.18), near-zero
        // displacement (0.15) and low acceleration (0.1) sum to 0.83, which counts as stationary.
        if (lowSpeed)       score += reportedSpeed < 0.5 ? 0.4 : 0.3;
        if (stableSpeed)    score += evaluationRequest.speedStability * 0.2;
        if (stableBearing)  score += (1.0 - evaluationRequest.bearingStability) * 0.15;
        if (nearZero)       score += 0.15;
        if (lowAccel)       score += 0.1;

        score = clamp(score, 0.0, 1.0);
        evaluationRequest.stationaryScore = score;

        // Oscillation reduces confidence of true movement
        evaluationRequest.stationary = score > 0.6;
        // Oscillation lowers the stationary threshold from above 0.6 to above 0.5.
        if (evaluationRequest.oscillating && score > 0.5) {
            evaluationRequest.stationary = true;
        }
    }

    /**
     * Fills a snapshot for a location with no reference: bearing is NaN and every distance,
     * derived speed and stability value is 0, while accuracy and reported speed come from the
     * location.
     */
    public final void resetSnapshot(EvaluationRequest evaluationRequest, Location location) {
        evaluationRequest.distance = 0.0;
        evaluationRequest.netDistance = 0.0;
        evaluationRequest.dt = 0.0;
        evaluationRequest.distanceSpeed = 0.0;
        evaluationRequest.accuracy = location.getAccuracy();
        evaluationRequest.previousAccuracy = 0f;
        evaluationRequest.speed = location.hasSpeed() ? location.getSpeed() : 0.0;
        evaluationRequest.avgDistance = 0.0;
        evaluationRequest.anomaly = false;
        evaluationRequest.bearing = Double.NaN;
        evaluationRequest.rawBearing = location.hasBearing() ? location.getBearing() : Double.NaN;
        evaluationRequest.bearingDelta = 0.0;
        evaluationRequest.turnRate = 0.0;
        evaluationRequest.confidence = 0.0;
        evaluationRequest.acceleration = 0.0;
        evaluationRequest.bearingStability = 0.0;
        evaluationRequest.speedStability = 0.0;
    }

    /**
     * Works like resetSnapshot but keeps dt and the reference's accuracy; avgDistance and anomaly
     * are not set here.
     */
    public final void resetSnapshotWithPrevious(
            EvaluationRequest evaluationRequest, 
            Location location,
            Location previousLocation,
            double dt
    ) {
        evaluationRequest.distance = 0.0;
        evaluationRequest.netDistance = 0.0;
        evaluationRequest.dt = dt;
        evaluationRequest.distanceSpeed = 0.0;
        evaluationRequest.accuracy = location.getAccuracy();
        evaluationRequest.previousAccuracy = previousLocation.hasAccuracy() ? previousLocation.getAccuracy() : 0f;
        evaluationRequest.speed = location.hasSpeed() ? location.getSpeed() : 0.0;
        evaluationRequest.bearing = Double.NaN;
        evaluationRequest.rawBearing = location.hasBearing() ? location.getBearing() : Double.NaN;
        evaluationRequest.bearingDelta = 0.0;
        evaluationRequest.turnRate = 0.0;
        evaluationRequest.confidence = 0.0;
        evaluationRequest.acceleration = 0.0;
        evaluationRequest.bearingStability = 0.0;
        evaluationRequest.speedStability = 0.0;
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Initial great-circle bearing from a to b, normalized to [0, 360); moving due east along the
     * equator gives 90.
     */
    public static double bearingBetween(Location a, Location b) {
        final double lat1 = Math.toRadians(a.getLatitude());
        final double lon1 = Math.toRadians(a.getLongitude());
        final double lat2 = Math.toRadians(b.getLatitude());
        final double lon2 = Math.toRadians(b.getLongitude());
        final double dLon = lon2 - lon1;
        final double y = Math.sin(dLon) * Math.cos(lat2);
        final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return normalizeDegrees(Math.toDegrees(Math.atan2(y, x)));
    }

    public static double angleDifference(double bearing, double previousBearing) {
        double delta = normalizeDegrees(bearing) - normalizeDegrees(previousBearing);
        // Returns the signed shortest turn: from 350° to 10° gives +20, and from 10° to 350° gives
        // -20.
        if (delta > 180.0) delta -= 360.0;
        else if (delta < -180.0) delta += 360.0;
        return delta;
    }

    public static double normalizeDegrees(double degrees) {
        double value = degrees % 360.0;
        // Java's % keeps the sign of the dividend, so -30 stays -30 and is then shifted to 330.
        return value < 0.0 ? value + 360.0 : value;
    }
}
