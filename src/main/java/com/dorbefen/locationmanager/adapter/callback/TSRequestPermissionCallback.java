/*
 * Callback receiving an int status on both success and failure.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSRequestPermissionCallback {
    void onSuccess(int status);
    void onFailure(int status);
}
