/*
 * Callback receiving a list of LocationModel records, or an Integer error code.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSGetLocationsCallback {
    void onSuccess(List<LocationModel> records);
    void onFailure(Integer errorCode);
}
