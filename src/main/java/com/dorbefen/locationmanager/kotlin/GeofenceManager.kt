/*
 * Exposes the geofence operations of BackgroundGeolocation as suspend functions. Each call
 * suspends on a cancellable continuation, hands the adapter a callback object, and resumes the
 * caller when that callback fires. Success resumes with Unit, a Boolean, or Geofence wrappers
 * built from the adapter's TSGeofence results. Failure resumes with a RuntimeException whose
 * message is the adapter's error text, or a fixed fallback naming the adapter method. The adapter
 * is looked up from the stored Context on every access, and the calls share no other state, so
 * they can be made in any order.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback
import com.dorbefen.locationmanager.coroutines.ContinuationResumer
import com.dorbefen.locationmanager.geofence.TSGeofence
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Coroutine-based access to the geofencing API of [BackgroundGeolocation].
 */
class GeofenceManager(private val context: Context) {

    /**
     * This is a getter, not a stored value: each use calls getInstance with the context, so
     * nothing here holds the adapter between calls.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    /**
     * Begin adding a {@link Geofence} for monitoring.
     * @param geofence the {@link Geofence} specifying a circular region for monitoring geofence crossing.
     */
    suspend fun add(geofence: Geofence) {
        // The coroutine stays suspended until one of the two callback methods runs. Nothing is
        // registered for cancellation, so cancelling only ends the wait and the adapter request
        // proceeds.
        suspendCancellableCoroutine<Unit> { continuation ->
            adapter.addGeofence(geofence.tsGeofence, object: TSCallback {
                override fun onFailure(error: String?) {
                    // A null error message falls back to a text naming addGeofence, so the
                    // exception always carries a message.
                    ContinuationResumer.resumeWithException(RuntimeException(error ?: "addGeofence failed"), continuation)
                }
                override fun onSuccess() {
                    continuation.resume(Unit)
                }
            })
        }
    }

    /**
     * Begins adding a list of {@link Geofence} instances for monitoring.
     * @param geofences The list of {@link Geofence} for monitoring
     */
    suspend fun addAll(geofences: List<Geofence>) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val tsGeofences = geofences.map { it.tsGeofence }
            adapter.addGeofences(tsGeofences, object: TSCallback {
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithException(RuntimeException(error ?: "addGeofences failed"), continuation)
                }
                override fun onSuccess() {
                    continuation.resume(Unit)
                }
            })
        }
    }

    /**
     * Asynchronously determine if a {@link Geofence} exists.
     */
    suspend fun exists(identifier: String): Boolean {
        // The exists callback has no failure path, so the continuation resumes only through
        // onResult.
        return suspendCancellableCoroutine<Boolean> { continuation ->
            adapter.geofenceExists(identifier, GeofenceExistsCallback(continuation))
        }
    }

    /**
     * Asynchronously fetch the {@link Geofence} with the given identifier.
     */
    suspend fun get(identifier: String): Geofence {
        return suspendCancellableCoroutine<Geofence> { continuation ->
            adapter.getGeofence(identifier, object : TSGetGeofenceCallback {
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithException(RuntimeException(error ?: "getGeofence failed"), continuation)
                }
                override fun onSuccess(geofence: TSGeofence) {
                    // Wraps the adapter's TSGeofence so callers receive the same Geofence type
                    // they pass to add.
                    continuation.resume(Geofence(geofence))
                }
            })
        }
    }

    /**
     * Asynchronously fetch all {@link Geofence} instances.
     */
    suspend fun getAll(): List<Geofence> {
        return suspendCancellableCoroutine<List<Geofence>> { continuation ->
            adapter.getGeofences(object : TSGetGeofencesCallback {
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithException(RuntimeException(error ?: "getGeofences failed"), continuation)
                }
                override fun onSuccess(geofences: List<TSGeofence>) {
                    // Converted one-for-one, keeping the adapter's order. An empty adapter list
                    // resumes the caller with an empty list.
                    val result = geofences.map { Geofence(it) }
                    continuation.resume(result)
                }
            })
        }
    }

    /**
     * Asynchronously destroy the given {@link Geofence} identifier.
     */
    suspend fun remove(identifier: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            adapter.removeGeofence(identifier, object: TSCallback {
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithException(RuntimeException(error ?: "removeGeofence failed"), continuation)
                }
                override fun onSuccess() {
                    continuation.resume(Unit)
                }
            })
        }
    }

    /**
     * Asynchronously destroy all {@link Geofence}s.
     * @param [identifiers] List<String>. Optional: Only remove these geofences.  If none provided, all geofences will be removed.
     */
    suspend fun removeAll(identifiers: List<String>? = null) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val callback = object: TSCallback {
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithException(RuntimeException(error ?: "removeGeofences failed"), continuation)
                }
                override fun onSuccess() {
                    continuation.resume(Unit)
                }
            }
            // Only null selects the remove-everything overload. For example, removeAll() calls
            // removeGeofences(callback), while removeAll(emptyList()) passes an empty list to the
            // identifier overload.
            if (identifiers != null) {
                adapter.removeGeofences(identifiers, callback)
            } else {
                adapter.removeGeofences(callback)
            }
        }
    }

    /**
     * A named class instead of an anonymous object. It keeps the continuation and resumes it with
     * the adapter's Boolean unchanged.
     */
    private class GeofenceExistsCallback(private val continuation: CancellableContinuation<Boolean>) : TSGeofenceExistsCallback {
        override fun onResult(exists: Boolean) {
            continuation.resume(exists)
        }
    }
}
