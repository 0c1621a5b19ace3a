package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.http.HttpResponse

/**
 * The HTTP response from an HTTP request.
 *
 * The event emitted from [Tracker.onHttp] callback.
 */
class HttpEvent internal constructor(private val response: HttpResponse) {
    /**
     * HTTP response text from server
     */
    val responseText: String get() = response.responseText

    /**
     * HTTP status code from server
     */
    val statusCode: Int get() = response.status

    /**
     * `true` indicates a successful response
     */
    val isSuccess: Boolean get() = response.isSuccess()
}
