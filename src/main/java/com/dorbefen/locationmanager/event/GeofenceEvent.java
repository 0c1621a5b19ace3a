/*
 * Pairs a geofence with a transition action and the location event that caused it, and serializes
 * them into JSON with identifier, action, extras and the nested location. toMap converts that same
 * JSON through Util.toMap, so both forms share one layout.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A geofence transition: ENTER, EXIT or DWELL, with the location that caused it.
 */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final String action;
    private final LocationEvent locationEvent;

    public GeofenceEvent(TSGeofence geofence, String action, LocationEvent locationEvent) {
        this.geofence = geofence;
        this.action = action;
        this.locationEvent = locationEvent;
    }

    public TSGeofence getGeofence() { return geofence; }
    public String getAction() { return action; }
    public LocationEvent getLocationEvent() { return locationEvent; }

    public JSONObject toJson() {
        try {
            // Null extras are written as JSONObject.NULL, so the extras key is present in the
            // output.
            return new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", action)
                    .put("extras", geofence.getExtras() == null ? JSONObject.NULL : geofence.getExtras())
                    .put("location", locationEvent.toJson());
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so toJson and toMap declare no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> toMap() {
        return Util.toMap(toJson());
    }
}
