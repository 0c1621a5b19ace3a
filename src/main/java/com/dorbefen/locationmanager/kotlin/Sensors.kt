/*
 * Each property reads the shared util Sensors instance for this context on every access, so
 * nothing is cached here.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

class Sensors(private val context: Context) {
    val hasAccelerometer: Boolean get() = getSensors().hasAccelerometer()
    val hasGyroscope: Boolean get() = getSensors().hasGyroscope()
    val hasMagnetometer: Boolean get() = getSensors().hasMagnetometer()
    val hasSignificantMotion: Boolean get() = getSensors().hasSignificantMotion()

    /**
     * Fully qualified name because this class has the same simple name.
     */
    private fun getSensors() = com.dorbefen.locationmanager.util.Sensors.getInstance(context)
}
