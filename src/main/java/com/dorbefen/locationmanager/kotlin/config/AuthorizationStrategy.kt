/*
 * Authorization strategy by config string; JWT is the only constant and the fallback for any other
 * string.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class AuthorizationStrategy(val value: String) {
    JWT("JWT");

    companion object {
        /**
         * Unknown values map to JWT.
         */
        fun fromValue(value: String): AuthorizationStrategy = values().firstOrNull { it.value == value } ?: JWT
    }
}
