package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks the system for the permissions it is started with and hands the answer to the pending
 * request of BackgroundGeolocation.
 */
public class PermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        requestPermissions(permissions == null ? new String[0] : permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BackgroundGeolocation.getInstance(this).onPermissionResult();
        finish();
    }
}
