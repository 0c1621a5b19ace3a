/*
 * Reads and writes the geolocation settings one property at a time. Each getter reads a field of
 * geoState, which fetches TSConfig.getInstance(context).geo() anew on every access. Each setter
 * opens its own editor through CoreConfigEditor.openEditor, sets one field and commits straight
 * away, so assigning three properties means three separate commits. To batch them, assign inside
 * Config.edit, where GeolocationConfigEditor writes to one shared Editor. Enum properties are
 * stored as raw values, mapped with fromValue on read and value on write.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.GeoState

class GeolocationConfig internal constructor(private val context: Context) {
    val filter = LocationFilterConfig(context);

    var allowIdenticalLocations: Boolean
        get() { return geoState.allowIdenticalLocations }
        set(value) {
            // Commit comes right after the single set call, so this assignment is finished before
            // any following one starts. An error in a later assignment does not undo it.
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setAllowIdenticalLocations(value);
            editor.commit();
        }

    var deferTime: Long
        get() { return geoState.deferTime }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setDeferTime(value);
            editor.commit();
        }

    /**
     * Round trip: assigning an accuracy stores its value field, and the getter turns the stored
     * raw value back into a DesiredAccuracy with fromValue.
     */
    var desiredAccuracy: DesiredAccuracy
        get() { return DesiredAccuracy.fromValue(geoState.desiredAccuracy) }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setDesiredAccuracy(value.value);
            editor.commit();
        }

    var disableLocationAuthorizationAlert: Boolean
        get() { return geoState.disableLocationAuthorizationAlert }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setDisableLocationAuthorizationAlert(value);
            editor.commit();
        }

    /**
     * No range check happens in these setters. A negative or zero distance is passed to
     * setDistanceFilter unchanged.
     */
    var distanceFilter: Float
        get() { return geoState.distanceFilter }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setDistanceFilter(value);
            editor.commit();
        }

    var disableElasticity: Boolean
        get() { return geoState.disableElasticity }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setDisableElasticity(value);
            editor.commit();
        }

    var elasticityMultiplier: Float
        get() { return geoState.elasticityMultiplier}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setElasticityMultiplier(value);
            editor.commit();
        }

    var enableTimestampMeta: Boolean
        get() { return geoState.enableTimestampMeta}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setEnableTimestampMeta(value);
            editor.commit();
        }

    /**
     * This and locationUpdateInterval are set by separate commits, and nothing here checks one
     * against the other.
     */
    var fastestLocationUpdateInterval: Long
        get() { return geoState.fastestLocationUpdateInterval}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setFastestLocationUpdateInterval(value);
            editor.commit();
        }

    var geofenceInitialTriggerEntry: Boolean
        get() { return geoState.geofenceInitialTriggerEntry}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setGeofenceInitialTriggerEntry(value);
            editor.commit();
        }

    var geofenceModeHighAccuracy: Boolean
        get() { return geoState.geofenceModeHighAccuracy}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setGeofenceModeHighAccuracy(value);
            editor.commit();
        }


    var geofenceProximityRadius: Long
        get() { return geoState.geofenceProximityRadius}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setGeofenceProximityRadius(value);
            editor.commit();
        }

    /**
     * Same mapping as desiredAccuracy: the raw value is stored, and fromValue rebuilds the enum on
     * each read.
     */
    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() { return LocationAuthorizationRequest.fromValue(geoState.locationAuthorizationRequest) }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setLocationAuthorizationRequest(value.value);
            editor.commit();
        }

    var locationTimeout: Int
        get() { return geoState.locationTimeout}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setLocationTimeout(value);
            editor.commit();
        }

    var locationUpdateInterval: Long
        get() { return geoState.locationUpdateInterval}
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setLocationUpdateInterval(value);
            editor.commit();
        }


    var stationaryRadius: Int
        get() { return geoState.stationaryRadius }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setStationaryRadius(value);
            editor.commit();
        }

    var stopAfterElapsedMinutes: Long
        get() { return geoState.stopAfterElapsedMinutes }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setStopAfterElapsedMinutes(value);
            editor.commit();
        }

    var stopTimeout: Long
        get() { return geoState.stopTimeout }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setStopTimeout(value);
            editor.commit();
        }

    var useSignificantChangesOnly: Boolean
        get() { return geoState.useSignificantChangesOnly }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.geo().setUseSignificantChangesOnly(value);
            editor.commit();
        }

    /**
     * Not cached: each getter calls this afresh, so reading two properties fetches the geo state
     * twice.
     */
    val geoState: GeoState
        get() {
            return TSConfig.getInstance(context).geo();
        }

    /**
     * Gives direct access to the underlying TSConfig for anything these properties do not wrap.
     */
    fun getTSConfig() : TSConfig {
        return TSConfig.getInstance(context)
    }

    /**
     * Runs the block on a single Editor from TSConfig.getInstance(context).edit() and commits once
     * afterwards. This differs from the setters above, which each open their own editor through
     * CoreConfigEditor. If the block throws, the commit is skipped.
     */
    private fun edit(block: Editor.() -> Unit) {
        val editor = TSConfig.getInstance(context).edit()
        block(editor)
        editor.commit()
    }
}
