/*
 * Wraps the last known location for a heartbeat and serializes it as a JSON object with a single
 * location key, or as a map built from that JSON.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Fired every heartbeatInterval while tracking, with the last location (null before any).
 */
public class HeartbeatEvent {
    private final TSLocation location;

    public HeartbeatEvent(TSLocation location) {
        this.location = location;
    }

    public TSLocation getLocation() { return location; }

    public JSONObject toJson() {
        try {
            // Before any location the key holds JSONObject.NULL, because putting a plain null into
            // an org.json object removes the key.
            return new JSONObject().put("location", location == null ? JSONObject.NULL : location.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> toMap() {
        return Util.toMap(toJson());
    }
}
