/*
 * Carries whether power save mode is on, as a nullable Boolean so that an unknown state can be
 * passed in.
 */
package com.dorbefen.locationmanager.event;

public class PowerSaveModeChangeEvent {
    private final Boolean powerSaveMode;

    public PowerSaveModeChangeEvent(Boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    /** An unknown mode reads as off. */
    public boolean isPowerSaveMode() { return Boolean.TRUE.equals(powerSaveMode); }
}
