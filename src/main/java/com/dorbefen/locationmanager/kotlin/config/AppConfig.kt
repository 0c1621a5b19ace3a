package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AppState

/**
 * Getters read live state from the TSConfig singleton on every access. Each setter opens its own
 * editor and commits at once, so several writes are several separate commits. The notification
 * settings use the same context.
 */
class AppConfig(private val context: Context) {
    /**
     * Created once per AppConfig instance, not on each access.
     */
    val notification = NotificationConfig(context)

    /**
     * Opens an editor on the current configuration, applies [block] to it and commits.
     *
     * @param block lambda which applies all configuration changes
     */
    private fun editConfig(block: Editor.() -> Unit) {
        // The !! throws NullPointerException if edit() returns null, before the block runs.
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
     * Rationale for the background location permission request.
     */
    var backgroundPermissionRationale: Map<String,String>
         get() = getAppState().backgroundPermissionRationale
         set(value) {
            // This write is committed on its own, not batched with other property writes.
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setBackgroundPermissionRationale(value)
            editor.commit()
        }

    /**
     * Enables headless mode.
     */
    var enableHeadless: Boolean
        get() = getAppState().enableHeadless
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setEnableHeadless(value)
            editor.commit()
        }

    /**
     * Name (package + class) of the job-service which implements the headless task mechanism.
     */
    var headlessJobService: String
        get() = getAppState().headlessJobService
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setHeadlessJobService(value)
            editor.commit()
        }

    /**
     * Interval at which the `heartbeat` event fires while in the **STATIONARY** state.
     */
    var heartbeatInterval: Double
        get() = getAppState().heartbeatInterval
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setHeartbeatInterval(value)
            editor.commit()
        }

    /**
     * Schedule to start/stop tracking by time of day.
     */
    var schedule: List<String>
         get() = getAppState().schedule
         set(value) {
            // The list is handed to the editor as given; entries are not parsed or checked here.
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setSchedule(value)
            editor.commit()
        }

    /**
     * Use the AlarmManager instead of the JobScheduler for the schedule.
     */
    var scheduleUseAlarmManager: Boolean
        get() = getAppState().scheduleUseAlarmManager
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setScheduleUseAlarmManager(value)
            editor.commit()
        }

    /**
     * Start tracking when the device boots.
     */
    var startOnBoot: Boolean
        get() = getAppState().startOnBoot
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setStartOnBoot(value)
            editor.commit()
        }

    /**
     * Stop tracking when the app is terminated.
     */
    var stopOnTerminate: Boolean
        get() = getAppState().stopOnTerminate
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.app().setStopOnTerminate(value)
            editor.commit()
        }

    /**
     * Nothing is cached here, so a change committed elsewhere shows on the next read.
     */
    private fun getAppState(): AppState = TSConfig.getInstance(context).app()
}
