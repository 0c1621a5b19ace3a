package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only view over an editor owned by the caller. Nothing is committed here. Every getter
 * throws UnsupportedOperationException, so reads and compound assignments fail.
 */
class AppConfigEditor(private val editor: Editor) {

    /**
     * Shares this editor, so notification changes are committed together with the app settings.
     */
    val notification = NotificationConfigEditor(editor)

    /**
     * Rationale for the background location permission request.
     */
     var backgroundPermissionRationale: Map<String,String>
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setBackgroundPermissionRationale(value)
        }

    /**
     * Enables headless mode.
     */
    var enableHeadless: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setEnableHeadless(value)
        }

    /**
     * Name (package + class) of the job-service which implements the headless task mechanism.
     */
    var headlessJobService: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setHeadlessJobService(value)
        }

    /**
     * Interval at which the `heartbeat` event fires while in the **STATIONARY** state.
     */
    var heartbeatInterval: Double
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setHeartbeatInterval(value)
        }

    /**
     * Schedule to start/stop tracking by time of day.
     */
    var schedule: List<String>
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setSchedule(value)
        }

    /**
     * Use the AlarmManager instead of the JobScheduler for the schedule.
     */
    var scheduleUseAlarmManager: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setScheduleUseAlarmManager(value)
        }

    /* Delay before the service is launched. */
    var serviceLaunchDelay: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            // AppConfig has no matching property, so this delay can only be set through an editor.
            editor.app().setServiceLaunchDelay(value)
        }

    /**
     * Start tracking when the device boots.
     */
    var startOnBoot: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setStartOnBoot(value)
        }

    /**
     * Stop tracking when the app is terminated.
     */
    var stopOnTerminate: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setStopOnTerminate(value)
        }

    /**
     * Sets the heartbeat interval from a whole number.
     */
    fun setHeartbeatInterval(value: Int) {
        // Hands the Int to the editor unchanged instead of converting it to Double here.
        editor.app().setHeartbeatInterval(value)
    }

}
