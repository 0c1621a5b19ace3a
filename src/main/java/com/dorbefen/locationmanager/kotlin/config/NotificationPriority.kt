/*
 * Notification priorities by integer from -2 to 2; fromValue returns the constant with a matching
 * value, else DEFAULT.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class NotificationPriority(val value: Int) {
    DEFAULT(0),
    HIGH(1),
    LOW(-1),
    MAX(2),
    MIN(-2);

    companion object {
        /**
         * Unknown values map to DEFAULT.
         */
        fun fromValue(value: Int): NotificationPriority = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
