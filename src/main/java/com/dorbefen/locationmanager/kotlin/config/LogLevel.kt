/*
 * Log levels by number, 0 to 5, the same numbers TSLog compares against; any other number yields
 * OFF.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LogLevel(val value: Int) {
    OFF(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5);

    companion object {
        /**
         * Unknown values map to OFF.
         */
        fun fromValue(value: Int): LogLevel = values().firstOrNull { it.value == value } ?: OFF
    }
}
