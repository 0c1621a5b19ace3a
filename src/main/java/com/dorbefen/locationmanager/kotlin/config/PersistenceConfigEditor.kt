package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

import org.json.JSONObject

/**
 * Write-only facade: every setter forwards straight to editor.persistence(), and every getter
 * throws UnsupportedOperationException, so current values must be read from the persistence config
 * instead.
 */
class PersistenceConfigEditor internal constructor(private val editor: Editor) {

    /**
     * Controls whether provider-change events are recorded in the SQLite database
     * @see ProviderChangeConfig.record
     */
    var disableProviderChangeRecord: Boolean
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.persistence().disableProviderChangeRecord = value
        }

    /**
     * Extra attributes applied to all database records (locations, geofences, etc.).
     * @see PersistenceConfig.extras
     */
    var extras: Map<String, Any?>
        get() {
            throw UnsupportedOperationException("Use config.persistence.extras to read")
        }
        set(value) {
            // setExtras takes a JSONObject, so the Map is converted here on every assignment.
            editor.persistence().setExtras(JSONObject(value))
        }

    /**
     * Custom template for rendering geofence records in the SQLite database.
     * @see PersistenceConfig.geofenceTemplate
     */
    var geofenceTemplate: String
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.persistence().geofenceTemplate = value
        }

    /**
     * Custom template for rendering location records in the SQLite database.
     * @see PersistenceConfig.locationTemplate
     */
    var locationTemplate: String
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.persistence().locationTemplate = value
        }

    /**
     * Sort order for [Tracker.getLocations].
     * @see PersistenceConfig.locationsOrderDirection
     */
    var locationsOrderDirection: LocationsOrderDirection
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            // The enum's underlying value is stored, not the enum itself; the mapping lives in
            // LocationsOrderDirection.value.
            editor.persistence().locationsOrderDirection = value.value
        }

    /**
     * Maximum days old of database records to keep
     * @see PersistenceConfig.maxDaysToPersist
     */
    var maxDaysToPersist: Int
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            // Passed through as-is; no range check happens here, so zero or negative values reach
            // the editor unchanged.
            editor.persistence().maxDaysToPersist = value
        }

    /**
     * Maximum number of records to store in the SQLite table.
     * @see PersistenceConfig.maxRecordsToPersist
     */
    var maxRecordsToPersist: Int
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.persistence().maxRecordsToPersist = value
        }

    /**
     * Controls which locations are persisted to the SQLite database.
     * @see PersistenceConfig.persistMode
     */
    var persistMode: PersistMode
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            // As above, only PersistMode.value reaches the editor.
            editor.persistence().persistMode = value.value
        }
}
