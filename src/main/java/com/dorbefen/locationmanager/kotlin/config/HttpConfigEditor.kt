/*
 * Write-only HTTP setters acting on a shared Editor that this class never commits; Config.edit
 * commits it after its block. Each getter throws UnsupportedOperationException, and some give a
 * message naming the config.http property to read instead.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor
import org.json.JSONObject

class HttpConfigEditor internal constructor(private val editor: Editor) {

    var autoSync: Boolean
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.http().setAutoSync(value);
        }

    /**
     * A compound assignment such as autoSyncThreshold += 10 calls this getter first and so throws.
     * Read the current value through config.http instead.
     */
    var autoSyncThreshold: Int
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.http().setAutoSyncThreshold(value);
        }

    var batchSync: Boolean
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.http().setBatchSync(value);
        }

    var disableAutoSyncOnCellular: Boolean
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.http().setDisableAutoSyncOnCellular(value);
        }

    var headers: Map<String, Any>
        get() {
            throw UnsupportedOperationException("Use config.http.headers to read")
        }
        set(value) {
            // Wraps the map in a JSONObject, the same conversion HttpConfig's setter uses, and
            // leaves it pending in the Editor.
            editor.http().setHeaders(JSONObject(value));
        }

    var maxBatchSize: Int
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.http().setMaxBatchSize(value);
        }

    var method: HttpMethod
        get() {
            // Use config.http.method to read this field.
            throw UnsupportedOperationException("Use config.http.method to read")
        }
        set(value) {
            // Stores the enum's raw value field; HttpConfig.method turns it back into an
            // HttpMethod.
            editor.http().setMethod(value.value);
        }

    var params: Map<String, Any>
        get() {
            throw UnsupportedOperationException("Use config.http.params to read")
        }
        set(value) {
            editor.http().setParams(JSONObject(value));
        }

    var rootProperty: String
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.http().setRootProperty(value);
        }

    var timeout: Int
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            editor.http().setTimeout(value);
        }

    var url: String
        get() {
            throw UnsupportedOperationException("Use config.http.url to read")
        }
        set(url) {
            editor.http().setUrl(url)
        }
}
