/*
 * Reads and writes the HTTP sync settings. Getters read TSConfig.getInstance(context).http() on
 * each access. Setters open an editor with CoreConfigEditor.openEditor, set one field and commit
 * at once, so every assignment is its own commit. headers and params are passed as JSON: a setter
 * wraps the Kotlin map in a JSONObject, and the getter turns the stored object back into a map
 * with Util.toMap. edit batches several changes into one commit.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

class HttpConfig internal constructor(private val context: Context) {

    var autoSync: Boolean
            get() {
                return TSConfig.getInstance(context).http().autoSync;
            }
            set(value) {
                val editor = CoreConfigEditor.openEditor(context);
                editor.http().setAutoSync(value);
                editor.commit();
            }

    var autoSyncThreshold: Int
        get() {
            return TSConfig.getInstance(context).http().autoSyncThreshold;
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setAutoSyncThreshold(value);
            editor.commit();
        }

    var batchSync: Boolean
        get() {
            return TSConfig.getInstance(context).http().batchSync;
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setBatchSync(value);
            editor.commit();
        }

    var disableAutoSyncOnCellular: Boolean
        get() {
            return TSConfig.getInstance(context).http().disableAutoSyncOnCellular;
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setDisableAutoSyncOnCellular(value);
            editor.commit();
        }

    var headers: Map<String, Any>
        @Throws(JSONException::class)
        get() {
            return Util.toMap(TSConfig.getInstance(context).http().headers);
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            // The whole map goes in one setHeaders call; for example, mapOf("X-Id" to 5) becomes
            // the JSON object {"X-Id":5}.
            editor.http().setHeaders(JSONObject(value));
            editor.commit();
        }

    var maxBatchSize: Int
        get() {
            return TSConfig.getInstance(context).http().maxBatchSize;
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setMaxBatchSize(value);
            editor.commit();
        }

    var method: HttpMethod
        get() {
            // The stored method value is mapped to the HttpMethod enum; the setter stores
            // value.value, the raw form read back here.
            return HttpMethod.fromValue(TSConfig.getInstance(context).http().method);
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setMethod(value.value);
            editor.commit();
        }

    var params: Map<String, Any>
        @Throws(JSONException::class)
        get() {
            return Util.toMap(TSConfig.getInstance(context).http().params);
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setParams(JSONObject(value));
            editor.commit();
        }

    var rootProperty: String
        get() {
            return TSConfig.getInstance(context).http().rootProperty;
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setRootProperty(value);
            editor.commit();
        }

    var timeout: Int
        get() {
            return TSConfig.getInstance(context).http().timeout;
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setTimeout(value);
            editor.commit();
        }

    var url: String
        get() {
            return TSConfig.getInstance(context).http().url;
        }
        set(value) {
            val editor = CoreConfigEditor.openEditor(context);
            editor.http().setUrl(value);
            editor.commit();
        }

    /**
     * Exposes the underlying TSConfig for fields this class does not wrap.
     */
    fun getTSConfig() : TSConfig {
        return TSConfig.getInstance(context)
    }

    /**
     * Runs the block on one raw Editor and commits once when it returns, so, unlike the setters
     * above, several fields change in a single commit. The block must call http() on the Editor
     * itself. If the block throws, commit is never reached.
     */
    fun edit(block: Editor.() -> Unit) {
        val editor = TSConfig.getInstance(context).edit()
        block(editor)
        editor.commit()
    }
}
