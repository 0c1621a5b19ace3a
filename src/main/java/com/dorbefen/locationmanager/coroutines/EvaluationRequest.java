package com.dorbefen.locationmanager.coroutines;

import android.location.Location;

/**
 * Metrics of one location against its reference, filled by LocationMetricsEngine.analyze and read
 * by LocationFilter and the Odometer. Distances are in metres, times in seconds, speeds in m/s.
 */
public final class EvaluationRequest {
    public Location location;
    public Location previousLocation;
    public double distance;
    public double netDistance;
    public double distanceFilter;
    public double distanceSpeed;
    public double speed;
    public double acceleration;
    public double dt;
    public float accuracy;
    public float previousAccuracy;
    public boolean anomaly;
    public double avgDistance;
    public double accuracyCap;
    public double speedCap;
    public double maxBurst;
    public double cap;
    public double bearing;
    public double rawBearing;
    public double bearingDelta;
    public double turnRate;
    public double confidence;
    public double speedStability;
    public double bearingStability;
    public boolean stationary;
    public double stationaryScore;
    public boolean oscillating;
}
