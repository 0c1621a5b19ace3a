/*
 * Decides for each metrics snapshot whether the movement is accepted, capped or rejected, and
 * keeps a running sum of squared accuracies for samples that moved. configure loads the TSConfig
 * filter settings once; evaluate then checks accuracy, short-circuits stationary odometer samples,
 * optionally smooths the distance through a lazily created KalmanFilter, applies the policy's caps
 * and an implied-speed limit, and builds a FilterResult. reset clears the Kalman state and the
 * sum, whose accessors are synchronized on the instance.
 */
package com.dorbefen.locationmanager.coroutines;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;

public final class LocationFilter {

    public enum TrackingMode {
        Tracking, Geofence, Odometer;

        public static TrackingMode[] allModes() {
            return new TrackingMode[] { Tracking, Geofence, Odometer };
        }
    }

    public final TrackingMode mode;
    public double accuracyThreshold;
    public FilterPolicy policy;
    public double maxBurstDistance;
    public double maxImpliedSpeed;
    public boolean useKalman;

    public PresetMode kalmanProfile;
    public boolean filterDebug;
    public boolean kalmanDebug;

    /**
     * Sum of squared accuracies, each floored at 3 m, added only for samples with a positive
     * effective distance; the setter turns negative values into 0.
     */
    public double accuracySquaredSum;

    /**
     * Set by the first configure call; later configure calls are ignored, so applyConfig must be
     * called directly to reload settings.
     */
    public boolean configured;

    public KalmanFilter kalmanFilter;

    public LocationFilter(TrackingMode mode) {
        this.mode = mode;
        policy = FilterPolicy.Adjust;
        useKalman = false;
        kalmanProfile = PresetMode.Default;
        filterDebug = false;
        kalmanDebug = false;
        accuracySquaredSum = 0.0;
    }

    public synchronized void setAccuracySquaredSum(double value) {
        accuracySquaredSum = value > 0.0 ? value : 0.0;
    }

    public void configure(TSConfig config) {
        if (configured) {
            return;
        }

        configured = true;
        applyConfig(config);
    }

    public synchronized double getAccuracySquaredSum() { return accuracySquaredSum; }

    public synchronized void addAccuracySquared(float accuracyMeters) {
        // Floors accuracy at 3 m, so an accuracy of 2 adds 9 and one of 10 adds 100.
        double a = Math.max(accuracyMeters, 3f);
        accuracySquaredSum += a * a;
    }

    public final void applyConfig(TSConfig config) {
        LocationFilterState configState = config.geo().filter;
        // Odometer mode always uses the Adjust policy with its own accuracy threshold and Kalman
        // switch, ignoring the configured policy code.
        if (mode == TrackingMode.Odometer) {
            this.accuracyThreshold = configState.odometerAccuracyThreshold;
            this.policy = FilterPolicy.Adjust;
            this.useKalman = configState.odometerUseKalmanFilter;
        } else {
            this.accuracyThreshold = configState.trackingAccuracyThreshold;
            this.policy = FilterPolicy.fromCode(configState.policy);
            this.useKalman = configState.useKalman;
        }
        this.maxBurstDistance = configState.maxBurstDistance;
        this.maxImpliedSpeed = configState.maxImpliedSpeed;

        // Changing kalmanProfile or kalmanDebug after the Kalman filter exists has no effect on
        // it, because evaluate reads them only when creating the filter.
        this.kalmanProfile = PresetMode.fromCode(configState.kalmanProfile);

        this.filterDebug = configState.filterDebug;
        this.kalmanDebug = configState.kalmanDebug;
    }

    public void reset() {
        if (kalmanFilter != null) kalmanFilter.reset(0.0, true);
        setAccuracySquaredSum(0.0);
    }

    /**
     * Clears the Kalman filter's current estimate when it is not seeded.
     */
    public void setKalmanSeeded(boolean seeded) {
        if (!seeded && kalmanFilter != null) {
            kalmanFilter.estimate = 0.0;
        }
    }

