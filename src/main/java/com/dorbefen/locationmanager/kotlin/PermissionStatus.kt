package com.dorbefen.locationmanager.kotlin

/**
 * Location permission status reported by [Authorization.requestPermission] and the provider state.
 */
enum class PermissionStatus(val value: Int) {
    DENIED(2),
    ALWAYS(3),
    WHEN_IN_USE(4);

    companion object {
        /**
         * Unknown values map to DENIED.
         */
        fun fromValue(value: Int): PermissionStatus = values().firstOrNull { it.value == value } ?: DENIED
    }
}
