/*
 * Read-only wrapper over a location provider change event. Each getter forwards to the wrapped
 * event on every call, so values reflect its current state. toJson and toMap pass its
 * serializations through unchanged.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent

import org.json.JSONObject

class ProviderChangeEvent(private val event: LocationProviderChangeEvent) {

    fun getAccuracyAuthorization(): Int {
        return event.accuracyAuthorization
    }

    fun getEnabled(): Boolean {
        return event.isEnabled
    }

    fun getNetwork(): Boolean {
        return event.isNetworkEnabled
    }

    fun getGps(): Boolean {
        return event.isGPSEnabled
    }

    fun getStatus(): Int {
        return event.status
    }

    fun toJson(): JSONObject {
        return event.toJson()
    }

    fun toMap(): Map<String, Any> {
        return event.toMap()
    }
}
