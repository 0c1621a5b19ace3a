/*
 * Holds the four starting values for a KalmanFilter (Q, R, P0, x0), which the filter copies in its
 * constructor. forPreset builds them from a PresetMode.
 */
package com.dorbefen.locationmanager.coroutines;

public final class PresetConfig {
    public final double processNoise;      // Q
    public final double measurementNoise;  // R (initial; live R is computed per-measurement)
    public final double initialCovariance; // P0
    public final double initialEstimate;   // x0

    public PresetConfig(double processNoise, double measurementNoise,
                        double initialCovariance, double initialEstimate) {
        this.processNoise = processNoise;
        this.measurementNoise = measurementNoise;
        this.initialCovariance = initialCovariance;
        this.initialEstimate = initialEstimate;
    }

    /**
     * Every preset starts at estimate 0 with covariance 10. Conservative uses the lowest Q and R,
     * and Aggressive the highest.
     */
    public static PresetConfig forPreset(PresetMode mode) {
        switch (mode) {
            case Conservative:
                return new PresetConfig(0.10, 3.5, 10.0, 0.0);
            case Aggressive:
                return new PresetConfig(0.50, 6.0, 10.0, 0.0);
            // Default, Custom and any unlisted mode all get the same middle values.
            case Default:
            case Custom:
            default:
                return new PresetConfig(0.25, 4.0, 10.0, 0.0);
        }
    }
}
