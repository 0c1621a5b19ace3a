/*
 * Pairs a stored record's row id, which deleteLocations uses, with its parsed JSON; both
 * references are set at construction.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location record.
 */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() { return id; }
    public JSONObject getJson() { return json; }
}
