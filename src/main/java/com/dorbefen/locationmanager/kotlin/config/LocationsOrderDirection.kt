/*
 * Sort direction read from a config string; matching is exact, so a lower-case "desc" falls back
 * to ASC.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LocationsOrderDirection(val value: String) {
    ASC("ASC"),
    DESC("DESC");

    companion object {
        /**
         * Unknown values map to ASC.
         */
        fun fromValue(value: String): LocationsOrderDirection = values().firstOrNull { it.value == value } ?: ASC
    }
}
