/*
 * Implements a per-application location tracker on the platform LocationManager. GPS fixes reach
 * onFix, which runs them through the metrics engine and filters, advances the odometer, stores
 * records in DatabaseHelper, checks geofences against the stored set and fires events through
 * EventManager. changePace switches between moving and stationary. Three things drive it: distance
 * from a stationary anchor, a stop timeout, and activity-recognition broadcasts. One main-looper
 * Handler carries every timer: heartbeat, schedule boundaries, motion triggers, position-request
 * timeouts and background-task expiries. ready registers the receiver for system broadcasts and
 * resumes stored state; start or startGeofences turns tracking on, stop turns it off.
 */
package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.NotificationState;
import com.dorbefen.locationmanager.config.state.PersistenceState;
import com.dorbefen.locationmanager.coroutines.EvaluationRequest;
import com.dorbefen.locationmanager.coroutines.FilterResult;
import com.dorbefen.locationmanager.coroutines.LocationFilter;
import com.dorbefen.locationmanager.coroutines.LocationMetricsEngine;
import com.dorbefen.locationmanager.data.DatabaseHelper;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceMonitor;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSWatchPositionRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.Schedule;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The core behind the Kotlin API, one per application: tracking, the recorded locations,
 * geofences, the schedule, the heartbeat, system events, the tracking notification, activity
 * recognition, permissions and background tasks. Everything but HTTP runs on the main thread.
 */
public class BackgroundGeolocation {
    /** Error code of a location request that got no fix in time. */
    public static final int LOCATION_ERROR_TIMEOUT = 408;
    /** Milliseconds a background task may hold its wake lock before it is cancelled. */
    public static final long BACKGROUND_TASK_TIMEOUT = 180000;
    /**
     * Id under which showNotification posts the tracking notification and stopTracking cancels it.
     * Posting again with the same id replaces the shown notification rather than adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 9942585;
    /**
     * Both custom actions are broadcast with setPackage to this app only, by the
     * activity-recognition PendingIntent and the notification buttons, and are routed by the
     * receiver below.
     */
    public static final String ACTION_ACTIVITY_RESULT = "com.dorbefen.locationmanager.ACTIVITY_RESULT";
    public static final String ACTION_NOTIFICATION = "com.dorbefen.locationmanager.NOTIFICATION_ACTION";
    /**
     * Intent extra holding the label of the tapped notification button, passed on as the
     * NOTIFICATIONACTION event value.
     */
    public static final String EXTRA_ACTION = "action";

    /**
     * Callback that ignores its result, used where this class calls its own public start and stop
     * (schedule boundaries, stop timeout).
     */
    static final TSCallback NO_CALLBACK = new TSCallback() {
        @Override public void onSuccess() {}
        @Override public void onFailure(String error) {}
    };

    /**
     * Singleton, replaced by getInstance whenever the application context differs from the one it
     * was built with.
     */
    private static BackgroundGeolocation instance;

    private final Context context;
    /**
     * Main-looper handler. The tracking listener, position requests and every delayed timer run on
     * this thread, so the fields below change without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TSConfig config;
    private final Odometer odometer;
    private final LocationMetricsEngine metricsEngine;
    /**
     * The two filters read the same config. trackingFilter decides which fixes are recorded while
     * moving; geofenceFilter decides which fixes are checked against geofences in GEOFENCE mode.
     */
    private final LocationFilter trackingFilter = new LocationFilter(LocationFilter.TrackingMode.Tracking);
    private final LocationFilter geofenceFilter = new LocationFilter(LocationFilter.TrackingMode.Geofence);
    private final GeofenceMonitor geofenceMonitor = new GeofenceMonitor();
    /**
     * Listeners of active watchPosition calls, kept so stopWatchPosition can remove each from
     * LocationManager.
     */
    private final List<LocationListener> watches = new ArrayList<>();
    /**
     * Wake locks of background tasks by id. release removes the entry, so a second stop or a later
     * timeout finds nothing and does nothing.
     */
    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    /**
     * Timers are held as fields so each posted one can later be cancelled by identity with
     * removeCallbacks or checked with hasCallbacks; a fresh lambda would not match.
     */
    private final Runnable heartbeat = this::onHeartbeat;
    private final Runnable scheduleBoundary = this::evaluateSchedule;
    private final Runnable stopTimeout = this::onStopTimeout;
    /**
     * Posted by onActivityResult after motionTriggerDelay. The move goes through changePace, so
     * the enabled check and the motionchange record still apply.
     */
    private final Runnable motionTrigger = () -> changePace(true);
    /**
     * One listener instance, so removeUpdates in stopTracking removes exactly what startTracking
     * requested.
     */
    private final LocationListener trackingListener = this::onFix;

    /**
     * Guards the receiver registration so repeated ready calls register it only once.
     */
    private boolean ready;
    /**
     * True between startTracking and stopTracking. It makes both idempotent and tells applyConfig
     * whether there is a notification to refresh.
     */
    private boolean tracking;
    /**
     * Set when a motionchange record is owed but no fix is known yet; onFix then turns the next
     * fix into that record instead of a normal location.
     */
    private boolean pendingMotionChange;
    /**
     * Most recent raw GPS fix, cleared by stop. changePace, setOdometer, getCurrentPosition,
     * providerchange records and geofence rechecks use it.
     */
    private Location lastFix;
    /**
     * Last record built for a tracking fix or a motion change; the heartbeat event carries it.
     */
    private TSLocation lastLocation;
    /** Where the stationary state was engaged, and where the wait for a stop began. */
    private Location stationaryLocation;
    private Location stopWaitLocation;
    /**
     * Latest recognised activity, stamped into each built record. It starts as unknown at 100 and
     * changes only when recognition reports a different activity.
     */
    private String activityName = "unknown";
    private int activityConfidence = 100;
    /**
     * Foreground activity used to launch PermissionActivity; without one the application context
     * launches it in a new task.
     */
    private Activity activity;
    /**
     * The permission request in flight. pendingAccuracyRequest selects how onPermissionResult
     * judges the answer.
     */
    private TSRequestPermissionCallback pendingPermission;
    private boolean pendingAccuracyRequest;
    /**
     * Counter for background-task ids; it is pre-incremented, so the first id is 1.
     */
    private int lastTaskId;

