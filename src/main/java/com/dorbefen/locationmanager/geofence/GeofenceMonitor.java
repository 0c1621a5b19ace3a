/*
 * Keeps per-geofence state across calls to onLocation: whether the device was inside, when it
 * entered, whether DWELL already fired, and which identifiers lie within the proximity radius.
 * Each location is measured against every passed geofence with Location.distanceBetween.
 * Transitions go to the listener as they are found, and one proximity change follows at the end if
 * any geofence was activated or deactivated. State is trimmed to the geofences passed in, and
 * reset clears it so that the next location counts as the first.
 */
package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds, from each location, the geofence transitions (ENTER, EXIT, DWELL) and the geofences that
 * come within or leave the proximity radius of the device.
 */
public class GeofenceMonitor {
    public static final String ENTER = "ENTER";
    public static final String EXIT = "EXIT";
    public static final String DWELL = "DWELL";

    public interface Listener {
        void onTransition(TSGeofence geofence, String action, Location location);
        void onProximityChange(List<TSGeofence> activated, List<String> deactivated);
    }

    /** Whether the device was inside, by identifier; absent until the first location. */
    private final Map<String, Boolean> inside = new HashMap<>();
    /** Location time of the entry, by identifier. */
    private final Map<String, Long> enteredAt = new HashMap<>();
    /**
     * Identifiers whose DWELL has fired during the current stay; cleared on entry and on exit, so
     * each stay dwells at most once.
     */
    private final Set<String> dwelled = new HashSet<>();
    /**
     * Identifiers within the proximity radius at the last location; the whole set is replaced on
     * each call.
     */
    private Set<String> active = new LinkedHashSet<>();

    public void reset() {
        inside.clear();
        enteredAt.clear();
        dwelled.clear();
        active = new LinkedHashSet<>();
    }

    /**
     * @param initialTriggerEntry whether being inside at the first location counts as an entry.
     */
    public void onLocation(List<TSGeofence> geofences, Location location, long proximityRadius,
                           boolean initialTriggerEntry, Listener listener) {
        Set<String> nowActive = new LinkedHashSet<>();
        List<TSGeofence> activated = new ArrayList<>();
        long time = location.getTime();
        for (TSGeofence geofence : geofences) {
            String id = geofence.getIdentifier();
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.getLatitude(), geofence.getLongitude(), distance);
            // Proximity compares the caller's radius with the distance to the centre, apart from
            // the geofence's own radius.
            if (distance[0] <= proximityRadius) {
                nowActive.add(id);
                if (!active.contains(id)) activated.add(geofence);
            }
            boolean in = distance[0] <= geofence.getRadius();
            // put returns the previous state, which is null for a geofence not seen since reset or
            // newly passed in, so first-location handling applies to it.
            Boolean was = inside.put(id, in);
            if (in) {
                // With no previous state, initialTriggerEntry decides whether being inside counts
                // as ENTER; otherwise only an outside-to-inside change does. Example: was false
                // and in true gives ENTER; was true gives nothing here.
                if (was == null ? initialTriggerEntry : !was) {
                    enteredAt.put(id, time);
                    dwelled.remove(id);
                    if (geofence.getNotifyOnEntry()) listener.onTransition(geofence, ENTER, location);
                } else if (was == null) {
                    enteredAt.put(id, time);
                }
                // DWELL fires once per stay when the location times differ by at least
                // loiteringDelay ms. Example: entered at 1000 with delay 60000, a location at
                // 61000 fires DWELL and one at 60999 does not. With delay 0, DWELL fires on the
                // entry location itself.
                if (geofence.getNotifyOnDwell() && !dwelled.contains(id)
                        && time - enteredAt.get(id) >= geofence.getLoiteringDelay()) {
                    dwelled.add(id);
                    listener.onTransition(geofence, DWELL, location);
                }
            } else if (Boolean.TRUE.equals(was)) {
                // Only a known inside-to-outside change is an exit; being outside at the first
                // location reports nothing.
                enteredAt.remove(id);
                dwelled.remove(id);
                if (geofence.getNotifyOnExit()) listener.onTransition(geofence, EXIT, location);
            }
        }
        List<String> deactivated = new ArrayList<>();
        // Deactivated identifiers are those active before and not now, including geofences no
        // longer in the passed list.
        for (String id : active) if (!nowActive.contains(id)) deactivated.add(id);
        Set<String> known = new HashSet<>();
        for (TSGeofence geofence : geofences) known.add(geofence.getIdentifier());
        // Drops the state of geofences no longer passed in, so one that comes back later is
        // treated as new.
        inside.keySet().retainAll(known);
        enteredAt.keySet().retainAll(known);
        dwelled.retainAll(known);
        active = nowActive;
        // Proximity changes are reported after all transitions of this location, and only when
        // something changed.
        if (!activated.isEmpty() || !deactivated.isEmpty()) listener.onProximityChange(activated, deactivated);
    }
}
