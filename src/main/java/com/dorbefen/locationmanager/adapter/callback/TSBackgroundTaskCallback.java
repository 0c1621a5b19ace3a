/*
 * Callback reporting the start or cancellation of a task by id.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSBackgroundTaskCallback {
    void onStart(int taskId);
    void onCancel(int taskId);
}
