package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.kotlin.Geofence

/**
 * Event fired from an [onGeofencesChange] callback.
 */
class GeofencesChangeEvent internal constructor(private val geofencesChangeEvent: com.dorbefen.locationmanager.event.GeofencesChangeEvent) {
    /**
     * The list of [Geofence] identifiers that were deactivated.
     */
    val off: List<String> get() = geofencesChangeEvent.deactivatedGeofences

    /**
     * The list of [Geofence]s that were activated.
     */
    val on: List<Geofence> get() = geofencesChangeEvent.activatedGeofences.map(::Geofence)
}
