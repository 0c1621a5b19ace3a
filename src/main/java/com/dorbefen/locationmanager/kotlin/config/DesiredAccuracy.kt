/*
 * Desired accuracy levels by config integer; fromValue scans the constants in order and falls back
 * to HIGH when nothing matches.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class DesiredAccuracy(val value: Int) {
    NAVIGATION(-2),
    HIGH(-1),
    MEDIUM(10),
    LOW(100),
    VERY_LOW(1000),
    LOWEST(3000);

    companion object {
        /**
         * Unknown values map to HIGH.
         */
        fun fromValue(value: Int): DesiredAccuracy = values().firstOrNull { it.value == value } ?: HIGH
    }
}
