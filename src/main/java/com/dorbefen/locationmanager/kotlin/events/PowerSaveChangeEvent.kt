/*
 * Reads the power-save flag once at construction, so later reads do not change with the source
 * event.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent

class PowerSaveChangeEvent(event: PowerSaveModeChangeEvent) {
    private val powerSaveMode: Boolean = event.isPowerSaveMode()

    fun isPowerSaveMode(): Boolean {
        return powerSaveMode
    }
}
