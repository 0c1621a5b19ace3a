/*
 * Reads battery-optimization and power-save state, and requests or shows the matching device
 * settings screens. Each call goes to the library's DeviceSettings object with a fixed action
 * string.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation

class DeviceSettings(private val context: Context) {
    val adapter: BackgroundGeolocation get() = BackgroundGeolocation.getInstance(context)

    val deviceSettings: com.dorbefen.locationmanager.device.DeviceSettings
        get() = com.dorbefen.locationmanager.device.DeviceSettings.getInstance()

    val isIgnoringBatteryOptimizations: Boolean
        get() = com.dorbefen.locationmanager.device.DeviceSettings.getInstance().isIgnoringBatteryOptimization(context)

    /**
     * If the library returns no request, this returns null. Otherwise the request is wrapped so
     * callers see action, seen and lastSeenAt.
     */
    fun requestIgnoreBatteryOptimizations(): DeviceSettingsRequest? =
        com.dorbefen.locationmanager.device.DeviceSettings.getInstance()
            .request(context, "IGNORE_BATTERY_OPTIMIZATIONS")?.let { DeviceSettingsRequest(it) }

    fun showIgnoreBatteryOptimizations(): Boolean =
        com.dorbefen.locationmanager.device.DeviceSettings.getInstance().show(context, "IGNORE_BATTERY_OPTIMIZATIONS")

    fun requestPowerManager(): DeviceSettingsRequest? =
        com.dorbefen.locationmanager.device.DeviceSettings.getInstance()
            .request(context, "POWER_MANAGER")?.let { DeviceSettingsRequest(it) }

    fun showPowerManager(): Boolean =
        com.dorbefen.locationmanager.device.DeviceSettings.getInstance().show(context, "POWER_MANAGER")

    /**
     * Comes from the adapter, not from the DeviceSettings object that the other members use.
     */
    val isPowerSaveMode: Boolean
        get() = BackgroundGeolocation.getInstance(context).isPowerSaveMode()
}
