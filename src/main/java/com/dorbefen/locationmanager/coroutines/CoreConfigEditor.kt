/*
 * Opens a configuration Editor from the TSConfig instance for a context; getEditor only delegates
 * to openEditor.
 */
package com.dorbefen.locationmanager.coroutines

import android.content.Context

import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor

object CoreConfigEditor {
    /**
     * Throws NullPointerException if TSConfig returns no editor.
     */
    @JvmStatic
    fun openEditor(context: Context): Editor = TSConfig.getInstance(context).edit()!!

    @JvmStatic
    fun getEditor(context: Context): Editor = openEditor(context)
}
