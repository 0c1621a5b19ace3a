package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.ActivityState

/**
 * Getters read live state from the TSConfig singleton on every access. Each setter opens its own
 * editor and commits at once, so changing three properties means three separate commits. To batch
 * changes, use ActivityConfigEditor on one shared editor.
 */
class ActivityConfig(private val context: Context) {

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
     * Minimum interval between Activity Recognition events.
     */
    var activityRecognitionInterval: Double
        get() = getActivityState().activityRecognitionInterval
        set(value) {
            // This write is committed on its own, not batched with other property writes.
            val editor = CoreConfigEditor.getEditor(context)
            editor.activity().setActivityRecognitionInterval(value)
            editor.commit()
        }

    /**
     * Disables motion-activity updates.
     */
    var disableMotionActivityUpdates: Boolean
        get() = getActivityState().disableMotionActivityUpdates
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.activity().setDisableMotionActivityUpdates(value)
            editor.commit()
        }

    /**
     * Disables internal logic for detecting `stopTimeout`.
     */
    var disableStopDetection: Boolean
        get() = getActivityState().disableStopDetection
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.activity().setDisableStopDetection(value)
            editor.commit()
        }

    /**
     * Confidence that an activity recognition result must reach to trigger a change of motion state.
     */
    var minimumActivityRecognitionConfidence: Int
        get() = getActivityState().minimumActivityRecognitionConfidence
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.activity().setMinimumActivityRecognitionConfidence(value)
            editor.commit()
        }

    /**
     * Delay after the motion-activity sensor fires on-motion before the **MOVING** state is engaged.
     */
    var motionTriggerDelay: Int
        get() = getActivityState().motionTriggerDelay
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.activity().setMotionTriggerDelay(value)
            editor.commit()
        }

    /**
     * Controls whether location-updates are allowed to continue while the `stationary` *state* is engaged.
     */
    var stopOnStationary: Boolean
        get() = getActivityState().stopOnStationary
        set(value) {
            val editor = CoreConfigEditor.getEditor(context)
            editor.activity().setStopOnStationary(value)
            editor.commit()
        }

    /**
     * Whitelist of activity names to consider motions.
     */
    var triggerActivities: String
        get() = getActivityState().triggerActivities
        set(value) {
            // The whitelist is passed through as one string; this class does no splitting or
            // validation.
            val editor = CoreConfigEditor.getEditor(context)
            editor.activity().setTriggerActivities(value)
            editor.commit()
        }

    /**
     * Nothing is cached here, so a change committed elsewhere shows on the next read.
     */
    private fun getActivityState(): ActivityState = TSConfig.getInstance(context).activity()
}
