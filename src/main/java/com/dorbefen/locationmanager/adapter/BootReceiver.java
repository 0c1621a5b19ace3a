package com.dorbefen.locationmanager.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.config.TSConfig;

/**
 * After the device boots, resumes tracking that was enabled when app.startOnBoot is set; else
 * tracking stays off.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) return;
        if (config.app().startOnBoot) BackgroundGeolocation.getInstance(context).ready(BackgroundGeolocation.NO_CALLBACK);
        else config.setEnabled(false);
    }
}
