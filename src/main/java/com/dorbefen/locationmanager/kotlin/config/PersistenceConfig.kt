/*
 * Reads and writes the persistence options of the shared TSConfig for a Context. Getters go
 * through getPersistenceState, which fetches TSConfig again on each call. Each setter opens an
 * editor through CoreConfigEditor, sets one persistence field and commits, so several setters mean
 * several commits, while edit batches changes into one commit. Enum options are stored as their
 * value and mapped back with fromValue, and extras move between a Kotlin map and a JSONObject.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.PersistenceState
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

/**
 * Provides interface for reading and modifying the [PersistenceState]
 */
class PersistenceConfig(@JvmField val context: Context) {

    /**
     * Applies [function] to a fresh [Editor] and commits the changes.
     */
    fun edit(function: Editor.() -> Unit) {
        // The non-null assertion means a null editor from edit() throws NullPointerException
        // before function is applied.
        val editor = TSConfig.getInstance(context).edit()!!
        editor.apply(function)
        editor.commit()
    }

    fun getConfig() : TSConfig {
        return TSConfig.getInstance(context)
    }

    fun getDisableProviderChangeRecord() : Boolean {
        return getPersistenceState().disableProviderChangeRecord
    }
    fun setDisableProviderChangeRecord(disableProviderChangeRecord: Boolean) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.persistence().setDisableProviderChangeRecord(disableProviderChangeRecord)
        editor.commit()
    }
    @Throws(JSONException::class)
    fun getExtras() : MutableMap<String, Any> {
        return Util.toMap(getPersistenceState().extras)
    }
    fun setExtras(extras: Map<String, Any>) {
        val editor = CoreConfigEditor.openEditor(context)
        // Wraps the map in an org.json JSONObject, whose Map constructor copies the entries into a
        // new object; getExtras converts it back with Util.toMap. For example, mapOf("tag" to "x")
        // is stored as a JSONObject with tag set to x.
        editor.persistence().setExtras(JSONObject(extras))
        editor.commit()
    }
    fun getGeofenceTemplate() : String {
        return getPersistenceState().geofenceTemplate
    }
    fun setGeofenceTemplate(geofenceTemplate: String) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.persistence().setGeofenceTemplate(geofenceTemplate)
        editor.commit()
    }
    fun getLocationTemplate() : String {
        return getPersistenceState().locationTemplate
    }
    fun setLocationTemplate(locationTemplate: String) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.persistence().setLocationTemplate(locationTemplate)
        editor.commit()
    }
    fun getLocationsOrderDirection() : LocationsOrderDirection {
        val locationsOrderDirection = getPersistenceState().locationsOrderDirection
        // Calls fromValue through the Companion explicitly to map the stored raw value back to a
        // LocationsOrderDirection, the reverse of the setter, which writes .value.
        return LocationsOrderDirection.Companion.fromValue(locationsOrderDirection)
    }
    fun setLocationsOrderDirection(locationsOrderDirection: LocationsOrderDirection) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.persistence().setLocationsOrderDirection(locationsOrderDirection.value)
        editor.commit()
    }
    fun getMaxDaysToPersist() : Int {
        return getPersistenceState().maxDaysToPersist
    }
    fun setMaxDaysToPersist(maxDaysToPersist: Int) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.persistence().setMaxDaysToPersist(maxDaysToPersist)
        editor.commit()
    }
    fun getMaxRecordsToPersist() : Int {
        return getPersistenceState().maxRecordsToPersist
    }
    fun setMaxRecordsToPersist(maxRecordsToPersist: Int) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.persistence().setMaxRecordsToPersist(maxRecordsToPersist)
        editor.commit()
    }
    fun getPersistMode() : PersistMode {
        return PersistMode.fromValue(getPersistenceState().persistMode)
    }
    fun setPersistMode(persistMode: PersistMode) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.persistence().setPersistMode(persistMode.value)
        editor.commit()
    }

    fun getPersistenceState(): PersistenceState {
        return TSConfig.getInstance(context).persistence()
    }
}
