package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.List;

/**
 * Geofences that came within the proximity radius of the device (activated) and those that left
 * it (deactivated, by identifier).
 */
public class GeofencesChangeEvent {
    private final List<TSGeofence> activatedGeofences;
    private final List<String> deactivatedGeofences;

    public GeofencesChangeEvent(List<TSGeofence> activatedGeofences, List<String> deactivatedGeofences) {
        this.activatedGeofences = activatedGeofences;
        this.deactivatedGeofences = deactivatedGeofences;
    }

    public List<TSGeofence> getActivatedGeofences() { return activatedGeofences; }
    public List<String> getDeactivatedGeofences() { return deactivatedGeofences; }
}
