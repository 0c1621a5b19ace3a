/*
 * Records whether location services as a whole, GPS and the network provider are on, along with
 * the permission status and accuracy authorization codes, and flattens them into an ordered map or
 * a JSON object. The two integers pass through unchanged; their meaning comes from the
 * PermissionStatus and AccuracyAuthorization values noted on their getters.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of the location providers and of the location permission.
 */
public class LocationProviderChangeEvent {
    private final boolean enabled;
    private final boolean gpsEnabled;
    private final boolean networkEnabled;
    private final int status;
    private final int accuracyAuthorization;

    public LocationProviderChangeEvent(boolean enabled, boolean gpsEnabled, boolean networkEnabled, int status,
                                       int accuracyAuthorization) {
        this.enabled = enabled;
        this.gpsEnabled = gpsEnabled;
        this.networkEnabled = networkEnabled;
        this.status = status;
        this.accuracyAuthorization = accuracyAuthorization;
    }

    public boolean isEnabled() { return enabled; }
    public boolean isGPSEnabled() { return gpsEnabled; }
    public boolean isNetworkEnabled() { return networkEnabled; }
    /** The PermissionStatus value. */
    public int getStatus() { return status; }
    /** The AccuracyAuthorization value. */
    public int getAccuracyAuthorization() { return accuracyAuthorization; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", enabled);
        // The keys are shortened to gps and network, which differ from the getter names
        // isGPSEnabled and isNetworkEnabled.
        map.put("gps", gpsEnabled);
        map.put("network", networkEnabled);
        map.put("status", status);
        map.put("accuracyAuthorization", accuracyAuthorization);
        return map;
    }

    /**
     * Built from toMap, so the JSON keys have the same names.
     */
    public JSONObject toJson() { return new JSONObject(toMap()); }
}
