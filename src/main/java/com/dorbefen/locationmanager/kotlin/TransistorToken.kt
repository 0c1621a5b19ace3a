package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.http.TransistorAuthorizationToken

/**
 * Value holder for a token plus the server base URL; as a data class, equality and copy cover all
 * four fields.
 */
data class TransistorToken(
    /** Your JWT access token. */
    val accessToken: String,
    /** Your JWT **refresh** token, used only to obtain a new **access** token when the first one expires. */
    val refreshToken: String,
    /** Expiration of your **access** token. */
    val expires: Long,
    /** Your tracker server URL. */
    val url: String
) {
    companion object {
        const val LOCATIONS_PATH = "/api/locations"
        const val REFRESH_TOKEN_PATH = "/api/refresh_token"
        const val DEFAULT_URL = "https://tracker.example"

        /**
         * The value is the literal text "{refreshToken}", not the token itself.
         */
        internal val REFRESH_PAYLOAD: Map<String, String> = mapOf("refresh_token" to "{refreshToken}")
    }

    constructor(token: TransistorAuthorizationToken, url: String) : this(
        accessToken = token.accessToken,
        refreshToken = token.refreshToken,
        expires = token.expires,
        url = url
    )

    val apiUrl: String
        get() = "$url$LOCATIONS_PATH"

    val refreshUrl: String
        get() = "$url$REFRESH_TOKEN_PATH"

    fun toDictionary(): Map<String, Any> {
        return mapOf(
            "accessToken" to accessToken,
            "refreshToken" to refreshToken,
            "expires" to expires,
            "url" to url
        )
    }
}
