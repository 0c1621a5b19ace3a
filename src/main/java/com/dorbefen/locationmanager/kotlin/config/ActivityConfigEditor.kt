package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only view over an editor owned by the caller. Nothing is committed here; changes take
 * effect when the owner commits. Every getter throws UnsupportedOperationException, so reading a
 * property or using a compound assignment such as += fails.
 */
class ActivityConfigEditor(private val editor: Editor) {
    /**
     * Minimum interval between Activity Recognition events.
     */
    var activityRecognitionInterval: Double
        get() = throw UnsupportedOperationException()
        set(value) {
            // Only queues the change on the shared editor.
            editor.activity().setActivityRecognitionInterval(value)
        }

    /**
     * Disables motion-activity updates.
     */
    var disableMotionActivityUpdates: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.activity().setDisableMotionActivityUpdates(value)
        }

    /**
     * Disables internal logic for detecting `stopTimeout`.
     */
    var disableStopDetection: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.activity().setDisableStopDetection(value)
        }

    /**
     * Confidence that an activity recognition result must reach to trigger a change of motion state.
     */
    var minimumActivityRecognitionConfidence: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.activity().setMinimumActivityRecognitionConfidence(value)
        }

    /**
     * Delay after the motion-activity sensor fires on-motion before the **MOVING** state is engaged.
     */
    var motionTriggerDelay: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.activity().setMotionTriggerDelay(value)
        }

    /**
     * Controls whether location-updates are allowed to continue while the `stationary` *state* is engaged.
     */
    var stopOnStationary: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.activity().setStopOnStationary(value)
        }

    /**
     * Whitelist of activity names to consider motions.
     */
    var triggerActivities: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.activity().setTriggerActivities(value)
        }
}
