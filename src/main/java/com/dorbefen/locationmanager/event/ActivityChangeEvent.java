/*
 * Carries a detected motion activity name and its confidence, and serializes them as a map or a
 * JSON object with the keys activity and confidence.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A change of the detected motion activity.
 */
public class ActivityChangeEvent {
    private final String activityName;
    private final int confidence;

    public ActivityChangeEvent(String activityName, int confidence) {
        this.activityName = activityName;
        this.confidence = confidence;
    }

    public String getActivityName() { return activityName; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The key is activity, not the field name, so readers of toMap and toJson must look up
        // activity.
        map.put("activity", activityName);
        map.put("confidence", confidence);
        return map;
    }

    /**
     * Built from toMap, so both outputs hold the same keys and values.
     */
    public JSONObject toJson() { return new JSONObject(toMap()); }
}
