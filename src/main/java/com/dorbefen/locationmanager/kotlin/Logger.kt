package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.SQLQuery
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.logger.TSLog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class Logger(private val context: Context) {
    companion object {
        const val ORDER_ASC = 1
        const val ORDER_DESC = -1
    }

    /**
     * Each access calls getInstance with this class's context, so the class never holds its own
     * reference.
     */
    private val backgroundGeolocation: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    fun debug(message: String) = TSLog.logger.debug(message)
    fun info(message: String) = TSLog.logger.info(message)
    /**
     * There is no separate notice level; notice messages are written at info.
     */
    fun notice(message: String) = TSLog.logger.info(message)
    fun warn(message: String) = TSLog.logger.warn(message)
    fun error(message: String) = TSLog.logger.error(message)

    /**
     * Level names are matched case-insensitively, "warning" is an alias for "warn", and any
     * unknown or misspelled level is written at debug rather than rejected.
     */
    fun log(level: String, message: String) = when (level.lowercase()) {
        "debug" -> { TSLog.logger.debug(message) }
        "info"  -> { TSLog.logger.info(message) }
        "warn"  -> { TSLog.logger.warn(message) }
        "warning" -> { TSLog.logger.warn(message) }
        "error" -> { TSLog.logger.error(message) }
        else    -> TSLog.logger.debug(message)
    }

    /**
     * Get String representing the log.
     * Filtered by `start`, `end`, `order` and `limit`.
     */
    suspend fun getLog(
        start: Long = 0,
        end: Long = 0,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<String> { continuation ->
        TSLog.getLog(buildQuery(start, end, order, limit),
            object: TSGetLogCallback {
                // The callback resumes the suspended caller exactly once: with the log text on
                // success, or with an exception on failure.
                override fun onSuccess(log: String) = continuation.resume(log)
                // A null error is replaced with a fixed message, so the thrown exception always
                // has text.
                override fun onFailure(error: String?) = continuation.resumeWithException(RuntimeException(error ?: "getLog failed"))
            })
    }

    /**
     * Destroy the log.
     */
    suspend fun destroyLog() = suspendCancellableCoroutine<Unit> { continuation ->
        TSLog.destroyLog(object: TSCallback {
            override fun onSuccess() = continuation.resume(Unit)
            override fun onFailure(error: String?) = continuation.resumeWithException(RuntimeException(error ?: "destroyLog failed"))
        })
    }

    /**
     * Email the log (text file).
     *
     * @param email - The email address the log will be sent to.
     * @param activity - The current Activity.
     * @param start - Start Unix epoch timestamp ms.
     * @param end - End Unix epoch timestamp ms.
     * @param order - `ORDER_ASC` or `ORDER_DESC`.
     * @param limit - Limit log to this number of entries.
     */
    suspend fun emailLog(
        email: String?,
        activity: Activity?,
        start: Long = 0,
        end: Long = 0,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        TSLog.emailLog(
            activity, email, buildQuery(start, end, order, limit),
            object : TSEmailLogCallback {
                override fun onSuccess() = continuation.resume(Unit)
                override fun onFailure(error: String?) = continuation.resumeWithException(RuntimeException(error ?: "emailLog failed"))
            })
    }

    /**
     * Upload the log to an HTTP service.
     *
     * @param url The URL to upload the file to.
     * @param start - Start Unix epoch timestamp ms.
     * @param end - End Unix epoch timestamp ms.
     * @param order - `ORDER_ASC` or `ORDER_DESC`.
     * @param limit - Limit log to this number of entries.
     */
    suspend fun uploadLog(
        url: String?,
        start: Long = 0,
        end: Long = 0,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        TSLog.uploadLog(context, url, buildQuery(start, end, order, limit),
            object : TSCallback {
                override fun onSuccess() = continuation.resume(Unit)
                override fun onFailure(error: String?) = continuation.resumeWithException(RuntimeException(error ?: "uploadLog failed"))
            })
    }

    /**
     * Play a system tone.
     *
     * @param sound - Built-in Android tone id.
     */
    fun playSound(sound: Int) {
        // The sound id is passed straight through without validation.
        backgroundGeolocation.startTone(sound)
    }

    /**
     * Get/Set the `logLevel` of the plugin.
     */
    fun getLogLevel() = LogLevel.fromValue(TSConfig.getInstance(context).logger().logLevel)
    fun setLogLevel(logLevel: LogLevel) {
        val editor = TSConfig.getInstance(context).edit()
        editor.logger().setLogLevel(logLevel.value)
        // The new level is written through an editor and applied by commit, not set on the read
        // view used by getLogLevel.
        editor.commit()
    }

    /**
     * Builds the log query; non-positive start, end and limit are left unset.
     */
    private fun buildQuery(start: Long, end: Long, order: Int, limit: Int): SQLQuery {
        // Shared by getLog, emailLog and uploadLog so they all filter the log the same way.
        val q = SQLQuery.create()
        // The defaults start = 0, end = 0 and limit = 0 leave all three unset. That gives the
        // whole log with only the order applied.
        if (start > 0) {
            q.setStart(start)
        }
        if (end > 0) {
            q.setEnd(end)
        }

        // Order is always set and is not checked. Values other than ORDER_ASC (1) or ORDER_DESC
        // (-1) are passed as they are.
        q.setOrder(order)

        if (limit > 0) {
            q.setLimit(limit)
        }
        return q
    }
}
