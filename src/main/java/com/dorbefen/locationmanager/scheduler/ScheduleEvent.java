package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Fired at each schedule boundary with the config state (enabled, trackingMode, ...).
 */
public class ScheduleEvent {
    private final JSONObject state;

    public ScheduleEvent(JSONObject state) {
        this.state = state;
    }

    public JSONObject getState() { return state; }
}
