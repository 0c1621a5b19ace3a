/*
 * Tracking mode by config integer; any value other than 1 or 0 yields LOCATION.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class TrackingMode(val value: Int) {
    LOCATION(1),
    GEOFENCE(0);

    companion object {
        /**
         * Unknown values map to LOCATION.
         */
        fun fromValue(value: Int): TrackingMode = values().firstOrNull { it.value == value } ?: LOCATION
    }
}