    /**
     * Handles the five actions registered in ready, turning each into an event.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // String.valueOf turns a null action into the text "null". A switch on a null String
            // would throw; this way a missing action falls to default.
            String action = String.valueOf(intent.getAction());
            switch (action) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    LocationProviderChangeEvent state = getProviderState();
                    // A providerchange record needs tracking enabled, a known fix to place it at,
                    // the record not disabled in config, and locations persisted. The event fires
                    // either way.
                    if (config.getEnabled() && lastFix != null && !config.persistence().disableProviderChangeRecord
                            && config.persistence().persistsLocations()) {
                        TSLocation record = buildLocation(lastFix, "providerchange", null);
                        // The record's provider field carries the new provider state as JSON.
                        record.setProvider(state.toJson());
                        persist(record);
                    }
                    events().fire(EventManager.PROVIDERCHANGE, state);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A missing ConnectivityManager or no active network counts as disconnected.
                    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                    events().fire(EventManager.CONNECTIVITYCHANGE, new ConnectivityChangeEvent(info != null && info.isConnected()));
                    break;
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                    events().fire(EventManager.POWERSAVECHANGE, isPowerSaveMode());
                    break;
                case ACTION_NOTIFICATION:
                    events().fire(EventManager.NOTIFICATIONACTION, intent.getStringExtra(EXTRA_ACTION));
                    break;
                case ACTION_ACTIVITY_RESULT:
                    onActivityResult(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One instance per application: a new application context gets a new instance (and a new
     * Odometer).
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        // Keyed on the application context, so activity contexts passed by callers map to one
        // instance.
        Context appContext = context.getApplicationContext();
        // Before replacement, the old instance's location updates, heartbeat and motion timers are
        // stopped, so they do not keep running beside the new instance.
        if (instance == null || instance.context != appContext) {
            if (instance != null) instance.stopTracking();
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        this.config = TSConfig.getInstance(context);
        // Drops a shared Odometer built for another context, under the Odometer class lock, so
        // Odometer.getInstance below creates one for this context.
        synchronized (Odometer.class) {
            if (Odometer.sInstance != null && Odometer.sInstance.context != context) Odometer.sInstance = null;
        }
        // The metrics engine exists before the odometer is wired to it; the odometer and both
        // filters then take the current config.
        metricsEngine = new LocationMetricsEngine(config.geo().filter);
        odometer = Odometer.getInstance(context);
        odometer.setMetricsEngine(metricsEngine);
        odometer.configure(config);
        trackingFilter.configure(config);
        geofenceFilter.configure(config);
        // Later config changes reach applyConfig through this listener.
        config.addChangeListener(this::applyConfig);
    }

    /** Committed filter settings reach the filters and the metrics engine. */
    private void applyConfig() {
        // The odometer's own filter is updated together with the two above, so all three run on
        // the same settings.
        for (LocationFilter filter : new LocationFilter[]{trackingFilter, geofenceFilter, odometer.filter}) {
            filter.applyConfig(config);
            // Kalman recording follows each filter's kalmanDebug flag after the new settings are
            // applied.
            if (filter.kalmanFilter != null) filter.kalmanFilter.setRecording(filter.kalmanDebug);
        }
        metricsEngine.applyState(config.geo().filter);
        odometer.applyConfig(config.geo().filter);
        // Only a running tracker shows a notification, so only then is it rebuilt with the new
        // settings.
        if (tracking) showNotification();
    }

    private EventManager events() {
        return EventManager.getInstance(context);
    }

    private DatabaseHelper database() {
        return DatabaseHelper.getInstance(context);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Registers the system-event receivers and resumes what the stored state says was running.
     */
    public void ready(TSCallback callback) {
        // Registration happens once per instance; later calls only resume the stored state.
        if (!ready) {
            ready = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(ACTION_NOTIFICATION);
            filter.addAction(ACTION_ACTIVITY_RESULT);
            register(receiver, filter);
        }
        // Marks the first boot as past, then restarts tracking and the schedule if the stored
        // config left them on.
        config.setFirstBoot(false);
        if (config.getEnabled()) startTracking();
        if (config.getSchedulerEnabled()) startSchedule();
        callback.onSuccess();
    }

    private Intent register(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a runtime receiver must declare whether it is exported. NOT_EXPORTED keeps
        // out broadcasts from other apps, while system broadcasts and this app's own still arrive.
        return Build.VERSION.SDK_INT >= 33
                ? context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                : context.registerReceiver(receiver, filter);
    }

    /** Tracking on, in LOCATION mode; geofences are monitored too. */
    public void start(TSCallback callback) {
        config.setTrackingMode(TSConfig.TRACKING_MODE_LOCATION);
        enable();
        // start does not change isMoving, so after a stop the first fix becomes a stationary
        // motionchange record. In the example, walk(0, 0) gives that record, and changePace(true)
        // then records the moving one.
        pendingMotionChange = true;
        callback.onSuccess();
    }

    /** Tracking on, in GEOFENCE mode: geofences are monitored, no tracking location is recorded. */
    public void startGeofences(TSCallback callback) {
        // No motionchange is queued here: in GEOFENCE mode onFix sends fixes straight to the
        // geofence branch.
        config.setTrackingMode(TSConfig.TRACKING_MODE_GEOFENCE);
        enable();
        callback.onSuccess();
    }

    private void enable() {
        // ENABLEDCHANGE fires only on a real change from disabled. startTracking does nothing when
        // already tracking, so a repeated start only sets the mode.
        boolean wasEnabled = config.getEnabled();
        config.setEnabled(true);
        startTracking();
        if (!wasEnabled) events().fire(EventManager.ENABLEDCHANGE, true);
    }

    public void stop(TSCallback callback) {
        boolean wasEnabled = config.getEnabled();
        config.setEnabled(false);
        // stop clears the moving flag, the odometer's last point, the metrics history and lastFix.
        // The odometer total is kept, but the next session's first fix is not measured from this
        // session's last one.
        config.setIsMoving(false);
        stopTracking();
        odometer.clearLastLocation();
        metricsEngine.reset();
        lastFix = null;
        if (wasEnabled) events().fire(EventManager.ENABLEDCHANGE, false);
        callback.onSuccess();
    }

    private void startTracking() {
        // A second call would register a second set of updates and start a second heartbeat chain.
        if (tracking) return;
        tracking = true;
        // The monitor starts each session fresh, so the next checkGeofences does not rely on the
        // previous session's geofence state.
        geofenceMonitor.reset();
        // Updates come on the main looper with the configured minimum interval (ms) and distance
        // (m); each one reaches onFix.
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, config.geo().locationUpdateInterval,
                config.geo().distanceFilter, trackingListener, Looper.getMainLooper());
        double interval = config.app().heartbeatInterval;
        // heartbeatInterval is in seconds: 60 posts the first beat after 60000 ms. A value of 0 or
        // less posts none.
        if (interval > 0) handler.postDelayed(heartbeat, (long) (interval * 1000));
        showNotification();
        if (!config.activity().disableMotionActivityUpdates) requestActivityUpdates();
    }

