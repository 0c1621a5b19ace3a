package com.dorbefen.locationmanager.kotlin.events

/**
 * Event fired from an [onConnectivityChange] callback
 */
class ConnectivityChangeEvent internal constructor(event: com.dorbefen.locationmanager.event.ConnectivityChangeEvent) {
    /**
     * Whether there is a connection
     */
    val isConnected: Boolean = event.hasConnection()
}
