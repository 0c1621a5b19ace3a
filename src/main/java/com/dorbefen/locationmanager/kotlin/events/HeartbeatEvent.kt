package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

/**
 * Event fired from an [onHeartbeat] callback
 */
class HeartbeatEvent internal constructor(private val heartbeatEvent: com.dorbefen.locationmanager.event.HeartbeatEvent) {

    /**
     * The location carried by the heartbeat, built on first access; `null` if there is none
     * or it could not be converted.
     */
    val location: LocationEvent? by lazy {
        // Runs once: lazy caches the result, including null, so a failed conversion is not retried
        // on later reads.
        val tsLocation = heartbeatEvent.location
        if (tsLocation != null) {
            try {
                val event = com.dorbefen.locationmanager.event.LocationEvent.buildWithTSLocation(tsLocation)
                LocationEvent(event)
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
    }

    /**
     * [JSONObject] representation
     */
    fun toJson(): JSONObject = heartbeatEvent.toJson()

    /**
     * [Map] representation
     */
    fun toMap(): Map<String, Any?> = heartbeatEvent.toMap()
}
