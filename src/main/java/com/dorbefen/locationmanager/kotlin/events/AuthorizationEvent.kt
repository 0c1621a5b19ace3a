package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util

import org.json.JSONException
import org.json.JSONObject

/**
 * Event fired from [onAuthorization] callback
 */
class AuthorizationEvent internal constructor(private val authorizationEvent: com.dorbefen.locationmanager.event.AuthorizationEvent) {

    /**
     * The error message, if declined or failed.
     */
    val error: String? get() = authorizationEvent.error

    /**
     * HTTP response body from server.
     */
    @get:Throws(JSONException::class)
    val response: Map<String, Any?>? get() = authorizationEvent.response?.let { Util.toMap(it) }

    /**
     * HTTP response code from server.
     */
    val statusCode: Int get() = authorizationEvent.statusCode

    /**
     * `true` if authorization request succeeded.
     */
    val isSuccess: Boolean get() = authorizationEvent.isSuccessful

    /**
     * JSON form produced by the wrapped event itself, not rebuilt from the properties above.
     */
    fun toJson(): JSONObject = authorizationEvent.toJson()

    /**
     * Map form from the wrapped event; unlike response, nothing is converted here.
     */
    fun toMap(): Map<String, Any?> = authorizationEvent.toMap()
}
