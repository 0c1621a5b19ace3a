/*
 * What is persisted, by config integer; an unmatched integer such as 3 yields ALL rather than
 * NONE.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class PersistMode(val value: Int) {
    ALL(2),
    LOCATION(1),
    GEOFENCE(-1),
    NONE(0);

    companion object {
        /**
         * Unknown values map to ALL.
         */
        fun fromValue(value: Int): PersistMode = values().firstOrNull { it.value == value } ?: ALL
    }
}
