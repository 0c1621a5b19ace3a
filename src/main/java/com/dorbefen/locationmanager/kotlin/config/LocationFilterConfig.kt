/*
 * Reads and writes the location-filter options held by the shared TSConfig for a Context. Every
 * getter fetches TSConfig.getInstance(context) again and reads one field of geo().filter, so it
 * reflects whatever was last committed. Every setter opens its own editor through
 * CoreConfigEditor.openEditor, sets one field under geo().filter() and commits right away, so
 * calling several setters in a row gives one commit per call. To change several options in a
 * single commit, use edit instead. Enum options are stored as their code and mapped back when
 * read.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.coroutines.FilterPolicy
import com.dorbefen.locationmanager.coroutines.PresetMode
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.LocationFilterState

/**
 * Provides interface for reading and modifying the [LocationFilterState] options.
 */
class LocationFilterConfig (@JvmField val context: Context) {

    /**
     * Applies [function] to a fresh [Editor] and commits the changes.
     */
    fun edit(function: Editor.() -> Unit) {
        // The non-null assertion throws NullPointerException if edit() returns null, before
        // function runs. Unlike the single-field setters, this editor comes from TSConfig itself
        // and not from CoreConfigEditor.
        val editor = TSConfig.getInstance(context).edit()!!
        // apply runs function with the editor as receiver, so every change the block makes lands
        // on this one editor. Running it before commit is what puts those changes into the same
        // commit. For example, edit { geo().filter().setUseKalman(true);
        // geo().filter().setRollingWindow(5) } writes both options with a single commit.
        editor.apply(function)
        editor.commit()
    }

    /**
     * Gives callers the TSConfig returned by getInstance, the same call every getter here reads
     * through.
     */
    fun getConfig() : TSConfig {
        return TSConfig.getInstance(context)
    }

    fun getBurstWindow() : Double {
        return TSConfig.getInstance(context).geo().filter.burstWindow
    }
    fun setBurstWindow(burstWindow: Double) {
        // Each setter takes the same three steps: open a fresh editor, set one field, then commit,
        // so the committed editor already holds the new value.
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setBurstWindow(burstWindow)
        editor.commit()
    }
    fun getFilterDebug() : Boolean {
        return TSConfig.getInstance(context).geo().filter.filterDebug
    }
    fun setFilterDebug(filterDebug: Boolean) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setFilterDebug(filterDebug)
        editor.commit()
    }
    fun getKalmanDebug() : Boolean {
        return TSConfig.getInstance(context).geo().filter.kalmanDebug
    }
    fun setKalmanDebug(kalmanDebug: Boolean) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setKalmanDebug(kalmanDebug)
        editor.commit()
    }
    /**
     * The profile is stored as its code. The getter maps the stored id back with
     * PresetMode.fromCode, and the setter writes kalmanProfile.code.
     */
    fun getKalmanProfile() : PresetMode {
        return PresetMode.fromCode(TSConfig.getInstance(context).geo().filter.kalmanProfile)
    }
    fun setKalmanProfile(kalmanProfile: PresetMode) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setKalmanProfile(kalmanProfile.code)
        editor.commit()
    }
    fun getMaxBurstDistance() : Double {
        return TSConfig.getInstance(context).geo().filter.maxBurstDistance
    }
    fun setMaxBurstDistance(maxBurstDistance: Double) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setMaxBurstDistance(maxBurstDistance)
        editor.commit()
    }
    fun getMaxImpliedSpeed() : Double {
        return TSConfig.getInstance(context).geo().filter.maxImpliedSpeed
    }
    fun setMaxImpliedSpeed(maxImpliedSpeed: Double) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setMaxImpliedSpeed(maxImpliedSpeed)
        editor.commit()
    }
    fun getOdometerAccuracyThreshold() : Double {
        return TSConfig.getInstance(context).geo().filter.odometerAccuracyThreshold
    }
    fun setOdometerAccuracyThreshold(odometerAccuracyThreshold: Double) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setOdometerAccuracyThreshold(odometerAccuracyThreshold)
        editor.commit()
    }
    fun getOdometerUseKalmanFilter() : Boolean {
        return TSConfig.getInstance(context).geo().filter.odometerUseKalmanFilter
    }
    fun setOdometerUseKalmanFilter(odometerUseKalmanFilter: Boolean) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setOdometerUseKalmanFilter(odometerUseKalmanFilter)
        editor.commit()
    }
    /**
     * As with the Kalman profile, the policy is stored as its code and mapped back with
     * FilterPolicy.fromCode.
     */
    fun getPolicy() : FilterPolicy {
        return FilterPolicy.fromCode(TSConfig.getInstance(context).geo().filter.policy)
    }
    fun setPolicy(policy: FilterPolicy) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setPolicy(policy.code)
        editor.commit()
    }
    /**
     * Only this option is an Int; the other numeric filter options in this class are Double.
     */
    fun getRollingWindow() : Int {
        return TSConfig.getInstance(context).geo().filter.rollingWindow
    }
    fun setRollingWindow(rollingWindow: Int) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setRollingWindow(rollingWindow)
        editor.commit()
    }
    fun getTrackingAccuracyThreshold() : Double {
        return TSConfig.getInstance(context).geo().filter.trackingAccuracyThreshold
    }
    fun setTrackingAccuracyThreshold(trackingAccuracyThreshold: Double) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setTrackingAccuracyThreshold(trackingAccuracyThreshold)
        editor.commit()
    }
    fun getUseKalman() : Boolean {
        return TSConfig.getInstance(context).geo().filter.useKalman
    }
    fun setUseKalman(useKalman: Boolean) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.geo().filter().setUseKalman(useKalman)
        editor.commit()
    }

    /**
     * Returns the whole geo().filter state that the single-field getters each read one field from.
     * Use it to read several options with one getInstance lookup instead of one lookup per getter.
     */
    fun getFilterState() : LocationFilterState {
        return TSConfig.getInstance(context).geo().filter
    }
}