    private void stopTracking() {
        if (!tracking) return;
        tracking = false;
        // A queued motionchange does not outlive the session.
        pendingMotionChange = false;
        locationManager().removeUpdates(trackingListener);
        handler.removeCallbacks(heartbeat);
        // Both motion timers are cancelled, so neither a stop nor a move can fire after tracking
        // ends.
        handler.removeCallbacks(stopTimeout);
        handler.removeCallbacks(motionTrigger);
        // Anchors are cleared so the next session measures its stationary and stop-wait distances
        // from new fixes.
        stationaryLocation = null;
        stopWaitLocation = null;
        // Rebuilt with the same action, package and request code as the request, so it matches the
        // registered PendingIntent. removeActivityUpdates needs that match, and cancel then
        // invalidates it.
        PendingIntent activityUpdates = activityUpdatesIntent();
        try {
            ActivityRecognition.getClient(context).removeActivityUpdates(activityUpdates);
        } catch (Throwable t) {
            TSLog.logger.warn("Activity recognition unavailable: " + t);
        }
        activityUpdates.cancel();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    // ---------------------------------------------------------------- locations

    /**
     * Each tracking fix: metrics → tracking filter (rejected ones dropped) → odometer → record →
     * geofences → onLocation → autoSync. While stationary, or in GEOFENCE mode, a fix only feeds
     * the geofences.
     */
    private void onFix(Location location) {
        // Stored before the enabled check, so changePace and geofence rechecks see the newest fix.
        lastFix = location;
        if (!config.getEnabled()) return;
        // Metrics compare this fix with the odometer's last point, which is absent right after
        // stop or on the first fix.
        EvaluationRequest request = metricsEngine.analyze(location, odometer.getLastLocation(), config.geo().distanceFilter);
        // The first fix after start, or after a changePace that had no fix, becomes the
        // motionchange record. It seeds the odometer's last point if evaluate left none, giving
        // the next fix a distance to measure from. It returns before the tracking filter, so this
        // fix cannot be rejected.
        if (pendingMotionChange) {
            pendingMotionChange = false;
            odometer.evaluate(location, 0, request);
            if (odometer.getLastLocation() == null) odometer.setLastLocation(location);
            fireMotionChange(location);
            checkGeofences(location);
            return;
        }
        // GEOFENCE mode builds no record; a fix the geofence filter rejects is not checked against
        // geofences either.
        if (!config.isLocationTrackingMode()) {
            if (geofenceFilter.evaluate(request).decision != FilterResult.Decision.REJECTED) checkGeofences(location);
            return;
        }
        // While stationary, fixes only feed geofences. The first becomes the anchor; a later one
        // farther than stationaryRadius switches to moving. With radius 25 m, a fix 40 m away
        // calls changePace(true), which records this same fix (already lastFix) as the moving
        // motionchange.
        if (!config.isMoving()) {
            checkGeofences(location);
            if (stationaryLocation == null) stationaryLocation = location;
            else if (location.distanceTo(stationaryLocation) > config.geo().stationaryRadius) changePace(true);
            return;
        }
        // A rejected fix is dropped entirely: no odometer step, no record, no geofence check, no
        // event, and no restart of the stop wait.
        FilterResult result = trackingFilter.evaluate(request);
        if (result.decision == FilterResult.Decision.REJECTED) {
            TSLog.logger.debug("Location rejected: " + result);
            return;
        }
        // The stop wait restarts only when a fix leaves stationaryRadius around where it began, so
        // jitter inside the radius lets it run out. With radius 25 m and stopTimeout 5, fixes
        // staying within 25 m of the wait point for 5 minutes engage stationary.
        if (stopWaitLocation == null || location.distanceTo(stopWaitLocation) > config.geo().stationaryRadius) {
            waitForStop(location);
        }
        // The odometer moves before the record is built, so the record carries the distance
        // including this fix.
        odometer.evaluate(location, 0, request);
        TSLocation tsLocation = buildLocation(location, "", null);
        if (config.persistence().persistsLocations()) persist(tsLocation);
        lastLocation = tsLocation;
        checkGeofences(location);
        events().fire(EventManager.LOCATION, LocationEvent.buildWithTSLocation(tsLocation));
        // Runs after the record is stored, so the new record counts toward the sync threshold.
        autoSync();
    }

    /**
     * Wraps a raw fix with the current motion flag, odometer, odometer error, activity and merged
     * extras; a JSON error while merging becomes an unchecked exception.
     */
    private TSLocation buildLocation(Location location, String event, JSONObject extras) {
        JSONObject merged;
        try {
            merged = withConfigExtras(extras);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new TSLocation(context, location, event, config.isMoving(), odometer.getOdometer(),
                odometer.getOdometerError(), merged, activityName, activityConfidence);
    }

    /** The persistence extras, overridden by a record's own. */
    private JSONObject withConfigExtras(JSONObject own) throws JSONException {
        // Copies the config extras through their JSON text, so putting the record's keys below
        // leaves the config's own object unchanged.
        JSONObject merged = new JSONObject(config.persistence().extras.toString());
        // On a shared key the record's value wins: config {a:1, b:2} with own {b:3} gives {a:1,
        // b:3}.
        if (own != null) {
            Iterator<String> keys = own.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, own.get(key));
            }
        }
        return merged;
    }

