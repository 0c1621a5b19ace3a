package com.dorbefen.locationmanager.kotlin

/**
 * Location accuracy granted to the app: FULL with the fine permission, REDUCED with the coarse one only.
 */
enum class AccuracyAuthorization(val value: Int) {
    FULL(0),
    REDUCED(1);

    companion object {
        /**
         * Unknown values map to REDUCED.
         */
        fun fromValue(value: Int): AccuracyAuthorization = values().firstOrNull { it.value == value } ?: REDUCED
    }
}
