/*
 * Turns the callback-based TransistorAuthorizationToken API into suspend functions: each call
 * starts the underlying operation inside suspendCancellableCoroutine and resumes the caller from
 * its success or failure callback. Failures surface as RuntimeException carrying the callback's
 * message, or a fixed text naming the operation when that message is null. hasToken is a plain
 * synchronous check.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.http.TransistorAuthorizationToken
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object TransistorAuthorizationService {
    /**
     * Whether a [TransistorAuthorizationToken] exists for host.
     */
    fun hasToken(context: Context, host: String) = TransistorAuthorizationToken.hasTokenForHost(context, host)

    /**
     * Find or create a TransistorAuthorizationToken for the dashboard `url`.
     */
    suspend fun findOrCreateToken(
        context: Context?,
        orgname: String?,
        username: String?,
        url: String? = TransistorToken.DEFAULT_URL
    ) = suspendCancellableCoroutine<TransistorToken> { continuation ->
        TransistorAuthorizationToken.findOrCreate(context, orgname,username, url,
            object : TransistorAuthorizationToken.Callback {
                // Pairs the token with url, falling back to TransistorToken.DEFAULT_URL when the
                // caller passed null explicitly, since the parameter default only applies when the
                // argument is omitted.
                override fun onSuccess(token: TransistorAuthorizationToken) = continuation.resume(TransistorToken(token, url ?: TransistorToken.DEFAULT_URL))
                override fun onFailure(error: String?) = continuation.resumeWithException(RuntimeException(error ?: "findOrCreateToken failed"))
            })
    }

    /**
     * Destroy TransistorAuthorizationToken for the given url.
     *
     * @param context - Android application context.
     * @param url - The dashboard url.
     */
    suspend fun destroyToken(
        context: Context?,
        url: String?
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        TransistorAuthorizationToken.destroyTokenForUrl(context, url,
            object : TSCallback {
                // Completion carries no value, so resuming with Unit just lets the suspended
                // caller continue.
                override fun onSuccess() = continuation.resume(Unit)
                override fun onFailure(error: String?) = continuation.resumeWithException(RuntimeException(error ?: "destroyToken failed"))
            })
    }
}
