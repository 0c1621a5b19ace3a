/*
 * Maps the config strings "Always", "WhenInUse" and "Any" to constants; matching is exact, so
 * "always" in lower case also yields ALWAYS only by fallback.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LocationAuthorizationRequest(val value: String) {
    ALWAYS("Always"),
    WHEN_IN_USE("WhenInUse"),
    ANY("Any");

    companion object {
        /**
         * Unknown values map to ALWAYS.
         */
        fun fromValue(value: String): LocationAuthorizationRequest = values().firstOrNull { it.value == value } ?: ALWAYS
    }
}