    private void persist(TSLocation location) {
        PersistenceState persistence = config.persistence();
        // Each insert passes the retention limits, in days and in records, along with the row.
        database().insertLocation(location.getUuid(), location.toJson(), persistence.maxDaysToPersist,
                persistence.maxRecordsToPersist);
    }

    private void autoSync() {
        // No sync without autoSync on and a non-empty URL.
        if (!config.http().autoSync || config.http().url.isEmpty()) return;
        // The threshold is at least 1, so 0 or less syncs after every stored record. With
        // threshold 5, sync starts once the store holds 5 or more.
        if (database().countLocations() >= Math.max(1, config.http().autoSyncThreshold)) {
            HttpService.getInstance(context).sync(null);
        }
    }

    /**
     * Records the motionchange at the fix, then arms the opposite transition. Moving drops any
     * pending move trigger and starts the wait for a stop; stationary drops the stop timer and
     * anchors here. config.isMoving must already hold the new state, since buildLocation reads it.
     */
    private void fireMotionChange(Location location) {
        TSLocation tsLocation = buildLocation(location, "motionchange", null);
        if (config.persistence().persistsLocations()) persist(tsLocation);
        lastLocation = tsLocation;
        if (config.isMoving()) {
            handler.removeCallbacks(motionTrigger);
            waitForStop(location);
        } else {
            handler.removeCallbacks(stopTimeout);
            stationaryLocation = location;
        }
        events().fire(EventManager.MOTIONCHANGE, LocationEvent.buildWithTSLocation(tsLocation));
    }

    /**
     * (Re)starts the wait for a stop at the given fix: stopTimeout minutes with no fix farther
     * than stationaryRadius from it engage the stationary state, unless stop detection is off.
     */
    private void waitForStop(Location at) {
        // Removing first keeps at most one stop timer pending.
        handler.removeCallbacks(stopTimeout);
        stopWaitLocation = at;
        // stopTimeout is in minutes, so 5 posts the timer after 300000 ms.
        if (!config.activity().disableStopDetection) handler.postDelayed(stopTimeout, config.geo().stopTimeout * 60000);
    }

    /** A stop: the stationary motion change at the last fix; with stopOnStationary, tracking stops. */
    private void onStopTimeout() {
        // The stationary motionchange is recorded at lastFix before a possible stop, which then
        // clears lastFix.
        changePace(false);
        if (config.activity().stopOnStationary) stop(NO_CALLBACK);
    }

