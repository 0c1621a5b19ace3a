/*
 * HTTP method named by a config string; matching is case-sensitive, so "put" falls back to POST.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class HttpMethod(val value: String) {
    POST("POST"),
    PUT("PUT");

    companion object {
        /**
         * Unknown values map to POST.
         */
        fun fromValue(value: String): HttpMethod = values().firstOrNull { it.value == value } ?: POST
    }
}
