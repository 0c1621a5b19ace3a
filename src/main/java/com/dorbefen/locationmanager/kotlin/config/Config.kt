/*
 * Gives typed access to the stored tracking configuration. The section objects for each settings
 * area are built once from the Context, and the flag properties query
 * TSConfig.getInstance(context) on every read instead of caching a value. Batched writes go
 * through edit, which opens one Editor, hands it to the caller's block wrapped in a ConfigEditor,
 * and commits once after the block returns.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig

class Config internal constructor(private val context: Context) {

    val http                                        = HttpConfig(context)
    val geolocation                                 = GeolocationConfig(context)
    val persistence                                 = PersistenceConfig(context)
    val activity                                    = ActivityConfig(context)

    val app                                         = AppConfig(context)
    val authorization                               = AuthorizationConfig(context)
    val logger                                      = LoggerConfig(context)

    fun getTSConfig(): TSConfig {
        return TSConfig.getInstance(context)
    }

    /**
     * Every setter used inside the block writes to the same Editor, so all of its changes are
     * committed together. If the block throws, commit is never reached.
     */
    fun edit(block: ConfigEditor.() -> Unit) {
        val editor = TSConfig.getInstance(context).edit()
        block(ConfigEditor(editor))
        editor.commit()
    }

    val enabled: Boolean
        get() {
            return TSConfig.getInstance(context).enabled
        }

    val schedulerEnabled : Boolean
        get() {
            return TSConfig.getInstance(context).schedulerEnabled
        }

    val trackingMode: TrackingMode
        get() {
            // The stored tracking mode is converted with toInt() before TrackingMode.fromValue
            // maps it to the enum.
            return TrackingMode.fromValue(TSConfig.getInstance(context).trackingMode.toInt())
        }

    val isFirstBoot: Boolean
        get() {
            return TSConfig.getInstance(context).isFirstBoot
        }

    val isLocationTrackingMode: Boolean
        get() {
            return TSConfig.getInstance(context).isLocationTrackingMode
        }

    val isMoving: Boolean
        get() {
            return TSConfig.getInstance(context).isMoving
        }

    fun reset() {
        TSConfig.getInstance(context).reset()
    }

    fun toDictionary(): Map<String, Any> {
        return TSConfig.getInstance(context).toMap(false);
    }

    fun toJson(): String {
        return TSConfig.getInstance(context).toJson(false).toString()
    }
}
