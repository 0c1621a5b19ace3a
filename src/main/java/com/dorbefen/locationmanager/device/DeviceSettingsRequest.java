/*
 * Holds one device settings screen action together with whether it was shown and its lastSeenAt
 * value, and flattens them into a map for the app.
 */
package com.dorbefen.locationmanager.device;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A device settings screen the app may show, and whether it was shown before.
 */
public class DeviceSettingsRequest {
    private final String action;
    private final boolean seen;
    private final long lastSeenAt;

    public DeviceSettingsRequest(String action, boolean seen, long lastSeenAt) {
        this.action = action;
        this.seen = seen;
        this.lastSeenAt = lastSeenAt;
    }

    public String getAction() { return action; }

    /**
     * LinkedHashMap keeps the keys in insertion order: action, seen, lastSeenAt.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("action", action);
        map.put("seen", seen);
        map.put("lastSeenAt", lastSeenAt);
        return map;
    }
}
