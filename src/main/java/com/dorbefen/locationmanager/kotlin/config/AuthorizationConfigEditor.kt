package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only view over an editor owned by the caller. Nothing is committed here, so token, expiry
 * and refresh settings set together land in the same commit. Every getter throws
 * UnsupportedOperationException.
 */
class AuthorizationConfigEditor(private val editor: Editor) {

    /**
     * Your JWT access token.
     */
    var accessToken: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setAccessToken(value)
        }

    /**
     * Access token expiration.
     */
    var expires: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setExpires(value)
        }

    /**
     * Headers used in conjunction with refreshUrl.
     */
    var refreshHeaders: Map<String,Any>
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshHeaders(value)
        }

    /**
     * Parameters sent as params during a token refresh.
     */
    var refreshPayload: Map<String,Any>
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshPayload(value)
        }

    /**
     * Your JWT refresh token.
     */
    var refreshToken: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshToken(value)
        }

    /**
     * The url to be requested from the server when the **access token** has expired.
     */
    var refreshUrl: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshUrl(value)
        }

    /**
     * The authorization strategy.
     */
    var strategy: AuthorizationStrategy
        get() = throw UnsupportedOperationException()
        set(value) {
            // Stores only the enum's value form, matching what AuthorizationConfig reads back
            // through fromValue.
            editor.auth().setStrategy(value.value)
        }

    /**
     * Resets the authorization configuration.
     */
    fun reset() {
        // Queued on the shared editor; it takes effect only when the owner commits.
        editor.auth().reset()
    }
}
