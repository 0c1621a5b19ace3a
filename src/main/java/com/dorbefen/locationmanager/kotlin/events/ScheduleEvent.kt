/*
 * Converts the given JSON object into a map once, at construction, and exposes it as state.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util

import org.json.JSONException
import org.json.JSONObject

class ScheduleEvent @Throws(JSONException::class) constructor(json: JSONObject) {

    val state: Map<String, Any> = Util.toMap(json)
}
