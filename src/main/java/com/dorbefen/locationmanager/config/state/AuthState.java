package com.dorbefen.locationmanager.config.state;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Authorization of the HTTP requests. With strategy "JWT" each request carries the access token as
 * a bearer token, refreshed through refreshUrl when the server refuses it.
 */
public class AuthState extends ConfigState {
    public String accessToken = "";
    /** Expiry of the access token, epoch milliseconds; 0 or less when unknown. */
    public long expires = -1;
    public Map<String, Object> refreshHeaders = new LinkedHashMap<>();
    /** Body of the refresh request; "{refreshToken}" in a value stands for the refresh token. */
    public Map<String, Object> refreshPayload = new LinkedHashMap<>();
    public String refreshToken = "";
    public String refreshUrl = "";
    public String strategy = "JWT";

    public void setAccessToken(String value) { accessToken = value; }
    public void setExpires(long value) { expires = value; }
    public void setRefreshHeaders(Map<String, Object> value) { refreshHeaders = new LinkedHashMap<>(value); }
    public void setRefreshPayload(Map<String, Object> value) { refreshPayload = new LinkedHashMap<>(value); }
    public void setRefreshToken(String value) { refreshToken = value; }
    public void setRefreshUrl(String value) { refreshUrl = value; }
    public void setStrategy(String value) { strategy = value; }

    public void reset() { load(new AuthState().toJson()); }
}
