/*
 * Smooths a scalar signal with a one-dimensional Kalman filter whose starting state comes from a
 * PresetConfig. Each update call predicts by adding Q to the covariance, blends in the measurement
 * through the gain, nudges the live R by the NIS band, and, when recording is on, appends a Step
 * to a bounded history. configure replaces R and Q from an accuracy, a speed and a time delta.
 * getHistoryMaps and exportCsv both read the same history list that update fills.
 */
package com.dorbefen.locationmanager.coroutines;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal 1D Kalman filter for scalar signals.
 * State: estimate (x), covariance (P)
 * Params: processNoise (Q), measurementNoise (R)
 * Includes lightweight autotuning using Normalized Innovation Squared (NIS).
 */
public final class KalmanFilter {

    // --- Autotune guardrails & knobs ---
    public static final int  MAX_HISTORY        = 1000;
    private static final double R_MIN           = 4.0;      // (2 m)^2
    private static final double R_MAX           = 10000.0;  // (100 m)^2
    private static final double Q_MIN           = 0.1;
    private static final double Q_MAX           = 400.0;    // 20^2
    private static final double Q_SCALE         = 0.30;     // q0 = max(base, scale * dt)
    private static final double DT_MIN_SECONDS  = 5.0;
    /**
     * NIS above 1.20 grows the live R by 2%, NIS below 0.80 shrinks it by 2%, and a value inside
     * the band leaves R unchanged.
     */
    private static final double NIS_HIGH        = 1.20;     // too tight
    private static final double NIS_LOW         = 0.80;     // too loose
    private static final double GROW_FAC        = 1.02;
    private static final double SHRINK_FAC      = 0.98;

    // --- State ---
    public double estimate;
    public double covariance;
    public double processNoise;     // live Q
    public double initialMeasurementNoise; // reference
    public double measurementNoise; // live R

    // --- Debug history ---
    public boolean recording = false;
    /**
     * update keeps this list at no more than MAX_HISTORY entries by dropping the oldest one.
     */
    public final ArrayList<Step> history = new ArrayList<>(256); // pre-size a bit

