/*
 * Wraps the adapter's background-task calls in a Kotlin lambda API. startBackgroundTask hands the
 * task id to the caller, who passes that same id to stopBackgroundTask to end the task.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback

class App(private val context: Context) {
    val adapter: BackgroundGeolocation get() = BackgroundGeolocation.getInstance(context)

    fun startBackgroundTask(callback: (taskId: Int) -> Unit) {
        BackgroundGeolocation.getInstance(context).startBackgroundTask(object : TSBackgroundTaskCallback {
            override fun onStart(taskId: Int) = callback(taskId)
            // Cancellation notices are dropped, so the caller's lambda only ever hears about
            // starts.
            override fun onCancel(taskId: Int) {}
        })
    }

    fun stopBackgroundTask(taskId: Int) {
        BackgroundGeolocation.getInstance(context).stopBackgroundTask(taskId)
    }
}