    /**
     * Moving or stationary, with a motionchange location: the last fix, else the next one.
     */
    public void changePace(boolean isMoving) {
        // Ignored while disabled, so a stopped tracker gets no motion state and no record.
        if (!config.getEnabled()) {
            TSLog.logger.warn("changePace ignored: tracking is not enabled");
            return;
        }
        // The flag is stored and the odometer told before the record is built, so the motionchange
        // carries the new state.
        config.setIsMoving(isMoving);
        odometer.onMotionChange(isMoving);
        // With a known fix the record is made at once; otherwise onFix turns the next fix into it.
        if (lastFix != null) {
            pendingMotionChange = false;
            fireMotionChange(lastFix);
        } else {
            pendingMotionChange = true;
        }
    }

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        // Falls back to the platform's last known GPS fix when this instance has none.
        Location last = lastFix != null ? lastFix : locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // maximumAge is in ms: with 10000, a fix 4 s old is delivered at once without new updates.
        // A value of 0 always asks for fresh fixes.
        if (request.maximumAge > 0 && last != null && System.currentTimeMillis() - last.getTime() <= request.maximumAge) {
            deliver(last, request.persist, request.extras, request.callback);
            return;
        }
        // The one-element array lets both lambdas refer to the listener before it is assigned.
        List<Location> samples = new ArrayList<>();
        LocationListener[] listener = new LocationListener[1];
        // On timeout, an empty sample list reports LOCATION_ERROR_TIMEOUT; otherwise the most
        // accurate sample so far answers.
        Runnable timeout = () -> {
            locationManager().removeUpdates(listener[0]);
            if (samples.isEmpty()) request.callback.onError(LOCATION_ERROR_TIMEOUT);
            else answer(request, samples, best(samples));
        };
        listener[0] = location -> {
            samples.add(location);
            // A fix at or under desiredAccuracy metres ends the request and is the answer;
            // desiredAccuracy 0 disables this. Otherwise it ends after request.samples fixes (at
            // least 1) with the best. With desiredAccuracy 10 and samples 3: accuracies 30, 8
            // answer with 8 after two fixes; accuracies 30, 20, 25 answer with 20.
            boolean accurate = request.desiredAccuracy > 0 && location.getAccuracy() <= request.desiredAccuracy;
            if (accurate || samples.size() >= Math.max(1, request.samples)) {
                // Updates and timeout are both removed so the request answers only once.
                locationManager().removeUpdates(listener[0]);
                handler.removeCallbacks(timeout);
                answer(request, samples, accurate ? location : best(samples));
            }
        };
        // Interval and distance 0 ask for every fix; request.timeout is in seconds.
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener[0], Looper.getMainLooper());
        handler.postDelayed(timeout, request.timeout * 1000L);
    }

    /** Each sample but the answer reaches onLocation marked sample, unrecorded; then the answer. */
    private void answer(TSCurrentPositionRequest request, List<Location> samples, Location answer) {
        for (Location location : samples) {
            // Compared by identity, so only the chosen Location object is skipped.
            if (location == answer) continue;
            TSLocation sample = buildLocation(location, "", request.extras);
            sample.setSample(true);
            events().fire(EventManager.LOCATION, LocationEvent.buildWithTSLocation(sample));
        }
        deliver(answer, request.persist, request.extras, request.callback);
    }

    /**
     * A lower accuracy value is better. Ties keep the earlier sample because the comparison is
     * strict. Callers pass a non-empty list.
     */
    private static Location best(List<Location> samples) {
        Location best = samples.get(0);
        for (Location l : samples) if (l.getAccuracy() < best.getAccuracy()) best = l;
        return best;
    }

    /**
     * Stores the record only when both the request and the config ask for it. The callback gets
     * the record either way, and no LOCATION event fires.
     */
    private void deliver(Location location, boolean persist, JSONObject extras, TSLocationCallback callback) {
        TSLocation tsLocation = buildLocation(location, "", extras);
        if (persist && config.persistence().persistsLocations()) persist(tsLocation);
        callback.onLocation(LocationEvent.buildWithTSLocation(tsLocation));
    }

    /**
     * A fix every interval ms to the request's callback; a timeout without one reports
     * LOCATION_ERROR_TIMEOUT and the watch goes on.
     */
    public void watchPosition(TSWatchPositionRequest request) {
        Runnable[] timeout = new Runnable[1];
        // The timeout re-posts itself, so every request.timeout seconds without a fix reports the
        // error again.
        timeout[0] = () -> {
            request.callback.onError(LOCATION_ERROR_TIMEOUT);
            handler.postDelayed(timeout[0], request.timeout * 1000L);
        };
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix pushes the timeout back by a full period.
                handler.removeCallbacks(timeout[0]);
                handler.postDelayed(timeout[0], request.timeout * 1000L);
                deliver(location, request.persist, request.extras, request.callback);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Cancels the self-reposting timeout; stopWatchPosition calls this directly so the
                // timer ends with the watch.
                handler.removeCallbacks(timeout[0]);
            }
        };
        watches.add(listener);
        // interval is the minimum time between fixes in ms, with no minimum distance.
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener,
                Looper.getMainLooper());
        handler.postDelayed(timeout[0], request.timeout * 1000L);
    }

    /** Stops every watch. */
    public void stopWatchPosition(TSCallback callback) {
        // Each listener is removed from updates and its timeout cancelled through
        // onProviderDisabled.
        for (LocationListener listener : watches) {
            locationManager().removeUpdates(listener);
            listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
        }
        watches.clear();
        callback.onSuccess();
    }

    // ---------------------------------------------------------------- odometer

    public double getOdometer() {
        return odometer.getOdometer();
    }

    public double getOdometerError() {
        return odometer.getOdometerError();
    }

    /** Sets the odometer and answers with a location carrying it: the last fix, else the next. */
    public void setOdometer(double value, TSLocationCallback callback) {
        // Set first, so the answering location carries the new value.
        odometer.setOdometer(value);
        if (lastFix != null) {
            // The last fix answers at once and is not stored.
            deliver(lastFix, false, null, callback);
            return;
        }
        // Otherwise one fresh sample answers the same callback, also not stored.
        TSCurrentPositionRequest.Builder builder = new TSCurrentPositionRequest.Builder(context).setSamples(1);
        builder.setPersist(false);
        builder.setCallback(callback);
        getCurrentPosition(builder.build());
    }

    // ---------------------------------------------------------------- stored locations

    public void getLocations(TSGetLocationsCallback callback) {
        // Ascending unless the configured direction is exactly "DESC".
        callback.onSuccess(database().getLocations(!"DESC".equals(config.persistence().locationsOrderDirection), 0));
    }

    /**
     * Stores a record given by the app; it needs coords with latitude and longitude.
     */
    public void insertLocation(JSONObject params, TSInsertLocationCallback callback) {
        JSONObject coords = params.optJSONObject("coords");
        // A record needs coords with both latitude and longitude; anything else fails before
        // storing.
        if (coords == null || !coords.has("latitude") || !coords.has("longitude")) {
            callback.onFailure("Invalid location: coords with latitude and longitude are required");
            return;
        }
        try {
            // Works on a copy built from the JSON text, so the caller's object stays as given.
            JSONObject record = new JSONObject(params.toString());
            // A missing or empty uuid gets a random one; a given uuid is kept. Either way it is
            // the uuid returned to the callback.
            String uuid = record.optString("uuid", "");
            if (uuid.isEmpty()) uuid = UUID.randomUUID().toString();
            record.put("uuid", uuid);
            // A missing timestamp is set to the current time.
            if (!record.has("timestamp")) record.put("timestamp", TSLocation.formatTimestamp(System.currentTimeMillis()));
            // Config extras are merged under the record's own, as for tracked records.
            record.put("extras", withConfigExtras(record.optJSONObject("extras")));
            PersistenceState persistence = config.persistence();
            database().insertLocation(uuid, record, persistence.maxDaysToPersist, persistence.maxRecordsToPersist);
            callback.onSuccess(uuid);
        } catch (JSONException e) {
            callback.onFailure("Invalid location: " + e.getMessage());
        }
    }

    public void sync(TSSyncCallback callback) {
        HttpService.getInstance(context).sync(callback);
    }

    public int getCount() {
        return database().countLocations();
    }

    public void destroyLocation(String uuid) {
        database().deleteLocation(uuid);
    }

    public void destroyLocations() {
        database().deleteAllLocations();
    }

    public void destroyLocations(TSCallback callback) {
        database().deleteAllLocations();
        callback.onSuccess();
    }

    // ---------------------------------------------------------------- geofences

    public void addGeofence(TSGeofence geofence, TSCallback callback) {
        // A single geofence goes through the same all-or-none validation.
        List<TSGeofence> list = new ArrayList<>();
        list.add(geofence);
        addGeofences(list, callback);
    }

    /** All or none: an invalid geofence fails the call with its reason. */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        // Every geofence is validated before any is stored, so one invalid entry stores none; the
        // first error found is reported.
        for (TSGeofence geofence : geofences) {
            String error = geofence.validate();
            if (error != null) {
                callback.onFailure(error);
                return;
            }
        }
        // After storing, geofences are re-checked once for the whole batch.
        for (TSGeofence geofence : geofences) database().putGeofence(geofence);
        geofencesChanged();
        callback.onSuccess();
    }

    public void geofenceExists(String identifier, TSGeofenceExistsCallback callback) {
        callback.onResult(database().getGeofence(identifier) != null);
    }

    public void getGeofence(String identifier, TSGetGeofenceCallback callback) {
        TSGeofence geofence = database().getGeofence(identifier);
        if (geofence == null) callback.onFailure("Geofence not found: " + identifier);
        else callback.onSuccess(geofence);
    }

    public void getGeofences(TSGetGeofencesCallback callback) {
        callback.onSuccess(database().getGeofences());
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // Zero deleted rows means the identifier was unknown; no recheck follows.
        if (database().deleteGeofence(identifier) == 0) {
            callback.onFailure("Geofence not found: " + identifier);
            return;
        }
        geofencesChanged();
        callback.onSuccess();
    }

    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        // Unknown identifiers are skipped without failure here, unlike removeGeofence.
        for (String identifier : identifiers) database().deleteGeofence(identifier);
        geofencesChanged();
        callback.onSuccess();
    }

    public void removeGeofences(TSCallback callback) {
        database().deleteAllGeofences();
        geofencesChanged();
        callback.onSuccess();
    }

    /** Geofences added or removed near the device are reported as the next fix would. */
    private void geofencesChanged() {
        // Only while enabled and with a known fix; otherwise the next fix handles the new set.
        if (config.getEnabled() && lastFix != null) checkGeofences(lastFix);
    }

    private void checkGeofences(Location location) {
        // Every stored geofence is read from the database on each call and handed to the monitor
        // with the proximity radius and the initial-trigger flag; results come back through the
        // listener.
        geofenceMonitor.onLocation(database().getGeofences(), location, config.geo().geofenceProximityRadius,
                config.geo().geofenceInitialTriggerEntry, new GeofenceMonitor.Listener() {
                    @Override
                    public void onTransition(TSGeofence geofence, String action, Location at) {
                        // The transition record is placed at the triggering fix, with the
                        // geofence's extras over the config extras.
                        TSLocation tsLocation = buildLocation(at, "geofence", geofence.getExtras());
                        try {
                            // The geofence entry carries the record's own timestamp; absent extras
                            // become an empty object.
                            tsLocation.setGeofence(new JSONObject()
                                    .put("identifier", geofence.getIdentifier())
                                    .put("action", action)
                                    .put("timestamp", tsLocation.getTimestamp())
                                    .put("extras", geofence.getExtras() == null ? new JSONObject() : geofence.getExtras()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        // Stored and synced only when geofence records are persisted; the event
                        // fires either way.
                        if (config.persistence().persistsGeofences()) {
                            persist(tsLocation);
                            autoSync();
                        }
                        events().fire(EventManager.GEOFENCE,
                                new GeofenceEvent(geofence, action, LocationEvent.buildWithTSLocation(tsLocation)));
                    }

                    @Override
                    public void onProximityChange(List<TSGeofence> activated, List<String> deactivated) {
                        events().fire(EventManager.GEOFENCESCHANGE, new GeofencesChangeEvent(activated, deactivated));
                    }
                });
    }

    // ---------------------------------------------------------------- schedule, heartbeat

    /**
     * Follows app.schedule from now on: tracking on inside an entry, off outside, re-checked at
     * each boundary. False (nothing started) for an empty schedule.
     */
    public boolean startSchedule() {
        // An empty schedule is rejected without touching the scheduler flag.
        if (new Schedule(config.app().schedule).isEmpty()) {
            TSLog.logger.warn("startSchedule: no schedule entries");
            return false;
        }
        // The flag is stored first, so ready resumes the schedule later; the schedule is then
        // evaluated at once.
        config.setSchedulerEnabled(true);
        evaluateSchedule();
        return true;
    }

    public void stopSchedule() {
        config.setSchedulerEnabled(false);
        handler.removeCallbacks(scheduleBoundary);
    }

    private void evaluateSchedule() {
        // Any pending boundary timer is dropped, so only one remains.
        handler.removeCallbacks(scheduleBoundary);
        Schedule schedule = new Schedule(config.app().schedule);
        long now = System.currentTimeMillis();
        boolean active = schedule.isActive(now);
        // Tracking is changed only on a mismatch; inside an entry, start() also puts tracking in
        // LOCATION mode.
        if (active && !config.getEnabled()) start(NO_CALLBACK);
        else if (!active && config.getEnabled()) stop(NO_CALLBACK);
        // SCHEDULE fires at every evaluation, carrying the config as JSON.
        events().fire(EventManager.SCHEDULE, new ScheduleEvent(config.toJson(false)));
        // nextBoundary of 0 or less means no later boundary. At 10:00 with the next boundary at
        // 12:30, the re-check is posted 9000000 ms later.
        long next = schedule.nextBoundary(now);
        if (next > 0) handler.postDelayed(scheduleBoundary, next - now);
    }

    /** Fires while stationary; an interval of 0 or less stops it. */
    private void onHeartbeat() {
        // The interval is read anew at each beat, so a changed value applies from the next one:
        // 1.5 re-posts after 1500 ms. Beats continue while moving but fire no event then.
        double interval = config.app().heartbeatInterval;
        if (interval <= 0) return;
        if (!config.isMoving()) events().fire(EventManager.HEARTBEAT, new HeartbeatEvent(lastLocation));
        handler.postDelayed(heartbeat, (long) (interval * 1000));
    }

    // ---------------------------------------------------------------- notification

    private void showNotification() {
        NotificationState n = config.app().notification();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created each time the notification is shown; creating an existing channel
        // id again updates its name and description.
        NotificationChannel channel = new NotificationChannel(n.channelId, n.channelName, n.importance);
        channel.setDescription(n.channelDescription);
        nm.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(context, n.channelId)
                .setContentTitle(n.title)
                .setContentText(n.text)
                .setOngoing(n.sticky)
                .setPriority(n.priority)
                .setSmallIcon(n.smallIcon.isEmpty() ? android.R.drawable.ic_menu_mylocation : resource(n.smallIcon));
        // Icons are given as "type/name" resource names and resolved by resource; an empty color
        // leaves the default.
        if (!n.largeIcon.isEmpty()) builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resource(n.largeIcon)));
        if (!n.color.isEmpty()) builder.setColor(Color.parseColor(n.color));
        // A tap opens the app's launch activity, or the class named by tapActivity when set. With
        // no intent, the notification has no tap action.
        if (n.allowTap) {
            Intent tap = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (n.tapActivity != null && !n.tapActivity.isEmpty()) {
                tap = new Intent().setClassName(context, n.tapActivity);
            }
            if (tap != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        // Request codes i + 1 keep each button's PendingIntent apart from the others and from the
        // tap intent's 0. Intents differing only in extras would otherwise share one
        // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its label.
        for (int i = 0; i < n.actions.size(); i++) {
            String action = n.actions.get(i);
            Intent intent = new Intent(ACTION_NOTIFICATION).setPackage(context.getPackageName()).putExtra(EXTRA_ACTION, action);
            PendingIntent pi = PendingIntent.getBroadcast(context, i + 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, action, pi).build());
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /** "drawable/name" or "mipmap/name" of the app; a system icon when it has none. */
    private int resource(String name) {
        // Splits on the first slash: "drawable/ic_x" looks up ic_x of type drawable. A name
        // without a slash, or one not found (id 0), falls back to the system location icon.
        String[] parts = name.split("/", 2);
        int id = parts.length == 2
                ? context.getResources().getIdentifier(parts[1], parts[0], context.getPackageName()) : 0;
        return id != 0 ? id : android.R.drawable.ic_menu_mylocation;
    }

    // ---------------------------------------------------------------- activity recognition

    private PendingIntent activityUpdatesIntent() {
        // The same intent and request code 0 identify this PendingIntent both when requesting and
        // when removing updates. It is mutable because the recognition service adds the result to
        // it.
        Intent intent = new Intent(ACTION_ACTIVITY_RESULT).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private void requestActivityUpdates() {
        PendingIntent pi = activityUpdatesIntent();
        try {
            // activityRecognitionInterval is cast to long ms; a failed request is only logged, as
            // is an unavailable client.
            ActivityRecognition.getClient(context)
                    .requestActivityUpdates((long) config.activity().activityRecognitionInterval, pi)
                    .addOnFailureListener(e -> TSLog.logger.warn("Activity recognition request failed: " + e));
        } catch (Throwable t) {
            TSLog.logger.warn("Activity recognition unavailable: " + t);
        }
    }

    /**
     * A result whose most probable activity reaches the minimum confidence and differs from the
     * last fires activitychange; one of triggerActivities engages moving after motionTriggerDelay
     * ms, unless still comes meanwhile; still while moving starts the wait for a stop.
     */
    private void onActivityResult(Intent intent) {
        // Results below the minimum confidence, or naming the current activity, are ignored. With
        // minimum 75: walking at 60 is dropped; walking at 80 after still fires once; a second
        // walking result fires nothing.
        if (config.activity().disableMotionActivityUpdates) return;
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) return;
        DetectedActivity detected = result.getMostProbableActivity();
        if (detected.getConfidence() < config.activity().minimumActivityRecognitionConfidence) return;
        String name = activityName(detected.getType());
        if (name.equals(activityName)) return;
        activityName = name;
        activityConfidence = detected.getConfidence();
        events().fire(EventManager.ACTIVITYCHANGE, new ActivityChangeEvent(name, activityConfidence));
        // activitychange fires even while disabled; motion changes do not.
        if (!config.getEnabled()) return;
        // still cancels a pending move. If moving with no stop timer pending, the wait for a stop
        // starts at lastFix.
        if ("still".equals(name)) {
            handler.removeCallbacks(motionTrigger);
            if (config.isMoving() && !handler.hasCallbacks(stopTimeout)) waitForStop(lastFix);
        } else if (!config.isMoving() && isTrigger(name) && !handler.hasCallbacks(motionTrigger)) {
            handler.postDelayed(motionTrigger, Math.max(0, config.activity().motionTriggerDelay));
        }
    }

    /**
     * still and unknown never trigger. An empty triggerActivities list lets every other activity
     * trigger. Otherwise names match after trimming: "walking, running" matches running.
     */
    private boolean isTrigger(String name) {
        if ("still".equals(name) || "unknown".equals(name)) return false;
        String triggers = config.activity().triggerActivities.trim();
        if (triggers.isEmpty()) return true;
        for (String trigger : triggers.split(",")) if (trigger.trim().equals(name)) return true;
        return false;
    }

    /**
     * Any type not listed maps to unknown, which never triggers motion.
     */
    private static String activityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "in_vehicle";
            case DetectedActivity.ON_BICYCLE: return "on_bicycle";
            case DetectedActivity.ON_FOOT: return "on_foot";
            case DetectedActivity.STILL: return "still";
            case DetectedActivity.WALKING: return "walking";
            case DetectedActivity.RUNNING: return "running";
            default: return "unknown";
        }
    }

    // ---------------------------------------------------------------- permissions, providers

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** PermissionStatus value: 3 ALWAYS, 4 WHEN_IN_USE, 2 DENIED. */
    private int permissionStatus() {
        // Neither fine nor coarse means denied; with either, background location decides between
        // always and when in use.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) return 2;
        return granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? 3 : 4;
    }

    /** AccuracyAuthorization value: 0 FULL, 1 REDUCED. */
    private int accuracyAuthorization() {
        // Fine location means full accuracy; coarse only, or none, counts as reduced.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) ? 0 : 1;
    }

    public LocationProviderChangeEvent getProviderState() {
        LocationManager lm = locationManager();
        return new LocationProviderChangeEvent(lm.isLocationEnabled(), lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER), permissionStatus(), accuracyAuthorization());
    }

    /**
     * Answers at once when the permission is held, else through PermissionActivity: granted → its
     * status, refused → DENIED to onFailure.
     */
    public void requestPermission(TSRequestPermissionCallback callback) {
        // Any status but denied answers at once; only denied opens the request.
        int status = permissionStatus();
        if (status != 2) {
            callback.onSuccess(status);
            return;
        }
        askPermissions(callback, false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestTemporaryFullAccuracy(String purpose, TSRequestPermissionCallback callback) {
        // Full accuracy already held answers 0 at once; the purpose is only logged.
        if (accuracyAuthorization() == 0) {
            callback.onSuccess(0);
            return;
        }
        TSLog.logger.info("Full accuracy requested: " + purpose);
        askPermissions(callback, true, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void askPermissions(TSRequestPermissionCallback callback, boolean accuracy, String... permissions) {
        // One pending request is kept; a second ask before the answer replaces the callback, and
        // the first is not called.
        pendingPermission = callback;
        pendingAccuracyRequest = accuracy;
        Intent intent = new Intent(context, PermissionActivity.class).putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** PermissionActivity's answer to the pending request. */
    void onPermissionResult() {
        // The callback is taken and cleared first, so a repeated result answers only once.
        TSRequestPermissionCallback callback = pendingPermission;
        pendingPermission = null;
        if (callback == null) return;
        // Judged from the permissions held now. An accuracy request passes on fine location; any
        // other passes on a non-denied status.
        if (pendingAccuracyRequest) {
            if (accuracyAuthorization() == 0) callback.onSuccess(0);
            else callback.onFailure(1);
        } else {
            int status = permissionStatus();
            if (status != 2) callback.onSuccess(status);
            else callback.onFailure(status);
        }
    }

    // ---------------------------------------------------------------- device

    public boolean isPowerSaveMode() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not in power save.
        return pm != null && pm.isPowerSaveMode();
    }

    /**
     * Holds a wake lock for the task until stopBackgroundTask, or BACKGROUND_TASK_TIMEOUT, which
     * cancels it.
     */
    public void startBackgroundTask(TSBackgroundTaskCallback callback) {
        // Ids count up from 1 within this instance.
        int taskId = ++lastTaskId;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        // Acquired with the same timeout, so the platform releases the lock after 180000 ms even
        // if the task is never stopped.
        wakeLock.acquire(BACKGROUND_TASK_TIMEOUT);
        tasks.put(taskId, wakeLock);
        // Posted with the wake lock as token, so release removes it with
        // removeCallbacksAndMessages(wakeLock). onCancel fires only if the task was still
        // registered, that is, not stopped first.
        handler.postDelayed(() -> {
            if (release(taskId)) {
                TSLog.logger.warn("Background task " + taskId + " timed out");
                callback.onCancel(taskId);
            }
        }, wakeLock, BACKGROUND_TASK_TIMEOUT);
        callback.onStart(taskId);
    }

    public void stopBackgroundTask(int taskId) {
        release(taskId);
    }

    private boolean release(int taskId) {
        // Removing the entry first makes release idempotent. isHeld skips a lock its own timeout
        // has already released, since releasing an unheld reference-counted lock throws.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock == null) return false;
        handler.removeCallbacksAndMessages(wakeLock);
        if (wakeLock.isHeld()) wakeLock.release();
        return true;
    }

    public void startTone(int tone) {
        // Each call makes a new generator at volume 100 and plays the tone for 500 ms.
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(tone, 500);
    }

    // ---------------------------------------------------------------- listeners

    public EventManager.Subscription onLocation(TSLocationCallback callback) {
        // The cast picks the LocationEvent listener type for subscribe; onMotionChange below does
        // the same on MOTIONCHANGE.
        return events().subscribe(EventManager.LOCATION, (EventManager.EventListener<LocationEvent>) callback::onLocation);
    }

    public EventManager.Subscription onMotionChange(TSLocationCallback callback) {
        return events().subscribe(EventManager.MOTIONCHANGE, (EventManager.EventListener<LocationEvent>) callback::onLocation);
    }

    public EventManager.Subscription onActivityChange(EventManager.EventListener<ActivityChangeEvent> listener) {
        return events().subscribe(EventManager.ACTIVITYCHANGE, listener);
    }

    public EventManager.Subscription onConnectivityChange(EventManager.EventListener<ConnectivityChangeEvent> listener) {
        return events().subscribe(EventManager.CONNECTIVITYCHANGE, listener);
    }

    public EventManager.Subscription onEnabledChange(EventManager.EventListener<Boolean> listener) {
        return events().subscribe(EventManager.ENABLEDCHANGE, listener);
    }

    public EventManager.Subscription onGeofence(EventManager.EventListener<GeofenceEvent> listener) {
        return events().subscribe(EventManager.GEOFENCE, listener);
    }

    public EventManager.Subscription onGeofencesChange(EventManager.EventListener<GeofencesChangeEvent> listener) {
        return events().subscribe(EventManager.GEOFENCESCHANGE, listener);
    }

    public EventManager.Subscription onHeartbeat(EventManager.EventListener<HeartbeatEvent> listener) {
        return events().subscribe(EventManager.HEARTBEAT, listener);
    }

    public EventManager.Subscription onHttp(EventManager.EventListener<HttpResponse> listener) {
        return events().subscribe(EventManager.HTTP, listener);
    }

    public EventManager.Subscription onNotificationAction(EventManager.EventListener<String> listener) {
        return events().subscribe(EventManager.NOTIFICATIONACTION, listener);
    }

    public EventManager.Subscription onPowerSaveChange(EventManager.EventListener<Boolean> listener) {
        return events().subscribe(EventManager.POWERSAVECHANGE, listener);
    }

    public EventManager.Subscription onLocationProviderChange(EventManager.EventListener<LocationProviderChangeEvent> listener) {
        return events().subscribe(EventManager.PROVIDERCHANGE, listener);
    }

    public EventManager.Subscription onSchedule(EventManager.EventListener<ScheduleEvent> listener) {
        return events().subscribe(EventManager.SCHEDULE, listener);
    }

    public void removeListeners() {
        events().removeListeners();
    }
}
