/*
 * Write-only counterpart of GeolocationConfig that works on an Editor it does not own. Each setter
 * forwards its value to editor.geo() and nothing here commits, so the changes stay pending until
 * the owner of the Editor commits, as Config.edit does after its block. Every getter throws
 * UnsupportedOperationException; current values are read through GeolocationConfig instead.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class GeolocationConfigEditor internal constructor(private val editor: Editor) {
    /**
     * The filter editor shares this Editor, so filter changes made in the same block are committed
     * together with these.
     */
    val filter = LocationFilterConfigEditor(editor)

    var allowIdenticalLocations: Boolean
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setAllowIdenticalLocations(value); }

    var deferTime: Long
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setDeferTime(value); }

    /**
     * Stores the enum's raw value; GeolocationConfig maps it back with DesiredAccuracy.fromValue
     * when read.
     */
    var desiredAccuracy: DesiredAccuracy
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setDesiredAccuracy(value.value); }

    var disableLocationAuthorizationAlert: Boolean
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setDisableLocationAuthorizationAlert(value); }

    /**
     * Example: config.edit { geolocation.distanceFilter = 10f; geolocation.stopTimeout = 5 } makes
     * both calls on one Editor and commits them once.
     */
    var distanceFilter: Float
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setDistanceFilter(value); }

    var disableElasticity: Boolean
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setDisableElasticity(value); }

    /**
     * A compound assignment such as elasticityMultiplier += 1f reads the getter first, so it
     * throws here. Compute the new value from GeolocationConfig and assign it instead.
     */
    var elasticityMultiplier: Float
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setElasticityMultiplier(value); }

    var enableTimestampMeta: Boolean
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setEnableTimestampMeta(value); }

    var fastestLocationUpdateInterval: Long
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setFastestLocationUpdateInterval(value); }

    var geofenceInitialTriggerEntry: Boolean
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setGeofenceInitialTriggerEntry(value); }

    var geofenceModeHighAccuracy: Boolean
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setGeofenceModeHighAccuracy(value); }

    var geofenceProximityRadius: Long
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setGeofenceProximityRadius(value); }

    /**
     * Stores value.value, the raw form that the read side converts with
     * LocationAuthorizationRequest.fromValue.
     */
    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setLocationAuthorizationRequest(value.value); }

    var locationTimeout: Int
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setLocationTimeout(value); }

    var locationUpdateInterval: Long
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setLocationUpdateInterval(value); }

    var stationaryRadius: Int
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setStationaryRadius(value); }

    var stopAfterElapsedMinutes: Long
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setStopAfterElapsedMinutes(value); }

    var stopTimeout: Long
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setStopTimeout(value); }

    var useSignificantChangesOnly: Boolean
        get() { throw UnsupportedOperationException() }
        set(value) { editor.geo().setUseSignificantChangesOnly(value); }
}
