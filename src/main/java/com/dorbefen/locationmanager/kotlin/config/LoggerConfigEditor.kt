package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only access to the logger options of an [Editor].
 * Reading any property throws [UnsupportedOperationException].
 */
class LoggerConfigEditor(@JvmField val editor: Editor)
{
    /**
     * Values are only written into the wrapped editor, and the caller commits. Reading any
     * property, including through +=, throws.
     */
    var debug: Boolean
        get() = throw UnsupportedOperationException()
        set(value) = editor.logger().setDebug(value)
    var logLevel: LogLevel
        get() = throw UnsupportedOperationException()
        set(value) = editor.logger().setLogLevel(value.value)
    var logMaxDays: Int
        get() = throw UnsupportedOperationException()
        set(value) = editor.logger().setLogMaxDays(value)
}
