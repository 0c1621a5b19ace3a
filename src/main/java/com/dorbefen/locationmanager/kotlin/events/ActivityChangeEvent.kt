package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

/**
 * Event fired from an [onActivityChange] callback
 */
class ActivityChangeEvent internal constructor(private val activityEvent: com.dorbefen.locationmanager.event.ActivityChangeEvent){
    /**
     * The detected activity classification
     */
    val activity: String get() = activityEvent.activityName

    /**
     * A confidence rating; `100` when the event carries none.
     */
    val confidence: Int get() = (activityEvent.toMap()["confidence"] as? Number)?.toInt() ?: 100

    /**
     * [JSONObject] representation
     */
    fun toJson(): JSONObject = activityEvent.toJson()

    /**
     * [Map] representation
     */
    fun toMap(): Map<String, Any?> = activityEvent.toMap()

}
