/*
 * Holds the location-tracking settings: accuracy, distance filter, update intervals, geofence
 * behaviour, stop conditions and the authorization request, with the filter settings as a nested
 * section. ConfigState serializes these fields by name, so each field name is also its JSON key.
 * The setters only assign, with no range checks.
 */
package com.dorbefen.locationmanager.config.state;

public class GeoState extends ConfigState {
    public boolean allowIdenticalLocations = false;
    public long deferTime = 0;
    public int desiredAccuracy = -1;
    public boolean disableLocationAuthorizationAlert = false;
    /** Metres a fix must move before the next is delivered. */
    public float distanceFilter = 10;
    public boolean disableElasticity = false;
    public float elasticityMultiplier = 1;
    public boolean enableTimestampMeta = false;
    public long fastestLocationUpdateInterval = -1;
    public boolean geofenceInitialTriggerEntry = true;
    public boolean geofenceModeHighAccuracy = false;
    /** Metres around the device within which geofences are activated. */
    public long geofenceProximityRadius = 1000;
    public String locationAuthorizationRequest = "Always";
    /** Seconds. */
    public int locationTimeout = 60;
    /** Milliseconds between location updates. */
    public long locationUpdateInterval = 1000;
    public int stationaryRadius = 25;
    public long stopAfterElapsedMinutes = -1;
    public long stopTimeout = 5;
    public boolean useSignificantChangesOnly = false;
    /**
     * ConfigState.load writes into this existing object rather than replacing it, so the field
     * must not be null when a configuration is loaded.
     */
    public LocationFilterState filter = new LocationFilterState();

    /**
     * Returns the live nested section, not a copy, so edits made through it change this state.
     */
    public LocationFilterState filter() { return filter; }

    /**
     * Like the other setters, this stores the value as given; for example, a negative
     * distanceFilter is kept unchanged.
     */
    public void setAllowIdenticalLocations(boolean value) { allowIdenticalLocations = value; }
    public void setDeferTime(long value) { deferTime = value; }
    public void setDesiredAccuracy(int value) { desiredAccuracy = value; }
    public void setDisableLocationAuthorizationAlert(boolean value) { disableLocationAuthorizationAlert = value; }
    public void setDistanceFilter(float value) { distanceFilter = value; }
    public void setDisableElasticity(boolean value) { disableElasticity = value; }
    public void setElasticityMultiplier(float value) { elasticityMultiplier = value; }
    public void setEnableTimestampMeta(boolean value) { enableTimestampMeta = value; }
    public void setFastestLocationUpdateInterval(long value) { fastestLocationUpdateInterval = value; }
    public void setGeofenceInitialTriggerEntry(boolean value) { geofenceInitialTriggerEntry = value; }
    public void setGeofenceModeHighAccuracy(boolean value) { geofenceModeHighAccuracy = value; }
    public void setGeofenceProximityRadius(long value) { geofenceProximityRadius = value; }
    public void setLocationAuthorizationRequest(String value) { locationAuthorizationRequest = value; }
    public void setLocationTimeout(int value) { locationTimeout = value; }
    public void setLocationUpdateInterval(long value) { locationUpdateInterval = value; }
    public void setStationaryRadius(int value) { stationaryRadius = value; }
    public void setStopAfterElapsedMinutes(long value) { stopAfterElapsedMinutes = value; }
    public void setStopTimeout(long value) { stopTimeout = value; }
    public void setUseSignificantChangesOnly(boolean value) { useSignificantChangesOnly = value; }
}
