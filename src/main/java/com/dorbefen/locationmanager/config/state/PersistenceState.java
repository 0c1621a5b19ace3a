package com.dorbefen.locationmanager.config.state;

import org.json.JSONObject;

public class PersistenceState extends ConfigState {
    /** Persist modes: 2 all, 1 locations only, -1 geofences only, 0 none. */
    public static final int PERSIST_ALL = 2;
    public static final int PERSIST_LOCATION = 1;
    public static final int PERSIST_GEOFENCE = -1;

    public boolean disableProviderChangeRecord = false;
    /** Merged into the extras of each record. */
    public JSONObject extras = new JSONObject();
    public String geofenceTemplate = "";
    public String locationTemplate = "";
    public String locationsOrderDirection = "ASC";
    /** Records older than this many days are dropped; 0 or less keeps them. */
    public int maxDaysToPersist = 1;
    /** Only the newest this many records are kept; 0 or less keeps all. */
    public int maxRecordsToPersist = -1;
    public int persistMode = PERSIST_ALL;

    public void setDisableProviderChangeRecord(boolean value) { disableProviderChangeRecord = value; }
    public void setExtras(JSONObject value) { extras = value; }
    public void setGeofenceTemplate(String value) { geofenceTemplate = value; }
    public void setLocationTemplate(String value) { locationTemplate = value; }
    public void setLocationsOrderDirection(String value) { locationsOrderDirection = value; }
    public void setMaxDaysToPersist(int value) { maxDaysToPersist = value; }
    public void setMaxRecordsToPersist(int value) { maxRecordsToPersist = value; }
    public void setPersistMode(int value) { persistMode = value; }

    public boolean persistsLocations() { return persistMode == PERSIST_ALL || persistMode == PERSIST_LOCATION; }
    public boolean persistsGeofences() { return persistMode == PERSIST_ALL || persistMode == PERSIST_GEOFENCE; }
}
