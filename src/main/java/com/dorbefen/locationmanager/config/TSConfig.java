/*
 * Holds the seven configuration sections and five tracking-state flags for one application
 * context, reads both from SharedPreferences when built, and writes them back as JSON strings
 * under separate keys. Sections change only as a group through apply(), normally reached from
 * Editor.commit(), which stores them and then runs the registered change listeners. State flags
 * change one at a time through their setters, and each setter rewrites the whole state string.
 * toJson() merges sections and state into one object, and the constructor compares a derived boot
 * time with the stored one to tell whether the device restarted.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.ConfigState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.config.state.PersistenceState;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The configuration and the tracking state, one per application, stored as JSON in
 * SharedPreferences so that both survive a restart.
 */
public class TSConfig {
    /**
     * Values kept in trackingMode; isLocationTrackingMode() is true only for 1.
     */
    public static final int TRACKING_MODE_GEOFENCE = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    private static final String PREFS_NAME = "ts_config";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_STATE = "state";
    private static final String KEY_BOOT_TIME = "boot_time";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final boolean deviceRebooted;
    /**
     * A copy-on-write list lets apply() iterate the listeners while another thread adds one, with
     * no lock and no ConcurrentModificationException.
     */
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    /**
     * Defaults used when nothing is stored or a section key is missing; loadSections() changes
     * these objects in place.
     */
    private AppState app = new AppState();
    private ActivityState activity = new ActivityState();
    private AuthState auth = new AuthState();
    private GeoState geo = new GeoState();
    private HttpState http = new HttpState();
    private LoggerState logger = new LoggerState();
    private PersistenceState persistence = new PersistenceState();

    /**
     * Tracking state, stored under its own key so a setter never rewrites the sections.
     */
    private boolean enabled = false;
    private boolean moving = false;
    private int trackingMode = TRACKING_MODE_LOCATION;
    private boolean schedulerEnabled = false;
    private boolean firstBoot = true;

