package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.geofence.TSGeofence
import com.dorbefen.locationmanager.util.Util
import org.json.JSONObject

/**
 * A circular region monitored for ENTER, EXIT and DWELL transitions.
 */
class Geofence(
    val identifier: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val notifyOnEntry: Boolean = true,
    val notifyOnExit: Boolean = true,
    val notifyOnDwell: Boolean = false,
    /** Milliseconds inside the region before DWELL fires. */
    val loiteringDelay: Int = 0,
    val extras: Map<String, Any>? = null
) {
    constructor(geofence: TSGeofence) : this(
        geofence.identifier,
        geofence.latitude,
        geofence.longitude,
        geofence.radius,
        geofence.notifyOnEntry,
        geofence.notifyOnExit,
        geofence.notifyOnDwell,
        geofence.loiteringDelay,
        geofence.extras?.let { Util.toMap(it) }
    )

    /**
     * The core geofence built from these values; it is checked when added, not here.
     */
    val tsGeofence: TSGeofence
        get() = TSGeofence.Builder()
            .setIdentifier(identifier)
            .setLatitude(latitude)
            .setLongitude(longitude)
            .setRadius(radius)
            .setNotifyOnEntry(notifyOnEntry)
            .setNotifyOnExit(notifyOnExit)
            .setNotifyOnDwell(notifyOnDwell)
            .setLoiteringDelay(loiteringDelay)
            .setExtras(extras?.let { JSONObject(it) })
            .build()
}
