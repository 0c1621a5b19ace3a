/*
 * Presents one stored location record to the app by passing every getter and both serializers
 * through to the wrapped TSLocation, so this class holds no data of its own. Instances come only
 * from buildWithTSLocation, because the constructor is private.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONObject;

import java.util.Map;

/**
 * A location delivered to the app, with the record the library keeps of it.
 */
public class LocationEvent {
    private final TSLocation location;

    private LocationEvent(TSLocation location) {
        this.location = location;
    }

    public static LocationEvent buildWithTSLocation(TSLocation location) {
        return new LocationEvent(location);
    }

    public String getEvent() { return location.getEvent(); }
    public Location getLocation() { return location.getLocation(); }
    public boolean isMoving() { return location.isMoving(); }
    public JSONObject getExtras() { return location.getExtras(); }
    public double getOdometer() { return location.getOdometer(); }
    public double getOdometerError() { return location.getOdometerError(); }
    public String getTimestamp() { return location.getTimestamp(); }

    public JSONObject toJson() { return location.toJson(); }

    /**
     * The map mirrors toJson and is converted by Util.toMap.
     */
    public Map<String, Object> toMap() {
        return Util.toMap(location.toJson());
    }
}