    /**
     * One instance per application: a new application context gets a new instance, read from its
     * own preferences.
     */
    public static synchronized TSConfig getInstance(Context context) {
        // All activities and services of one app share one application context, so they get the
        // same instance.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new TSConfig(appContext);
            // TSLog is given the new context each time the instance is replaced.
            TSLog.setContext(appContext);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // Sections are read first, so if the state string fails to parse, the loaded sections
            // stay and all five flags keep their defaults.
            String config = preferences.getString(KEY_CONFIG, null);
            if (config != null) loadSections(new JSONObject(config));
            String state = preferences.getString(KEY_STATE, null);
            if (state != null) {
                JSONObject json = new JSONObject(state);
                // The opt getters fall back to the given default when a key is missing or its
                // value can't be converted, so a stored string with fewer keys still loads.
                enabled = json.optBoolean("enabled", false);
                moving = json.optBoolean("isMoving", false);
                trackingMode = json.optInt("trackingMode", TRACKING_MODE_LOCATION);
                schedulerEnabled = json.optBoolean("schedulerEnabled", false);
                firstBoot = json.optBoolean("isFirstBoot", true);
            }
        } catch (JSONException e) {
            Log.w(TSLog.TAG, "Stored config unreadable, defaults used: " + e.getMessage());
        }
        // The boot time moves only when the device restarts (allowing for clock noise).
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // On the first run nothing is stored, so the default equals bootTime and deviceRebooted
        // comes out false.
        long storedBootTime = preferences.getLong(KEY_BOOT_TIME, bootTime);
        // Example: stored 5,000,000 and computed 5,000,040 gives a difference of 40, so no reboot;
        // computed 9,000,000 after a restart gives 4,000,000 > 10000, so a reboot; a wall-clock
        // change of more than 10 s gives the same result.
        deviceRebooted = Math.abs(bootTime - storedBootTime) > 10000;
        // Overwritten by every construction, so the comparison is always against the previous
        // instance's value; this write is asynchronous, unlike the commit() calls used for config
        // and state.
        preferences.edit().putLong(KEY_BOOT_TIME, bootTime).apply();
    }

    public AppState app() { return app; }
    public ActivityState activity() { return activity; }
    public AuthState auth() { return auth; }
    public GeoState geo() { return geo; }
    public HttpState http() { return http; }
    public LoggerState logger() { return logger; }
    public PersistenceState persistence() { return persistence; }

    /**
     * Each call starts from fresh copies of the current sections.
     */
    public Editor edit() {
        return new Editor(this);
    }

    /**
     * Takes the sections an editor changed, stores them and tells the listeners.
     */
    public void apply(AppState app, ActivityState activity, AuthState auth, GeoState geo, HttpState http,
                      LoggerState logger, PersistenceState persistence) {
        synchronized (this) {
            // The objects passed in become the live sections themselves; they are not copied
            // again.
            this.app = app;
            this.activity = activity;
            this.auth = auth;
            this.geo = geo;
            this.http = http;
            this.logger = logger;
            this.persistence = persistence;
            // Stored inside the lock, so two concurrent apply() calls write their sections in the
            // same order they assign them.
            persistSections();
        }
        // Listeners run on the calling thread after the lock is released, so other threads can
        // read or set state while the listeners work.
        for (Runnable listener : changeListeners) listener.run();
    }

    /**
     * Brings back the default settings; the tracking state is kept.
     */
    public void reset() {
        // Fresh defaults go through apply(), so they are stored and the listeners run just as for
        // an edit.
        apply(new AppState(), new ActivityState(), new AuthState(), new GeoState(), new HttpState(),
                new LoggerState(), new PersistenceState());
    }

    public void addChangeListener(Runnable listener) { changeListeners.add(listener); }

    public boolean getEnabled() { return enabled; }
    public boolean isMoving() { return moving; }
    public int getTrackingMode() { return trackingMode; }
    public boolean getSchedulerEnabled() { return schedulerEnabled; }
    public boolean isFirstBoot() { return firstBoot; }
    public boolean isLocationTrackingMode() { return trackingMode == TRACKING_MODE_LOCATION; }
    public boolean didDeviceReboot() { return deviceRebooted; }
    /**
     * Asks BackgroundGeolocation on every call; nothing is cached here.
     */
    public double getOdometerError() { return BackgroundGeolocation.getInstance(context).getOdometerError(); }

    /**
     * Each setter rewrites all five flags with commit(), which returns only after the write.
     */
    public synchronized void setEnabled(boolean value) { enabled = value; persistState(); }
    public synchronized void setIsMoving(boolean value) { moving = value; persistState(); }
    public synchronized void setTrackingMode(int value) { trackingMode = value; persistState(); }
    public synchronized void setSchedulerEnabled(boolean value) { schedulerEnabled = value; persistState(); }
    public synchronized void setFirstBoot(boolean value) { firstBoot = value; persistState(); }

    /**
     * The sections and the tracking state.
     *
     * @param redact Not read.
     */
    public Map<String, Object> toMap(boolean redact) {
        // Built from toJson(), so it takes the same lock and has the same keys.
        return Util.toMap(toJson(redact));
    }

    /**
     * The sections and the tracking state.
     *
     * @param redact Not read.
     */
    public synchronized JSONObject toJson(boolean redact) {
        try {
            JSONObject json = sectionsJson();
            // State keys sit at the top level beside the section keys; none of the names clash.
            for (Map.Entry<String, Object> e : stateMap().entrySet()) json.put(e.getKey(), e.getValue());
            return json;
        } catch (JSONException e) {
            // The checked JSONException is wrapped as unchecked, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    private JSONObject sectionsJson() throws JSONException {
        return new JSONObject()
                .put("app", app.toJson())
                .put("activity", activity.toJson())
                .put("authorization", auth.toJson())
                .put("geolocation", geo.toJson())
                .put("http", http.toJson())
                .put("logger", logger.toJson())
                .put("persistence", persistence.toJson());
    }

    private void loadSections(JSONObject json) {
        // The two arrays are parallel: names[i] is the key for sections[i], the same keys
        // sectionsJson() writes, so stored config reads back into the right section.
        ConfigState[] sections = {app, activity, auth, geo, http, logger, persistence};
        String[] names = {"app", "activity", "authorization", "geolocation", "http", "logger", "persistence"};
        for (int i = 0; i < sections.length; i++) {
            JSONObject section = json.optJSONObject(names[i]);
            // A section that is missing or not an object keeps its defaults.
            if (section != null) sections[i].load(section);
        }
    }

    private Map<String, Object> stateMap() {
        // Insertion order keeps the output stable; the keys must match those the constructor reads
        // back.
        Map<String, Object> state = new java.util.LinkedHashMap<>();
        state.put("enabled", enabled);
        state.put("isMoving", moving);
        state.put("trackingMode", trackingMode);
        state.put("schedulerEnabled", schedulerEnabled);
        state.put("isFirstBoot", firstBoot);
        return state;
    }

    private void persistSections() {
        try {
            // commit() writes synchronously, so the config is stored before listeners run.
            preferences.edit().putString(KEY_CONFIG, sectionsJson().toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void persistState() {
        preferences.edit().putString(KEY_STATE, new JSONObject(stateMap()).toString()).commit();
    }
}
