/*
 * Lists the filter presets, each with an integer code. fromCode maps a code back to its mode.
 */
package com.dorbefen.locationmanager.coroutines;

public enum PresetMode {
    Default(0),
    Aggressive(1),
    Conservative(2),
    Custom(3);

    public final int code;
    PresetMode(int code){ this.code = code; }

    /**
     * Builds a new array on each call.
     */
    public static PresetMode[] all(){ return new PresetMode[]{Default, Aggressive, Conservative, Custom}; }

    public static PresetMode fromCode(int code){
        for (PresetMode m : values()) if (m.code == code) return m;
        // An unknown code falls back to Default.
        return Default;
    }
}
