package com.dorbefen.locationmanager.http;

/**
 * The answer to one HTTP request; status 0 when no answer came.
 */
public class HttpResponse {
    private final int status;
    private final String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public int getStatus() { return status; }
    public String getResponseText() { return responseText; }
    public boolean isSuccess() { return status >= 200 && status < 300; }
}
