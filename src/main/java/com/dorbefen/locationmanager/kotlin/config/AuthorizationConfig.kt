package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AuthState

/**
 * Getters read live auth state from the TSConfig singleton. Each setter commits on its own.
 * Setting accessToken and then expires makes two commits, and between them the stored token and
 * expiry can disagree. Use AuthorizationConfigEditor to change them in one commit.
 */
class AuthorizationConfig(private val context: Context) {

    /**
     * Opens an editor on the current configuration, applies [block] to it and commits.
     *
     * @param block lambda which applies all configuration changes
     */
    private fun editConfig(block: Editor.() -> Unit) {
        val editor = TSConfig.getInstance(context).edit()!!
        editor.block()
        editor.commit()
    }

    /**
     * Get a reference to the current configuration.
     *
     * @return [TSConfig]
     */
    private fun getConfig(): TSConfig = TSConfig.getInstance(context)

    /**
     * Your JWT access token.
     */
    var accessToken: String
        get() = getAuthState().accessToken
        set(value) {
            // Committed on its own; a matching expires or refreshToken change is a separate
            // commit.
            val editor = CoreConfigEditor.getEditor(context)
            editor.auth().setAccessToken(value)
            editor.commit()
        }

    /**
     * Access token expiration.
     */
    var expires: Long
        get() = getAuthState().expires
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.auth().setExpires(value)
            editor.commit()
        }

    /**
     * Headers used in conjunction with refreshUrl.
     */
    var refreshHeaders: Map<String,Any>
        get() = getAuthState().refreshHeaders
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.auth().setRefreshHeaders(value)
            editor.commit()
        }

    /**
     * Parameters sent as params during a token refresh.
     */
    var refreshPayload: Map<String,Any>
        get() = getAuthState().refreshPayload
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.auth().setRefreshPayload(value)
            editor.commit()
        }

    /**
     * Your JWT refresh token.
     */
    var refreshToken: String
        get() = getAuthState().refreshToken
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.auth().setRefreshToken(value)
            editor.commit()
        }

    /**
     * The url to be requested from the server when the **access token** has expired.
     */
    var refreshUrl: String
        get() = getAuthState().refreshUrl
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.auth().setRefreshUrl(value)
            editor.commit()
        }

    /**
     * The authorization strategy.
     */
    var strategy: AuthorizationStrategy
        get() = AuthorizationStrategy.fromValue(getAuthState().strategy)
        set(value) {
            // Stores only the enum's value form. The getter maps it back through fromValue, so the
            // two must stay inverses.
            val editor = CoreConfigEditor.getEditor(context)
            editor.auth().setStrategy(value.value)
            editor.commit()
        }

    /**
     * Resets the authorization configuration and commits.
     */
    fun reset() {
        // The reset is applied and committed in one step, so all auth fields change in the same
        // commit.
        val editor = CoreConfigEditor.getEditor(context)
        editor.auth().reset()
        editor.commit()
    }

    /**
     * Nothing is cached here, so a change committed elsewhere shows on the next read.
     */
    private fun getAuthState(): AuthState = TSConfig.getInstance(context).auth()
}
