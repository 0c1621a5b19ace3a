package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import com.dorbefen.locationmanager.coroutines.EvaluationRequest;
import com.dorbefen.locationmanager.coroutines.FilterResult;
import com.dorbefen.locationmanager.coroutines.LocationFilter;
import com.dorbefen.locationmanager.coroutines.LocationMetricsEngine;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Locale;

/*
 * Calculates total "odometer" distance, persists it across sessions, and exposes it for query.
 *
 * A typical call sequence:
 *
 * Odometer.getInstance(context).setMetricsEngine(metricsEngine);
 * Odometer.getInstance(context).configure(config);
 * Odometer.getInstance(context).evaluate(location, sequence, request);
 */
public final class Odometer {

    /**
     * Last location stored from an accepted odometer evaluation or set explicitly.
     */
    public volatile Location lastLocation;

    /**
     * Total accepted odometer distance.
     */
    public volatile double odometer;

    /**
     * Current odometer error estimate derived from the accuracy-squared accumulator.
     */
    public volatile double odometerError;

    /**
     * Application context used for SharedPreferences access.
     */
    public final Context context;

    /**
     * Shared Odometer preferences file.
     */
    public final SharedPreferences preferences;

    /**
     * Filter used to determine whether a location contributes to odometer distance.
     */
    public final LocationFilter filter;

    /**
     * Metrics engine supplied by the host.
     */
    public LocationMetricsEngine metricsEngine;

    /**
     * Whether configure() has already restored the persisted state.
     */
    public volatile boolean configured;

    /**
     * SharedPreferences file name.
     */
    public static final String PREFS_NAME = "ts_odometer";

    /**
     * SharedPreferences key storing the current odometer value as raw float bits.
     */
    public static final String KEY_ODOMETER = "odometer";

    /**
     * SharedPreferences key storing the current odometer error as raw float bits.
     */
    public static final String KEY_ODOMETER_ERROR = "odometer_error";

    /**
     * SharedPreferences key storing the latest accepted latitude.
     */
    public static final String KEY_LAST_LAT = "last_lat";

    /**
     * SharedPreferences key storing the latest accepted longitude.
     */
    public static final String KEY_LAST_LON = "last_lon";

    /**
     * SharedPreferences key storing the latest accepted accuracy as raw float bits.
     */
    public static final String KEY_LAST_ACC = "last_acc";

    /**
     * SharedPreferences key storing the latest accepted timestamp.
     */
    public static final String KEY_LAST_TIME = "last_time";

    /**
     * SharedPreferences key storing the latest accepted bearing as raw float bits.
     */
    public static final String KEY_LAST_BEARING = "last_bearing";

    /**
     * SharedPreferences key storing the latest accepted speed as raw float bits.
     */
    public static final String KEY_LAST_SPEED = "last_speed";

    /**
     * Singleton instance.
     */
    public static volatile Odometer sInstance;

