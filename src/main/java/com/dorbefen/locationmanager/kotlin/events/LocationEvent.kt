/*
 * Wraps a platform location event and exposes its data as typed Kotlin values. Coords comes from
 * the event's Location, while battery, activity, geofence, uuid and age come from the event's
 * toMap() result. Each lazy property calls toMap() on its own first access and caches what it
 * builds. Missing keys, or values of an unexpected type, become null instead of throwing. isMock,
 * isSample and extras are not cached and are computed again on every read.
 */
package com.dorbefen.locationmanager.kotlin.events

import android.location.Location

import com.dorbefen.locationmanager.util.Util

import org.json.JSONException
import org.json.JSONObject

class LocationEvent(private val event: com.dorbefen.locationmanager.event.LocationEvent) {

    data class Coords(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Float?,
        val speed: Float?,
        val speedAccuracy: Float?,
        val altitude: Double?,
        val altitudeAccuracy: Float?,
        val heading: Float?,
        val headingAccuracy: Float?
    )

    data class Battery(
        val level: Float?,
        val isCharging: Boolean?
    )

    data class Activity(
        val type: String?,
        val confidence: Int?
    )

    data class GeofenceTrigger(
        val identifier: String?,
        val action: String?,
        val timestamp: String?,
        val extras: Map<String, Any>?
    )

    val uuid: String? by lazy {
        event.toMap()["uuid"] as? String
    }

    val event_: String get() = event.event

    /**
     * Casting through Number accepts any numeric type, so an integer age of 5 becomes 5.0.
     */
    val age: Double? by lazy {
        (event.toMap()["age"] as? Number)?.toDouble()
    }

    val geofence: GeofenceTrigger? by lazy {
        // An absent or non-map geofence entry gives null; inside the map, each missing field is
        // null on its own.
        val geofenceMap = event.toMap()["geofence"] as? Map<*, *> ?: return@lazy null
        GeofenceTrigger(
            identifier = geofenceMap["identifier"] as? String,
            action = geofenceMap["action"] as? String,
            timestamp = geofenceMap["timestamp"] as? String,
            extras = geofenceMap["extras"] as? Map<String, Any>
        )
    }

    // The accuracy fields fall back to -1 when the platform does not report them.
    val coords: Coords? by lazy {
        // With no location, coords is null. Plain accuracy is null rather than -1 when it is not
        // reported.
        val location = event.location ?: return@lazy null
        Coords(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy else null,
            speed = if (location.hasSpeed()) location.speed else null,
            speedAccuracy = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                location.hasSpeedAccuracy()) {
                // The Android O check guards these getters, which the platform added at API level
                // 26; older devices get -1.
                location.speedAccuracyMetersPerSecond
            } else -1f,
            altitude = if (location.hasAltitude()) location.altitude else null,
            altitudeAccuracy = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                location.hasVerticalAccuracy()) {
                location.verticalAccuracyMeters
            } else -1f,
            heading = if (location.hasBearing()) location.bearing else null,
            headingAccuracy = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                location.hasBearingAccuracy()) {
                location.bearingAccuracyDegrees
            } else -1f
        )
    }

    val battery: Battery? by lazy {
        val batteryMap = event.toMap()["battery"] as? Map<*, *> ?: return@lazy null
        // A level stored as the Double 0.5 becomes 0.5f; the charging state is read from the
        // is_charging key.
        Battery(
            level = (batteryMap["level"] as? Number)?.toFloat(),
            isCharging = batteryMap["is_charging"] as? Boolean
        )
    }

    val activity: Activity? by lazy {
        val activityMap = event.toMap()["activity"] as? Map<*, *> ?: return@lazy null
        Activity(
            type = activityMap["type"] as? String,
            confidence = (activityMap["confidence"] as? Number)?.toInt()
        )
    }

    /**
     * A missing or non-Boolean mock entry counts as false.
     */
    val isMock: Boolean
        get() = event.toMap()["mock"] as? Boolean ?: false

    val isMoving: Boolean
        get() = event.isMoving

    val isSample: Boolean
        get() = event.toMap()["sample"] as? Boolean ?: false

    /**
     * Null when the event has no extras; otherwise the extras are converted again on each read.
     */
    val extras: Map<String, Any>?
        get() = event.extras?.let { Util.toMap(it) }

    val location: Location
        get() = event.location

    val odometer: Double
        get() = event.odometer

    val odometerError: Double
        get() = event.odometerError

    val timestamp: String
        get() = event.timestamp

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return event.toJson()
    }

    /**
     * Returns the wrapped event's map, the same source that every lazy property above reads.
     */
    fun toMap(): Map<String, Any> {
        return event.toMap()
    }
}
