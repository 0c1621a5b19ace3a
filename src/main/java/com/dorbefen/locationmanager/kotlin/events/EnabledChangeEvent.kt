package com.dorbefen.locationmanager.kotlin.events

/**
 * Event fired from an [onEnabledChange] callback.
 */
class EnabledChangeEvent internal constructor(
    /**
     * `true` when tracking was started, `false` when it was stopped.
     */
    val enabled: Boolean
)
