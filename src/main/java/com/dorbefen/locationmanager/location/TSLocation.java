/*
 * Takes a snapshot of a fix with everything recorded alongside it and turns it into JSON. The
 * constructor copies the Location and reads battery level and charging state once, from the sticky
 * battery broadcast. Those two values therefore belong to construction time, while age is computed
 * again at each toJson call. The sample, geofence and provider setters add optional parts after
 * construction, and toJson includes whatever they hold at the time it runs.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A location as the library records it: the fix with its uuid, time, motion state, odometer,
 * activity, battery and extras.
 */
public class TSLocation {
    private final Location location;
    /**
     * A fresh random uuid per instance, so two TSLocations built from the same fix get different
     * uuids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final String event;
    private final boolean moving;
    private final double odometer;
    private final double odometerError;
    private final JSONObject extras;
    private final String activityType;
    private final int activityConfidence;
    private final float batteryLevel;
    private final boolean charging;
    /**
     * Unlike the fields above, these three can change after construction; toJson reads their
     * current values.
     */
    private boolean sample;
    private JSONObject geofence;
    private JSONObject provider;

    /**
     * @param event "" for a tracking location, else "motionchange", "geofence", "heartbeat" ...
     */
    public TSLocation(Context context, Location location, String event, boolean moving, double odometer,
                      double odometerError, JSONObject extras, String activityType, int activityConfidence) {
        // Copied, so later changes to the caller's Location do not alter this record.
        this.location = new Location(location);
        this.event = event;
        this.moving = moving;
        this.odometer = odometer;
        this.odometerError = odometerError;
        this.extras = extras;
        this.activityType = activityType;
        this.activityConfidence = activityConfidence;
        // A null receiver only returns the current sticky ACTION_BATTERY_CHANGED intent and
        // registers nothing; the intent can be null, and the lines below then fall back to -1 and
        // not charging.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A fraction from 0 to 1: level 45 of scale 100 gives 0.45. A missing intent or a scale
        // that is not positive gives -1, which also avoids dividing by zero.
        batteryLevel = (level >= 0 && scale > 0) ? level / (float) scale : -1f;
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // FULL counts as charging, so a device plugged in at full charge reports is_charging true;
        // an unknown status reports false.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public Location getLocation() { return location; }
    public String getUuid() { return uuid; }
    public String getEvent() { return event; }
    public boolean isMoving() { return moving; }
    public double getOdometer() { return odometer; }
    public double getOdometerError() { return odometerError; }
    public JSONObject getExtras() { return extras; }
    public String getTimestamp() { return formatTimestamp(location.getTime()); }

    /** A sample is a fix taken while waiting for a better one; it is not recorded. */
    public void setSample(boolean sample) { this.sample = sample; }

    /** Marks this location as the trigger of a geofence transition. */
    public void setGeofence(JSONObject geofence) { this.geofence = geofence; }

    /** The provider state of a providerchange record. */
    public void setProvider(JSONObject provider) { this.provider = provider; }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe; the output is
     * always UTC, with milliseconds and a literal Z.
     */
    public static String formatTimestamp(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public JSONObject toJson() {
        try {
            // -1 marks any of accuracy, speed, heading or altitude that the fix lacks.
            JSONObject coords = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -1)
                    .put("speed", location.hasSpeed() ? location.getSpeed() : -1)
                    .put("heading", location.hasBearing() ? location.getBearing() : -1)
                    .put("altitude", location.hasAltitude() ? location.getAltitude() : -1);
            // age is milliseconds from the fix time to this call, so serializing the same record
            // later gives a larger age. mock uses isMock from API 31 on and isFromMockProvider
            // before it. A null extras becomes an empty object.
            JSONObject json = new JSONObject()
                    .put("uuid", uuid)
                    .put("timestamp", getTimestamp())
                    .put("age", System.currentTimeMillis() - location.getTime())
                    .put("event", event)
                    .put("is_moving", moving)
                    .put("odometer", odometer)
                    .put("mock", Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider())
                    .put("sample", sample)
                    .put("coords", coords)
                    .put("activity", new JSONObject().put("type", activityType).put("confidence", activityConfidence))
                    .put("battery", new JSONObject().put("level", batteryLevel).put("is_charging", charging))
                    .put("extras", extras == null ? new JSONObject() : extras);
            // These keys are left out entirely, not written as null, while their setters have not
            // been called.
            if (geofence != null) json.put("geofence", geofence);
            if (provider != null) json.put("provider", provider);
            return json;
        } catch (JSONException e) {
            // put throws JSONException for a NaN or infinite number, such as a NaN coordinate, and
            // here that becomes an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
