package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location record.
 */
public class LocationModel {
    private final long id;
    private final String uuid;
    private final JSONObject json;

    public LocationModel(long id, String uuid, JSONObject json) {
        this.id = id;
        this.uuid = uuid;
        this.json = json;
    }

    public long getId() { return id; }
    public String getUuid() { return uuid; }
    public JSONObject getJson() { return json; }
}
