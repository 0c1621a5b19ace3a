/*
 * Records the result of one token refresh: a success flag, the HTTP status, the parsed response
 * body and an error text, read through getters or flattened to a map or JSON. HttpService builds
 * one on both the failed and the successful refresh path and fires it as the authorization event.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.util.Util;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a token refresh.
 */
public class AuthorizationEvent {
    private final boolean successful;
    private final int statusCode;
    private final JSONObject response;
    private final String error;

    public AuthorizationEvent(boolean successful, int statusCode, JSONObject response, String error) {
        this.successful = successful;
        this.statusCode = statusCode;
        this.response = response;
        this.error = error;
    }

    public boolean isSuccessful() { return successful; }
    public int getStatusCode() { return statusCode; }
    public JSONObject getResponse() { return response; }
    public String getError() { return error; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", successful);
        map.put("status", statusCode);
        map.put("error", error);
        // The response JSON becomes a nested map through Util.toMap; a null response, as when the
        // refresh answer was not JSON, stays null under the response key.
        map.put("response", response == null ? null : Util.toMap(response));
        return map;
    }

    public JSONObject toJson() { return new JSONObject(toMap()); }
}
