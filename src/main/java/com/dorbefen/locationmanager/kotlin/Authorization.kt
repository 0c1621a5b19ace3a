/*
 * Turns the adapter's callback-based permission requests into suspend functions, and exposes the
 * current provider state as a new event object on each read.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class Authorization(private val context: Context) {
    val adapter: BackgroundGeolocation get() = BackgroundGeolocation.getInstance(context)

    /**
     * Rebuilt from the adapter's provider state on every access, so a held event is a snapshot,
     * not a live view.
     */
    val state: ProviderChangeEvent
        get() = ProviderChangeEvent(BackgroundGeolocation.getInstance(context).providerState)

    suspend fun requestPermission(): PermissionStatus = suspendCancellableCoroutine { cont ->
        adapter.requestPermission(object : TSRequestPermissionCallback {
            // Success and failure both resume normally with the mapped status, so a denied request
            // returns a status instead of throwing; callers must inspect it.
            override fun onSuccess(status: Int) { cont.resume(PermissionStatus.fromValue(status)) }
            override fun onFailure(status: Int) { cont.resume(PermissionStatus.fromValue(status)) }
        })
    }

    suspend fun requestTemporaryFullAccuracy(purpose: String?): AccuracyAuthorization =
        suspendCancellableCoroutine { cont ->
            adapter.requestTemporaryFullAccuracy(purpose, object : TSRequestPermissionCallback {
                override fun onSuccess(status: Int) { cont.resume(AccuracyAuthorization.fromValue(status)) }
                override fun onFailure(status: Int) { cont.resume(AccuracyAuthorization.fromValue(status)) }
            })
        }
}
