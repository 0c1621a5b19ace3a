/*
 * Runs its network calls on one daemon worker thread, so syncs, uploads and queued tasks run one
 * after another in the order they were submitted. sync loops through syncRecords, which reads
 * pending records from DatabaseHelper, wraps them under rootProperty inside a copy of http.params,
 * sends them through authorizedRequest, fires the http event and deletes the records once the
 * server accepts them. authorizedRequest adds a Bearer header under the JWT strategy and calls
 * refreshToken, which stores the new tokens through the config Editor and fires authorization.
 * send makes one HttpURLConnection request and turns its caught failures into a status-0 response.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.data.DatabaseHelper;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.event.AuthorizationEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the stored records to http.url, one request at a time on its own thread, with the JWT
 * authorization and its refresh. Callbacks and the "http" and "authorization" events come from that
 * thread.
 */
public class HttpService {
    private static HttpService instance;

    private final Context context;
    /**
     * A single thread keeps requests in order, and as a daemon it does not hold the process open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "locationmanager-http");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized HttpService getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity; a new context builds a new service with its own
        // executor.
        if (instance == null || instance.context != appContext) instance = new HttpService(appContext);
        return instance;
    }

    private HttpService(Context context) {
        this.context = context;
    }

    /**
     * Queues the task on the same worker, so it runs after any sync or upload already submitted.
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Posts the waiting records, oldest first: one a request, or up to maxBatchSize a request with
     * batchSync. Records the server takes are removed; a refused request stops the sync.
     *
     * @param callback may be null (an automatic sync).
     */
    public void sync(TSSyncCallback callback) {
        executor.execute(() -> {
            String error = null;
            List<LocationModel> synced = new ArrayList<>();
            try {
                error = syncRecords(synced);
            } catch (JSONException | RuntimeException e) {
                error = "sync failed: " + e;
            }
            if (error != null) TSLog.logger.warn(error);
            // Automatic syncs pass no callback and only log.
            if (callback == null) return;
            // On success, synced holds the records of every accepted request. On failure it is
            // discarded, but records accepted before the failure stay deleted.
            if (error == null) callback.onSuccess(synced);
            else callback.onFailure(error);
        });
    }

