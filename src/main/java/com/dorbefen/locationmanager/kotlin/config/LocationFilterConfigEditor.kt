/*
 * Sets location-filter options on an Editor that the caller supplies, one Kotlin property per
 * option, and never commits. Each setter passes its value to editor.geo().filter(), and enum
 * properties store their code. Because every getter throws, compound assignments such as
 * rollingWindow += 1 also throw, since they read the property first. The caller owns the editor
 * and must commit it after the assignments.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.coroutines.FilterPolicy
import com.dorbefen.locationmanager.coroutines.PresetMode
import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only access to the location-filter options of an [Editor].
 * Reading any property throws [UnsupportedOperationException].
 */
class LocationFilterConfigEditor(@JvmField val editor: Editor)
{
    var burstWindow: Double
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setBurstWindow(value) }

    var filterDebug: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setFilterDebug(value) }

    var kalmanDebug: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setKalmanDebug(value) }

    /**
     * The enum is written as value.code, which LocationFilterConfig.getKalmanProfile decodes with
     * PresetMode.fromCode.
     */
    var kalmanProfile: PresetMode
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setKalmanProfile(value.code) }

    var maxBurstDistance: Double
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setMaxBurstDistance(value) }

    var maxImpliedSpeed: Double
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setMaxImpliedSpeed(value) }

    var odometerAccuracyThreshold: Double
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setOdometerAccuracyThreshold(value) }

    var odometerUseKalmanFilter: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setOdometerUseKalmanFilter(value) }

    /**
     * Stored as policy.code, which LocationFilterConfig.getPolicy reads back through
     * FilterPolicy.fromCode.
     */
    var policy: FilterPolicy
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setPolicy(value.code) }

    /**
     * An Int, unlike the Double-typed thresholds and distances around it.
     */
    var rollingWindow: Int
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setRollingWindow(value) }

    var trackingAccuracyThreshold: Double
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setTrackingAccuracyThreshold(value) }

    var useKalman: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {  editor.geo().filter().setUseKalman(value) }
}
