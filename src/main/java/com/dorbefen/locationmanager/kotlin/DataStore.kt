/*
 * Gives coroutine and direct access to the adapter's stored location records for reading,
 * inserting, syncing, deleting and counting. Each suspend function resumes its continuation from
 * the adapter callback. Failures are resumed through ContinuationResumer as RuntimeException. all
 * and sync turn each record's JSON payload into a plain map.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback
import com.dorbefen.locationmanager.coroutines.ContinuationResumer
import com.dorbefen.locationmanager.data.LocationModel

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

class DataStore(private val context: Context) {
    val adapter: BackgroundGeolocation get() = BackgroundGeolocation.getInstance(context)

    suspend fun all(): List<Map<String, Any?>> = suspendCancellableCoroutine { cont ->
        adapter.getLocations(object : TSGetLocationsCallback {
            override fun onSuccess(records: List<LocationModel>) {
                // Records without a JSONObject payload are skipped
                val list = records.mapNotNull { record ->
                    record.json?.let { json ->
                        val map = mutableMapOf<String, Any?>()
                        /**
                         * Keys are copied one level deep, so nested JSONObject or JSONArray values
                         * stay as org.json types rather than maps.
                         */
                        for (key in json.keys()) map[key] = json.get(key)
                        map
                    }
                }
                cont.resume(list)
            }
            override fun onFailure(errorCode: Int?) {
                // The error code may be null, which gives a message such as "getLocations error:
                // null".
                ContinuationResumer.resumeWithException(RuntimeException("getLocations error: $errorCode"), cont)
            }
        })
    }

    suspend fun insert(params: Map<String, Any?>?): String = suspendCancellableCoroutine { cont ->
        adapter.insertLocation(JSONObject(params ?: emptyMap<String, Any?>()), object : TSInsertLocationCallback {
            override fun onSuccess(uuid: String) { cont.resume(uuid) }
            override fun onFailure(error: String?) {
                ContinuationResumer.resumeWithException(RuntimeException(error ?: "insertLocation failed"), cont)
            }
        })
    }

    suspend fun sync(): List<Map<String, Any?>> = suspendCancellableCoroutine { cont ->
        adapter.sync(object : TSSyncCallback {
            override fun onSuccess(records: List<LocationModel>) {
                // Same conversion as in all(): records whose json is null are dropped, so the
                // result can be shorter than records.
                val list = records.mapNotNull { record ->
                    record.json?.let { json ->
                        val map = mutableMapOf<String, Any?>()
                        for (key in json.keys()) map[key] = json.get(key)
                        map
                    }
                }
                cont.resume(list)
            }
            override fun onFailure(error: String?) {
                ContinuationResumer.resumeWithException(RuntimeException(error ?: "sync failed"), cont)
            }
        })
    }

    /**
     * Passes no callback, so this method reports no result to its caller.
     */
    fun destroy(uuid: String) {
        BackgroundGeolocation.getInstance(context).destroyLocation(uuid)
    }

    /**
     * Unlike destroyAllAsync, passes no callback, so callers cannot await completion or receive a
     * reported error.
     */
    fun destroyAll() { BackgroundGeolocation.getInstance(context).destroyLocations() }

    suspend fun destroyAllAsync() = suspendCancellableCoroutine<Unit> { cont ->
        adapter.destroyLocations(object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                ContinuationResumer.resumeWithException(RuntimeException(error ?: "destroyLocations failed"), cont)
            }
        })
    }
    /**
     * Read from the adapter on each access, not cached here.
     */
    val count: Int get() = BackgroundGeolocation.getInstance(context).count
}
