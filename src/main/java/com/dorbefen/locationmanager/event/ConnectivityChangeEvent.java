/*
 * Carries whether the device has a network connection, read through hasConnection.
 */
package com.dorbefen.locationmanager.event;

public class ConnectivityChangeEvent {
    private final boolean connected;

    public ConnectivityChangeEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean hasConnection() { return connected; }
}