    public FilterResult evaluate(EvaluationRequest request) {

        // A threshold of 0 or less disables this check; a threshold of 20 rejects an accuracy of
        // 25.
        if (accuracyThreshold > 0.0 && request.accuracy > accuracyThreshold) {
            return FilterResult.rejected("low-accuracy", request);
        }

        // Stationary odometer samples return here, before the Kalman step and the policy caps.
        // They are reported as ADJUSTED with their net distance (negative becomes 0), and add to the
        // accuracy sum only when that distance is positive.
        if (mode == TrackingMode.Odometer && request.stationary) {
            double eff = Math.max(0.0, request.netDistance);
            if (eff > 0.0) {
                addAccuracySquared(request.accuracy);
            }
            return FilterResult.adjusted(request.location, "stationary-drift", eff, request);
        }

        // Odometer mode works on the full point-to-point distance, other modes on the distance net
        // of combined accuracy; negatives are clamped to 0.
        double raw = (mode == TrackingMode.Odometer) ? request.distance : request.netDistance;
        if (raw < 0.0) raw = 0.0;

        if (request.anomaly) {
            // For an anomaly, raw is capped at three times the worse accuracy: accuracies 8 and 12
            // give a cap of 36.
            double largeCap = 3.0 * Math.max(request.accuracy, request.previousAccuracy);
            if (raw > largeCap) raw = largeCap;
        }

        // Odometer samples with no distance filter and no anomaly skip Kalman smoothing and keep
        // the raw distance.
        boolean odometerNoDF = (mode == TrackingMode.Odometer && request.distanceFilter <= 0.0 && !request.anomaly);

        double effective = raw;
        if (useKalman && !odometerNoDF) {
            if (kalmanFilter == null) {
                kalmanFilter = new KalmanFilter(PresetConfig.forPreset(kalmanProfile));
                kalmanFilter.recording = kalmanDebug;
            }
            // Distance filters between 0 and 5 are raised to 5 before configuring the Kalman
            // filter; 0 and values of 5 or more pass through unchanged.
            double dfForKalman = (request.distanceFilter > 0.0 && request.distanceFilter < 5.0)
                    ? 5.0 : request.distanceFilter;
            kalmanFilter.configure(request.speed, request.accuracy, dfForKalman);
            effective = kalmanFilter.update(raw, request.accuracy);
        }

        boolean exceedsDistanceFilter = effective > request.cap;

        String reason = "ok";
        boolean adjusted = false;

        switch (policy) {
            case Conservative:
                // Conservative rejects outright on any anomaly, or when the raw distance exceeds
                // 1.5 times the cap, for example 31 m against a cap of 20.
                if (request.anomaly
                        || request.distance > 1.5 * request.cap) {
                    reason = request.anomaly
                            ? "implied-speed"
                            : "outlier-capped";
                    return FilterResult.rejected(reason, request);
                }

                if (exceedsDistanceFilter) {
                    effective = request.cap;
                    reason = (request.distanceFilter > 0.0)
                            ? "distance-filter-cap"
                            : "kinematic-cap";
                    adjusted = true;
                }
                break;
            case Adjust:
                // In odometer mode Adjust caps only anomalies, at the larger of the accuracy cap
                // and the speed cap; other odometer samples pass unchanged.
                if (mode == TrackingMode.Odometer) {
                    if (request.anomaly) {
                        double adjustedCap = Math.max(request.accuracyCap, request.speedCap);
                        if (effective > adjustedCap) {
                            effective = adjustedCap;
                            reason = "kinematic-cap";
                            adjusted = true;
                        }
                    }
                } else if (request.distanceFilter > 0.0) {
                    // With a distance filter, Adjust caps at the filter value itself rather than
                    // at the engine's cap, which is at least three times that value.
                    if (effective > request.distanceFilter) {
                        effective = request.distanceFilter;
                        reason = "distance-filter-cap";
                        adjusted = true;
                    }
                } else if (exceedsDistanceFilter) {
                    effective = request.cap;
                    reason = "kinematic-cap";
                    adjusted = true;
                }
                break;
            case PassThrough:
                if (request.anomaly) reason = "implied-speed";
                break;
        }

        // Applies after every policy that did not return early: with dt 2 s and maxImpliedSpeed
        // 30, anything above 60 m is cut to 60.
        if (request.dt > 0.0 && maxImpliedSpeed > 0.0) {
            double vEff = effective / request.dt;
            if (vEff > maxImpliedSpeed) {
                effective = maxImpliedSpeed * request.dt;
                adjusted = true;
                reason = "implied-speed";
            }
        }

        // An anomaly that was not adjusted is reported as an implied-speed issue
        if (!adjusted && request.anomaly) reason = "implied-speed";

        if (effective < 0.0) effective = 0.0;

        FilterResult out = (adjusted)
                ? FilterResult.adjusted(request.location, reason, effective, request)
                : FilterResult.accepted(request.location, reason, effective, request);

        // Only samples with a positive effective distance feed the accuracy sum.
        if (effective > 0.0) {
            addAccuracySquared(request.accuracy);
        }
        return out;
    }

    public void onLocationUpdate(Location lastLocation,
                                 Location location,
                                 double delta) {}
}