    /**
     * Double-checked lazy init; the volatile field makes the instance built inside the lock
     * visible to threads that skip the lock. Only the application context is kept, so an Activity
     * passed here is never retained.
     */
    public static Odometer getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (Odometer.class) {
                if (sInstance == null) {
                    sInstance = new Odometer(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public Odometer(final Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The filter runs in Odometer mode and also holds the accuracy-squared accumulator that
        // odometerError is derived from.
        filter = new LocationFilter(LocationFilter.TrackingMode.Odometer);
    }

    /**
     * Adds a positive distance to the odometer, accumulates the accuracy and refreshes the error estimate.
     *
     * @param distance distance to add; non-positive values are ignored.
     * @param accuracy accuracy of the sample.
     */
    public final synchronized void addDistance(double distance, float accuracy) {
        // Zero and negative distances add neither distance nor accuracy, so the error estimate
        // only grows with real movement.
        if (distance <= 0.0) {
            return;
        }
        // Unlike evaluate(), this updates memory only and does not persist; a later persistState()
        // is needed to keep it.
        this.odometer += distance;
        this.filter.addAccuracySquared(accuracy);
        // The sum is read under the filter's monitor so a concurrent accumulate or reset is not
        // seen half-done. Error is the root of the squared-accuracy sum, e.g. accuracies of 3 m
        // and 4 m give sqrt(9 + 16) = 5 m.
        odometerError = Math.sqrt(this.filter.getAccuracySquaredSum());
    }

    /**
     * Configures the adapted Odometer from TSConfig and restores any persisted state once per process.
     *
     * @param config config.
     */
    public void configure(final TSConfig config) {
        // Restores state only once per process; later calls neither reload preferences nor
        // reconfigure the filter.
        if (configured) {
            return;
        }

        configured = true;
        // State is loaded before the filter is configured so the restored accuracy sum is in place
        // first.
        loadState();
        filter.configure(config);
    }

    /**
     * Applies runtime Odometer settings; currently this only persists the current state.
     *
     * @param config the location filter state (not read).
     */
    public synchronized void applyConfig(final LocationFilterState config) {
        persistState();
    }

    /**
     * Evaluates one accepted location for odometer accumulation.
     *
     * <p>The caller provides precomputed metrics inside the EvaluationRequest. When the location or the
     * request is {@code null}, a rejected "invalid" result is returned.</p>
     *
     * <p>Tracking-lifecycle clearing of the lastLocation snapshot is a caller concern and
     * must be invoked explicitly from {@link Odometer#clearLastLocation()}.</p>
     *
     * <p>When the filter accepts the location and the distance selected for the odometer is greater than zero,
     * this method:
     * <ul>
     *     <li>increments {@code odometer}</li>
     *     <li>adds the request's accuracy squared to the filter's accumulator</li>
     *     <li>refreshes {@code odometerError}</li>
     *     <li>stores the evaluated location as the new lastLocation snapshot</li>
     *     <li>persists the updated state</li>
     * </ul>
     * Rejected locations and zero-distance results leave the persisted state unchanged.</p>
     *
     * @param location The location to evaluate.
     * @param sequence Not read.
     * @param request the precomputed metrics request.
     * @return The evaluated {@link FilterResult}.
     */
    public synchronized FilterResult evaluate(final Location location, final int sequence, final EvaluationRequest request) {
        // A null input is rejected with a fresh empty request rather than being passed to the
        // filter.
        if (location == null || request == null) {
            return FilterResult.rejected("invalid", new EvaluationRequest());
        }

        final FilterResult result = this.filter.evaluate(request);
        // The negated comparison also returns on a NaN distance, which a plain "<= 0" check would
        // let through.
        if (result.decision == FilterResult.Decision.REJECTED || !(result.selected > 0.0)) {
            return result;
        }

        // Distance, accuracy sum and error are updated together so the persisted pair stays
        // consistent.
        odometer += result.selected;
        this.filter.addAccuracySquared(request.accuracy);
        this.odometerError = Math.sqrt(this.filter.getAccuracySquaredSum());

        // Stored as a copy so later changes by the caller to its Location do not alter the
        // snapshot.
        lastLocation = copyLocation(location);

        // Every accepted sample is written, so the total survives a process restart.
        persistState();

        return result;
    }

    /**
     * Resets the in-memory and persisted odometer total and error and the adapted filter history.
     * The last location snapshot is kept.
     */
    public synchronized void reset() {
        // Keeps lastLocation, so the next distance is still measured from the previous anchor.
        odometer = 0;
        odometerError = 0;
        if (this.filter != null) {
            this.filter.reset();
        }
        persistState();
    }

    /**
     * Resets the in-memory and persisted odometer total and error to 0, clears the last location
     * snapshot and resets the filter history.
     */
    public synchronized void resetOdometerState() {
        this.odometer = 0;
        this.odometerError = 0;
        // Unlike reset(), this also drops the anchor, so the next sample starts a fresh leg.
        this.lastLocation = null;
        if (this.filter != null) {
            this.filter.reset();
        }
        persistState();
    }

    /**
     * Allows the hosting pipeline to seed or replace the current accepted-location snapshot.
     *
     * @param location The location to store.
     */
    public synchronized void setLastLocation(Location location) {
        lastLocation = copyLocation(location);
        persistState();
    }

    /**
     * Clears the last stored location snapshot
     */
    public synchronized void clearLastLocation() {
        lastLocation = null;
        // Only the location keys are removed; the stored total and error stay as they are.
        preferences.edit()
            .remove(KEY_LAST_LAT)
            .remove(KEY_LAST_LON)
            .remove(KEY_LAST_ACC)
            .remove(KEY_LAST_TIME)
            .remove(KEY_LAST_BEARING)
            .remove(KEY_LAST_SPEED)
            .apply();
    }

    /**
     * Sets the current odometer distance value, clearing the anchor and accumulated accuracy.
     *
     * @param value New odometer value in meters. Negative values are clamped to 0.
     */
    public synchronized void setOdometer(double value) {
        // Clearing the anchor and the accuracy sum means the new value starts with zero error.
        odometer = Math.max(0, value);
        lastLocation = null;
        odometerError = 0;
        if (this.filter != null) {
            this.filter.reset();
        }
        persistState();
    }

    /**
     * Returns the current odometer distance in meters.
     */
    public double getOdometer() {
        return odometer;
    }

    /**
     * Returns the current odometer error in meters.
     */
    public double getOdometerError() {
        return odometerError;
    }

    /**
     * Returns the last accepted location.
     *
     * @return The last accepted location, or {@code null} when odometry has not yet been seeded.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public synchronized void setMetricsEngine(LocationMetricsEngine metricsEngine) {
        this.metricsEngine = metricsEngine;
    }

    /**
     * Propagates a motion state transition into the adapted Odometer filter.
     *
     * @param isMoving {@code true} when entering a moving state, {@code false} when entering a stationary state.
     */
    public synchronized void onMotionChange(final boolean isMoving) {
        if (this.filter != null) {
            // Whether the filter counts as Kalman-seeded follows the motion state: seeded when
            // moving, not when stationary.
            this.filter.setKalmanSeeded(isMoving);
        }
    }

    /**
     * Hook for resuming motion after a stationary period; it currently changes no state.
     *
     * @param previousLocation the last pre-stationary location.
     * @param currentLocation  the current post-stationary location.
     * @param elapsedMillis    elapsed time in ms.
     */
    public synchronized void onResumeFromStationary(Location previousLocation,
                                                     Location currentLocation,
                                                     double elapsedMillis) {
    }

    /**
     * Exports the current adapted Odometer diagnostics as CSV.
     *
     * @return A CSV header line followed by a single row containing the current odometer diagnostics.
     */
    public synchronized String exportDiagnosticsCsvRow() {
        // Missing location fields are written as NaN and a missing time as 0, so the row always
        // has eight columns.
        final StringBuilder builder = new StringBuilder()
            .append("odometer,odometerError,lastLat,lastLon,lastAcc,lastSpeed,lastBearing,lastTime\n")
            .append(odometer)
            .append(',')
            .append(odometerError)
            .append(',')
            .append(lastLocation != null ? lastLocation.getLatitude() : Double.NaN)
            .append(',')
            .append(lastLocation != null ? lastLocation.getLongitude() : Double.NaN)
            .append(',')
            .append(lastLocation != null && lastLocation.hasAccuracy() ? lastLocation.getAccuracy() : Float.NaN)
            .append(',')
            .append(lastLocation != null && lastLocation.hasSpeed() ? lastLocation.getSpeed() : Float.NaN)
            .append(',')
            .append(lastLocation != null && lastLocation.hasBearing() ? lastLocation.getBearing() : Float.NaN)
            .append(',')
            .append(lastLocation != null ? lastLocation.getTime() : 0L)
            .append('\n');
        return builder.toString();
    }

    /**
     * Restores the persisted odometer total, error and accepted-location snapshot from SharedPreferences,
     * and seeds the filter's accuracy-squared accumulator from the restored error.
     *
     * <p>The restored location includes any optional persisted speed/bearing/accuracy/time fields currently written by
     * {@link #persistState()}.</p>
     */
    public final void loadState() {
        // The total was stored as float bits, so precision is float precision: above 16,777,216 m
        // values step by 2 m. Missing keys read as 0.
        this.odometer = Float.intBitsToFloat(preferences.getInt(KEY_ODOMETER, Float.floatToIntBits(0)));
        this.odometerError = Float.intBitsToFloat(preferences.getInt(KEY_ODOMETER_ERROR, Float.floatToIntBits(0)));
        // A location is rebuilt only when both latitude and longitude exist; the other fields stay
        // optional.
        if (!preferences.contains(KEY_LAST_LAT) || !preferences.contains(KEY_LAST_LON)) {
            lastLocation = null;
        } else {
            final Location location = new Location("persisted");
            // Coordinates are kept as raw double bits, so they round-trip exactly, unlike the
            // float-encoded total.
            location.setLatitude(Double.longBitsToDouble(preferences.getLong(KEY_LAST_LAT, 0L)));
            location.setLongitude(Double.longBitsToDouble(preferences.getLong(KEY_LAST_LON, 0L)));
            if (preferences.contains(KEY_LAST_ACC)) {
                location.setAccuracy(Float.intBitsToFloat(preferences.getInt(KEY_LAST_ACC, 0)));
            }
            if (preferences.contains(KEY_LAST_SPEED)) {
                location.setSpeed(Float.intBitsToFloat(preferences.getInt(KEY_LAST_SPEED, 0)));
            }
            if (preferences.contains(KEY_LAST_BEARING)) {
                location.setBearing(Float.intBitsToFloat(preferences.getInt(KEY_LAST_BEARING, 0)));
            }
            if (preferences.contains(KEY_LAST_TIME)) {
                location.setTime(preferences.getLong(KEY_LAST_TIME, 0L));
                // The monotonic timestamp is set to now, since an elapsed-realtime value from an
                // earlier boot would be meaningless.
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            lastLocation = location;
        }

        if (filter != null) {
            // Inverse of error = sqrt(sum): a restored error of 5 m seeds the sum with 25, so
            // later accuracies add to it.
            filter.setAccuracySquaredSum(this.odometerError > 0.0 ? this.odometerError * this.odometerError : 0);
        }
    }

    /**
     * Persists the current adapted Odometer total, accumulated accuracy, and accepted-location snapshot.
     */
    public final void persistState() {
        final SharedPreferences.Editor editor = preferences.edit();
        // Narrowed to float before storing; loadState() reads the same float bits.
        editor.putInt(KEY_ODOMETER, Float.floatToIntBits((float) odometer));
        editor.putInt(KEY_ODOMETER_ERROR, Float.floatToIntBits((float) odometerError));

        // Logs on every persist, including each accepted evaluation.
        TSLog.logger.info(TSLog.info(String.format(Locale.US, "Update odometer: %.2f (± %.2fm)", odometer, odometerError)));
        if (lastLocation != null) {
            editor.putLong(KEY_LAST_LAT, Double.doubleToRawLongBits(lastLocation.getLatitude()));
            editor.putLong(KEY_LAST_LON, Double.doubleToRawLongBits(lastLocation.getLongitude()));
            if (lastLocation.hasAccuracy()) {
                editor.putInt(KEY_LAST_ACC, Float.floatToIntBits(lastLocation.getAccuracy()));
            } else {
                editor.remove(KEY_LAST_ACC);
            }
            if (lastLocation.hasSpeed()) {
                editor.putInt(KEY_LAST_SPEED, Float.floatToIntBits(lastLocation.getSpeed()));
            } else {
                editor.remove(KEY_LAST_SPEED);
            }
            if (lastLocation.hasBearing()) {
                editor.putInt(KEY_LAST_BEARING, Float.floatToIntBits(lastLocation.getBearing()));
            } else {
                editor.remove(KEY_LAST_BEARING);
            }
            // Time is always written, even when zero, so loadState() always restores it for a
            // persisted location.
            editor.putLong(KEY_LAST_TIME, lastLocation.getTime());
        } else {
            // With no snapshot all location keys are removed, so loadState() yields a null
            // lastLocation.
            editor.remove(KEY_LAST_LAT);
            editor.remove(KEY_LAST_LON);
            editor.remove(KEY_LAST_ACC);
            editor.remove(KEY_LAST_SPEED);
            editor.remove(KEY_LAST_BEARING);
            editor.remove(KEY_LAST_TIME);
        }
        editor.apply();
    }

    /**
     * Returns a defensive copy of the supplied location.
     */
    public static Location copyLocation(Location location) {
        // Uses the Location copy constructor, so the snapshot is a separate object from the
        // argument.
        return new Location(location);
    }
}
