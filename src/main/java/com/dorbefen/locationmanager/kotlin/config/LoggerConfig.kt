/*
 * Reads and writes the logger options of the shared TSConfig for a Context. Getters go through
 * getLoggerState, which fetches TSConfig again on each call. Each setter opens an editor through
 * CoreConfigEditor, changes one logger field and commits, while edit batches several changes into
 * one commit.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.coroutines.CoreConfigEditor
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.LoggerState

/**
 * Provides interface for reading and modifying [LoggerState]
 */
class LoggerConfig(@JvmField val context: Context) {

    /**
     * Applies [function] to a fresh [Editor] and commits the changes.
     */
    fun edit(function: Editor.() -> Unit) {
        val editor = TSConfig.getInstance(context).edit()!!
        editor.apply(function)
        editor.commit()
    }

    fun getConfig() : TSConfig {
        return TSConfig.getInstance(context)
    }

    fun getDebug() : Boolean {
        return getLoggerState().debug
    }
    fun setDebug(debug: Boolean) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.logger().setDebug(debug)
        editor.commit()
    }
    fun getLogLevel() : LogLevel {
        // The level is stored as its value and turned back into a LogLevel by fromValue.
        // setLogLevel writes logLevel.value, so both sides rely on the same mapping.
        return LogLevel.fromValue(getLoggerState().logLevel)
    }
    fun setLogLevel(logLevel: LogLevel) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.logger().setLogLevel(logLevel.value)
        editor.commit()
    }
    fun getLogMaxDays() : Int {
        return getLoggerState().logMaxDays
    }
    fun setLogMaxDays(logMaxDays: Int) {
        val editor = CoreConfigEditor.openEditor(context)
        editor.logger().setLogMaxDays(logMaxDays)
        editor.commit()
    }

    fun getLoggerState(): LoggerState {
        return TSConfig.getInstance(context).logger()
    }
}