    public KalmanFilter(PresetConfig preset) {
        this.estimate = preset.initialEstimate;
        this.covariance = preset.initialCovariance;
        this.processNoise = preset.processNoise;
        this.measurementNoise = preset.measurementNoise;
        // Keeps the preset R apart from measurementNoise, which later NIS steps and configure
        // calls overwrite.
        this.initialMeasurementNoise = preset.measurementNoise;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** Return history as maps. */
    public List<Map<String, Object>> getHistoryMaps() {
        // The keys match the CSV header names written by exportCsv.
        final List<Map<String, Object>> out = new ArrayList<>(history.size());
        for (Step s : history) {
            final Map<String, Object> m = new HashMap<>();
            m.put("t", s.timestamp);
            m.put("measurement", s.measurement);
            m.put("accuracy", s.accuracy);
            m.put("gain", s.gain);
            m.put("estimate_before", s.estimateBefore);
            m.put("estimate_after", s.estimateAfter);
            m.put("Q", s.processNoise);
            m.put("R", s.measurementNoise);
            m.put("residual", s.residual);
            m.put("S", s.innovationCovariance);
            m.put("nis", s.normalizedInnovationSquared);
            out.add(m);
        }
        return out;
    }

    /**
     * Adapt R (from accuracy) and Q (from movement scale and time delta).
     *
     * @param impliedSpeed speed used to pick the base movement scale.
     * @param measurementSigmaM measurement accuracy.
     * @param dtSeconds time delta.
     */
    public void configure(double impliedSpeed, double measurementSigmaM, double dtSeconds) {
        // A sigma of zero or below becomes 2 m, and others are limited to 2–100 m. For example,
        // sigma 5 gives R=25, and sigma 150 gives 100, so R=10000.
        double a = (measurementSigmaM <= 0.0) ? 2.0 : Math.max(2.0, Math.min(100.0, measurementSigmaM));
        this.measurementNoise = clamp(a * a, R_MIN, R_MAX);

        final double basePower;
        // The speed bands are below 3 → 1, 3 up to 20 → 2, and 20 or more → 3.5.
        if (impliedSpeed < 3.0) basePower = 1.0;
        else if (impliedSpeed < 20.0) basePower = 2.0;
        else basePower = 3.5;

        // dt is floored at 5 s. For example, speed 10 with dt 2 gives dt=5 and q0=max(2, 1.5)=2,
        // so Q=4. With dt 100, q0=30, and Q=900 is clamped to 400.
        final double dt = Math.max(DT_MIN_SECONDS, dtSeconds);
        double q0 = Math.max(basePower, dt * Q_SCALE);
        if (q0 < 1.0) q0 = 1.0;
        this.processNoise = clamp(q0 * q0, Q_MIN, Q_MAX);
    }

    /** 1D Kalman update with optional accuracy-driven R; adapts R using NIS. */
    public double update(double measurement, double measurementAccuracy) {
        // Predict
        double x0 = estimate;
        // The predict step leaves the estimate unchanged and only grows the uncertainty by Q.
        double p0 = covariance + processNoise;

        // Innovation
        double innovation = measurement - x0;

        // Measurement noise R from accuracy (clamped 2–100 m)
        double r;
        // A positive accuracy gives a per-measurement R. Otherwise the live R is used, which is
        // the only path through which the NIS adjustments below affect the gain.
        if (measurementAccuracy > 0) {
            double acc = Math.max(2.0, Math.min(100.0, measurementAccuracy));
            r = clamp(acc * acc, R_MIN, R_MAX);
        } else {
            r = this.measurementNoise;
        }

        // Update
        double s = p0 + r;                 // innovation covariance S
        // For example, p0=10.25 and r=16 give s=26.25 and k≈0.39, so the estimate moves about 39%
        // of the way toward the measurement.
        double k = p0 / s;                 // Kalman gain

        double xNew = x0 + k * innovation; // estimate
        // Continuing the example, pNew = 0.61 × 10.25 ≈ 6.25, so each update shrinks the
        // covariance before the next predict adds Q again.
        double pNew = (1.0 - k) * p0;

        // Autotune via NIS every update
        double nis = (innovation * innovation) / Math.max(s, 1e-6);
        // NIS is the squared residual over S, with S floored at 1e-6 to avoid dividing by zero.
        // For example, innovation 8 with S 26.25 gives about 2.44, which grows R. The change
        // applies to later updates, not to this one.
        if (nis > NIS_HIGH) {
            // too tight -> increase R slightly
            measurementNoise = Math.min(measurementNoise * GROW_FAC, R_MAX);
        } else if (nis < NIS_LOW) {
            // too loose -> decrease R slightly
            measurementNoise = Math.max(measurementNoise * SHRINK_FAC, R_MIN);
        }

        // Commit
        estimate    = xNew;
        covariance  = pNew;

        // The Step records the R actually used in this update, not the live measurementNoise.
        if (recording) {
            history.add(new Step(
                    System.currentTimeMillis(),
                    measurement,
                    measurementAccuracy,
                    k,
                    x0,           // estimate before
                    xNew,         // estimate after
                    processNoise, // Q
                    r,            // R used
                    innovation,   // residual
                    s,            // S
                    nis           // NIS
            ));
            // Removing index 0 shifts the remaining elements, so the list holds the newest 1000
            // steps in order.
            if (history.size() > MAX_HISTORY) {
                history.remove(0);
            }
        }
        return estimate;
    }

    /**
     * Only the estimate is replaced. Covariance, Q and R keep their current values.
     */
    public void reset(double newEstimate, boolean clearHistory) {
        this.estimate = newEstimate;
        if (clearHistory) {
            history.clear();
        }
    }

    public void clearHistory() { history.clear(); }

    /** Export history to CSV file. Returns true on success. */
    public boolean exportCsv(String filepath) {
        File dest = new File(filepath);
        File parent = dest.getParentFile();
        // If a missing parent directory cannot be created, the method returns false before opening
        // any file.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            // Cannot create parent directory
            return false;
        }
        PrintWriter pw = null;
        try {
            // Passing false to FileWriter overwrites an existing file instead of appending to it.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(dest, false)));
            // header
            pw.println("t,measurement,accuracy,gain,estimate_before,estimate_after,Q,R,residual,S,nis");
            for (Step s : history) {
                // The arguments follow the header column order, and the gain and accuracy are
                // printed with fewer decimals than the other values.
                pw.printf("%d,%.6f,%.3f,%.5f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f%n",
                        s.timestamp,
                        s.measurement,
                        s.accuracy,
                        s.gain,
                        s.estimateBefore,
                        s.estimateAfter,
                        s.processNoise,
                        s.measurementNoise,
                        s.residual,
                        s.innovationCovariance,
                        s.normalizedInnovationSquared
                );
            }
            pw.flush();
            pw.close();
            return true;
        } catch (Exception e) {
            // Any exception from opening or writing the file is turned into a false result.
            return false;
        } finally {
            // After a normal close this second close has no effect. It closes the writer when an
            // exception was thrown part way through.
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }

    /**
     * Returns lo for values below it, hi for values above it, and v otherwise.
     */
    private static double clamp(double v, double lo, double hi) {
        return (v < lo) ? lo : (v > hi ? hi : v);
    }

    // -----------------------
    // Debug step record
    // -----------------------
    public static final class Step {
        /**
         * Each Step holds one update's inputs, gain, before and after estimates, Q, the R that was
         * used, residual, S and NIS.
         */
        public final long timestamp;
        public final double measurement;
        public final double accuracy;
        public final double gain;
        public final double estimateBefore;
        public final double estimateAfter;
        public final double processNoise;
        public final double measurementNoise;
        public final double residual;
        public final double innovationCovariance;
        public final double normalizedInnovationSquared;

        public Step(
                long timestamp,
                double measurement,
                double accuracy,
                double gain,
                double estimateBefore,
                double estimateAfter,
                double processNoise,
                double measurementNoise,
                double residual,
                double innovationCovariance,
                double normalizedInnovationSquared
        ) {
            this.timestamp = timestamp;
            this.measurement = measurement;
            this.accuracy = accuracy;
            this.gain = gain;
            this.estimateBefore = estimateBefore;
            this.estimateAfter = estimateAfter;
            this.processNoise = processNoise;
            this.measurementNoise = measurementNoise;
            this.residual = residual;
            this.innovationCovariance = innovationCovariance;
            this.normalizedInnovationSquared = normalizedInnovationSquared;
        }
    }
}
