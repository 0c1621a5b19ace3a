package com.dorbefen.locationmanager.config.state;

import org.json.JSONObject;

/**
 * Where and how the stored records are posted.
 */
public class HttpState extends ConfigState {
    public boolean autoSync = true;
    /** Records that must wait before an automatic sync; 0 syncs each record. */
    public int autoSyncThreshold = 0;
    public boolean batchSync = false;
    public boolean disableAutoSyncOnCellular = false;
    public JSONObject headers = new JSONObject();
    /** Records in one batch request; 0 or less means all. */
    public int maxBatchSize = -1;
    public String method = "POST";
    /** Merged into the body of each request. */
    public JSONObject params = new JSONObject();
    /** Key of the record (or the list of records) in the body. */
    public String rootProperty = "location";
    /** Milliseconds. */
    public int timeout = 60000;
    public String url = "";

    public void setAutoSync(boolean value) { autoSync = value; }
    public void setAutoSyncThreshold(int value) { autoSyncThreshold = value; }
    public void setBatchSync(boolean value) { batchSync = value; }
    public void setDisableAutoSyncOnCellular(boolean value) { disableAutoSyncOnCellular = value; }
    public void setHeaders(JSONObject value) { headers = value; }
    public void setMaxBatchSize(int value) { maxBatchSize = value; }
    public void setMethod(String value) { method = value; }
    public void setParams(JSONObject value) { params = value; }
    public void setRootProperty(String value) { rootProperty = value; }
    public void setTimeout(int value) { timeout = value; }
    public void setUrl(String value) { url = value; }
}
