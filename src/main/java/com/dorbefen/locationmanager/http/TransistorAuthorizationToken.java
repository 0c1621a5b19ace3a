/*
 * Keeps one token per server host in a private SharedPreferences file, with the host as key and
 * the token as JSON. findOrCreate answers from that file when the host already has an entry.
 * Otherwise it posts org and username to the server's register path through HttpService, stores
 * the reply under the host and passes it to the callback. destroyTokenForUrl removes the entry, so
 * the next findOrCreate for that host registers again; both map a null url to the default url's
 * host through hostOf.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.kotlin.TransistorToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A JWT issued by the tracker server for this device, stored per server host.
 */
public class TransistorAuthorizationToken {
    /**
     * Appended to the whole url, so a dashboard url that has a path keeps that path before it.
     */
    public static final String REGISTER_PATH = "/api/register";
    private static final String PREFS_NAME = "ts_authorization_tokens";

    public interface Callback {
        void onSuccess(TransistorAuthorizationToken token);
        void onFailure(String error);
    }

    private final String accessToken;
    private final String refreshToken;
    /**
     * -1 when the registration reply carries no expires.
     */
    private final long expires;

    public TransistorAuthorizationToken(String accessToken, String refreshToken, long expires) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expires = expires;
    }

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    /** Epoch milliseconds. */
    public long getExpires() { return expires; }

    /**
     * Takes a host, not a url, because the keys are what hostOf returns.
     */
    public static boolean hasTokenForHost(Context context, String host) {
        return preferences(context).contains(host);
    }

    /**
     * The token stored for the host of url, else one the server at url registers for this device.
     * A null url is the default dashboard url.
     */
    public static void findOrCreate(Context context, String orgname, String username, String dashboardUrl, Callback callback) {
        String url = dashboardUrl != null ? dashboardUrl : TransistorToken.DEFAULT_URL;
        String host = hostOf(url);
        String stored = preferences(context).getString(host, null);
        // Any stored entry skips registration, and in that case the callback runs on the calling
        // thread.
        if (stored != null) {
            try {
                callback.onSuccess(fromJson(new JSONObject(stored)));
            } catch (JSONException e) {
                // An unreadable entry is reported but left in place, so each later call fails the
                // same way until destroyTokenForUrl removes it.
                callback.onFailure("Stored token unreadable: " + e.getMessage());
            }
            return;
        }
        HttpService.getInstance(context).execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("org", orgname)
                        .put("username", username);
                HttpResponse response = HttpService.send("POST", url + REGISTER_PATH, new JSONObject(), body.toString(), 60000);
                // A non-success status is reported together with its body, and nothing is stored.
                if (!response.isSuccess()) {
                    callback.onFailure("Registration failed: HTTP " + response.getStatus() + " " + response.getResponseText());
                    return;
                }
                JSONObject json = new JSONObject(response.getResponseText());
                // A missing access_token or refresh_token throws into the JSONException branch; a
                // missing expires falls back to -1.
                TransistorAuthorizationToken token = new TransistorAuthorizationToken(json.getString("access_token"),
                        json.getString("refresh_token"), json.optLong("expires", -1));
                // apply writes to disk later, but the in-memory preferences see the entry at once,
                // so a findOrCreate right after success finds it.
                preferences(context).edit().putString(host, token.toJson().toString()).apply();
                callback.onSuccess(token);
            } catch (JSONException e) {
                callback.onFailure("Registration failed: " + e.getMessage());
            }
        });
    }

    public static void destroyTokenForUrl(Context context, String url, TSCallback callback) {
        preferences(context).edit().remove(hostOf(url != null ? url : TransistorToken.DEFAULT_URL)).apply();
        callback.onSuccess();
    }

    private JSONObject toJson() throws JSONException {
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires", expires);
    }

    private static TransistorAuthorizationToken fromJson(JSONObject json) throws JSONException {
        return new TransistorAuthorizationToken(json.getString("access_token"), json.getString("refresh_token"),
                json.getLong("expires"));
    }

    /**
     * Keys by host alone, so urls that differ only in port or path share one entry; a string with
     * no parsable host, such as a bare name, is used whole.
     */
    private static String hostOf(String url) {
        String host = URI.create(url).getHost();
        return host == null ? url : host;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
