/*
 * Describes an immutable circular geofence: its centre, its radius, which transitions to report,
 * the dwell delay and optional extras. Instances are made only through Builder, either directly or
 * by fromJson. validate reports the first rule a geofence breaks, and toJson writes the keys that
 * fromJson reads.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region to monitor.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    /**
     * Compared by GeofenceMonitor with Location.distanceBetween, so it is in metres.
     */
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    private TSGeofence(Builder b) {
        identifier = b.identifier;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    /** Milliseconds inside before DWELL. */
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    /**
     * @return why this geofence cannot be monitored, or null when it can.
     */
    public String validate() {
        // Checks run in order and the first failure is returned; this check also catches the empty
        // string fromJson gives for a missing identifier.
        if (identifier == null || identifier.isEmpty()) return "Geofence identifier is required";
        // The comparison is negated so that NaN fails along with 0 and negative values; fromJson
        // yields NaN for a missing or non-numeric radius.
        if (!(radius > 0)) return "Geofence radius must be greater than 0: " + identifier;
        // NaN fails here the same way. The bounds are inclusive, so -90 and 90 pass.
        if (!(latitude >= -90 && latitude <= 90)) return "Geofence latitude out of range: " + identifier;
        if (!(longitude >= -180 && longitude <= 180)) return "Geofence longitude out of range: " + identifier;
        return null;
    }

    public JSONObject toJson() {
        try {
            // Null extras become JSONObject.NULL, so the key is written rather than dropped.
            return new JSONObject()
                    .put("identifier", identifier)
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .put("radius", radius)
                    .put("notifyOnEntry", notifyOnEntry)
                    .put("notifyOnExit", notifyOnExit)
                    .put("notifyOnDwell", notifyOnDwell)
                    .put("loiteringDelay", loiteringDelay)
                    .put("extras", extras == null ? JSONObject.NULL : extras);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Missing keys take the opt defaults: an empty identifier, NaN coordinates and radius, false
     * for all three notify flags, a delay of 0 and null extras. validate then rejects the empty
     * identifier and the NaN values.
     */
    public static TSGeofence fromJson(JSONObject json) {
        return new Builder()
                .setIdentifier(json.optString("identifier"))
                .setLatitude(json.optDouble("latitude"))
                .setLongitude(json.optDouble("longitude"))
                .setRadius((float) json.optDouble("radius"))
                .setNotifyOnEntry(json.optBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.optBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.optBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.optInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"))
                .build();
    }

    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * The Builder reports entry and exit but not dwell by default, with a delay of 0 ms;
         * fromJson differs, because absent flags there read false.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(int loiteringDelay) { this.loiteringDelay = loiteringDelay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        /**
         * build does not validate; call validate on the result.
         */
        public TSGeofence build() { return new TSGeofence(this); }
    }
}