    private String syncRecords(List<LocationModel> synced) throws JSONException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        while (true) {
            // Config is read again on each round, so a change to the http settings takes effect on
            // the next batch.
            HttpState http = TSConfig.getInstance(context).http();
            if (http.url.isEmpty()) return "No http.url configured";
            // Batch size is maxBatchSize with batchSync, otherwise 1.
            List<LocationModel> records = db.getLocations(true, http.batchSync ? http.maxBatchSize : 1);
            // An empty result ends the loop with success, including when nothing was waiting.
            if (records.isEmpty()) return null;
            // params is rebuilt from its string form, which gives a fresh object for each request
            // body.
            JSONObject body = new JSONObject(http.params.toString());
            // An empty rootProperty falls back to the key location.
            String root = http.rootProperty.isEmpty() ? "location" : http.rootProperty;
            if (http.batchSync) {
                JSONArray list = new JSONArray();
                for (LocationModel record : records) list.put(record.getJson());
                // Example: params {"a":1}, an empty rootProperty and two records give
                // {"a":1,"location":[r1,r2]}; without batchSync the single record object is put
                // directly.
                body.put(root, list);
            } else {
                body.put(root, records.get(0).getJson());
            }
            HttpResponse response = authorizedRequest(http, body.toString());
            // A failed refresh stops the sync before the http event fires.
            if (response == null) return "Token refresh failed";
            // Fired for each response, success or not, including status 0.
            EventManager.getInstance(context).fire(EventManager.HTTP, response);
            // On a refused request the records stay stored, so a later sync sends them again.
            if (!response.isSuccess()) return "HTTP " + response.getStatus() + ": " + response.getResponseText();
            // Records are deleted only after a 2xx; then the loop fetches the next batch.
            db.deleteLocations(records);
            synced.addAll(records);
        }
    }

    /**
     * With strategy JWT: refreshes an expired token first, and once more on a 401 before the
     * request is sent again. Null when a refresh failed.
     */
    private HttpResponse authorizedRequest(HttpState http, String body) throws JSONException {
        AuthState auth = TSConfig.getInstance(context).auth();
        // JWT mode needs both the JWT strategy and a non-empty access token; otherwise the request
        // goes out without Authorization.
        boolean jwt = "JWT".equals(auth.strategy) && !auth.accessToken.isEmpty();
        // An expires of 0 or less means no known expiry. Otherwise a token expiring at or before
        // the current epoch milliseconds is refreshed first; for example, expires 1000 at time
        // 1000 triggers a refresh.
        if (jwt && auth.expires > 0 && auth.expires <= System.currentTimeMillis() && !refreshToken()) return null;
        HttpResponse response = send(http.method, http.url, withBearer(http.headers, jwt), body, http.timeout);
        // Only one retry follows a 401; a second 401 is returned as it is and ends the sync.
        if (jwt && response.getStatus() == 401) {
            if (!refreshToken()) return null;
            // withBearer reads the access token from config again here, after the refresh.
            response = send(http.method, http.url, withBearer(http.headers, true), body, http.timeout);
        }
        return response;
    }

    private JSONObject withBearer(JSONObject headers, boolean jwt) throws JSONException {
        // The headers are copied, so the Authorization header is added to the copy and not to the
        // configured object.
        JSONObject all = new JSONObject(headers.toString());
        if (jwt) all.put("Authorization", "Bearer " + TSConfig.getInstance(context).auth().accessToken);
        return all;
    }

    /**
     * Posts refreshPayload (each "{refreshToken}" replaced) with refreshHeaders to refreshUrl,
     * stores the new tokens and fires "authorization" either way.
     */
    private boolean refreshToken() throws JSONException {
        AuthState auth = TSConfig.getInstance(context).auth();
        // The same refreshToken value fills the placeholder in both headers and payload.
        HttpResponse response = send("POST", auth.refreshUrl, replaceToken(auth.refreshHeaders, auth.refreshToken),
                replaceToken(auth.refreshPayload, auth.refreshToken).toString(), TSConfig.getInstance(context).http().timeout);
        JSONObject json = null;
        try {
            // The text of a status-0 response is an exception string, not JSON, so json stays
            // null.
            json = new JSONObject(response.getResponseText());
        } catch (JSONException e) {
            // Not JSON: reported without a response body.
        }
        String accessToken = json == null ? "" : json.optString("access_token", "");
        // A response without access_token counts as a failure even with a 2xx status.
        if (!response.isSuccess() || accessToken.isEmpty()) {
            String error = "Token refresh failed: HTTP " + response.getStatus() + " " + response.getResponseText();
            TSLog.logger.warn(error);
            EventManager.getInstance(context).fire(EventManager.AUTHORIZATION,
                    new AuthorizationEvent(false, response.getStatus(), json, error));
            return false;
        }
        Editor editor = TSConfig.getInstance(context).edit();
        editor.auth().setAccessToken(accessToken);
        // A response without refresh_token keeps the current refresh token.
        editor.auth().setRefreshToken(json.optString("refresh_token", auth.refreshToken));
        // expires changes only when present; getLong throws JSONException for a non-numeric value,
        // which happens before commit, and sync reports it as a failure.
        if (json.has("expires")) editor.auth().setExpires(json.getLong("expires"));
        // The tokens are committed before the authorization event fires.
        editor.commit();
        EventManager.getInstance(context).fire(EventManager.AUTHORIZATION,
                new AuthorizationEvent(true, response.getStatus(), json, null));
        return true;
    }

    /**
     * Every occurrence of the placeholder is replaced, but only in String values; other values are
     * copied as they are. Example: "Bearer {refreshToken}" with token abc gives "Bearer abc".
     */
    private static JSONObject replaceToken(Map<String, Object> values, String refreshToken) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            out.put(e.getKey(), value instanceof String
                    ? ((String) value).replace("{refreshToken}", refreshToken) : value);
        }
        return out;
    }

    /**
     * Posts text as the file `filename` of a multipart form, off the calling thread.
     */
    public void upload(String url, String filename, String text, TSCallback callback) {
        executor.execute(() -> {
            // The boundary comes from the current time and must match the one in the Content-Type
            // header below.
            String boundary = "----locationmanager" + System.currentTimeMillis();
            String body = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n";
            HttpResponse response;
            try {
                // This Content-Type replaces the JSON default that send sets.
                response = send("POST", url, new JSONObject().put("Content-Type", "multipart/form-data; boundary=" + boundary),
                        body, TSConfig.getInstance(context).http().timeout);
            } catch (JSONException e) {
                response = new HttpResponse(0, e.toString());
            }
            // The callback runs on the worker thread and must not be null.
            if (response.isSuccess()) callback.onSuccess();
            else callback.onFailure("Upload failed: HTTP " + response.getStatus() + " " + response.getResponseText());
        });
    }

    /**
     * One request; a JSON Content-Type unless the headers give one. Status 0 when it could not be
     * sent or answered.
     */
    public static HttpResponse send(String method, String url, JSONObject headers, String body, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The same timeout in milliseconds applies separately to connecting and to reading.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Set before the given headers, so a Content-Type among them replaces it.
            connection.setRequestProperty("Content-Type", "application/json");
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.getString(key));
            }
            // A null body opens no output stream.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null and then gives
            // empty text.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : read(in);
            connection.disconnect();
            return new HttpResponse(status, text);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Failures such as a malformed URL or a timeout come back as status 0 with the
            // exception text, which isSuccess treats as a failure.
            return new HttpResponse(0, e.toString());
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            // Decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
