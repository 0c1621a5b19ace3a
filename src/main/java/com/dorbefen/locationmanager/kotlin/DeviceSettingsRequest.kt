/*
 * Read-only view of a settings request. seen and lastSeenAt call toMap on each read and throw if a
 * key is missing or has another type.
 */
package com.dorbefen.locationmanager.kotlin

class DeviceSettingsRequest(private val req: com.dorbefen.locationmanager.device.DeviceSettingsRequest) {
    val action: String get() = this.req.action
    val seen: Boolean get() = this.req.toMap()["seen"] as Boolean
    val lastSeenAt: Long get() = this.req.toMap()["lastSeenAt"] as Long
}
