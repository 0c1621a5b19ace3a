package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util

import org.json.JSONException
import org.json.JSONObject

/**
 * Event fired from [onGeofence] callback.
 */
class GeofenceEvent internal constructor(private val geofenceEvent: com.dorbefen.locationmanager.event.GeofenceEvent) {
    /**
     * The event type: `"ENTER"`, `"EXIT"`, `"DWELL"`.
     */
    val action: String get() = geofenceEvent.action

    /**
     * Optional extra data attached to the [Geofence]
     */
    @get:Throws(JSONException::class)
    val extras: Map<String, Any?>? get() = geofenceEvent.geofence.extras?.let { Util.toMap(it) }

    /**
     * The [Geofence] identifier
     */
    val identifier: String get() = geofenceEvent.geofence.identifier

    /**
     * Latitude of the [Geofence]
     */
    val latitude: Double get() = geofenceEvent.geofence.latitude

    /**
     * Device location when activated
     */
    val location: LocationEvent get() = LocationEvent(geofenceEvent.locationEvent)

    /**
     * Longitude of the [Geofence]
     */
    val longitude: Double get() = geofenceEvent.geofence.longitude

    /**
     * Radius of the [Geofence]
     */
    val radius: Float get() = geofenceEvent.geofence.radius

    /**
     * [JSONObject] representation
     */
    fun toJson(): JSONObject = geofenceEvent.toJson()

    /**
     * [Map] representation
     */
    fun toMap(): Map<String, Any?> = geofenceEvent.toMap()
}
