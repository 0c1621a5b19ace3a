/*
 * Finds and opens the device's battery-optimization screen or a maker's power-manager screen.
 * intentFor turns an action name into an Intent only if the PackageManager can resolve it. request
 * reports whether such a screen exists and when it was last shown. show launches it and records
 * the time in private SharedPreferences keyed by the action name, which request then reads.
 */
package com.dorbefen.locationmanager.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The device's battery-optimization and maker power-manager screens.
 */
public class DeviceSettings {
    public static final String IGNORE_BATTERY_OPTIMIZATIONS = "IGNORE_BATTERY_OPTIMIZATIONS";
    public static final String POWER_MANAGER = "POWER_MANAGER";
    private static final String PREFS_NAME = "ts_device_settings";

    /** Makers' power-manager screens, tried in turn. */
    private static final ComponentName[] POWER_MANAGERS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
    };

    /**
     * The singleton is created eagerly; the only state kept between calls is in the preferences.
     */
    private static final DeviceSettings instance = new DeviceSettings();

    public static DeviceSettings getInstance() {
        return instance;
    }

    public boolean isIgnoringBatteryOptimization(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Reports false when the PowerManager service is unavailable.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * @return null where the device has no such screen.
     */
    public DeviceSettingsRequest request(Context context, String action) {
        if (intentFor(context, action) == null) return null;
        SharedPreferences prefs = preferences(context);
        // A stored time of 0 means the screen was never shown, so the flag passed next is true
        // only when a time was recorded.
        long lastSeenAt = prefs.getLong(action, 0);
        return new DeviceSettingsRequest(action, lastSeenAt > 0, lastSeenAt);
    }

    /**
     * Opens the screen and remembers when; false where there is none.
     */
    public boolean show(Context context, String action) {
        Intent intent = intentFor(context, action);
        if (intent == null) return false;
        // NEW_TASK lets the screen start from a context that is not an activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // apply writes asynchronously, so the time may reach disk after this method returns.
        preferences(context).edit().putLong(action, System.currentTimeMillis()).apply();
        return true;
    }

    private Intent intentFor(Context context, String action) {
        PackageManager pm = context.getPackageManager();
        if (IGNORE_BATTERY_OPTIMIZATIONS.equals(action)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName()));
            // The request screen for this package is tried first; if it does not resolve, the
            // general settings list is the fallback.
            if (pm.resolveActivity(intent, 0) != null) return intent;
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            return pm.resolveActivity(intent, 0) != null ? intent : null;
        }
        if (POWER_MANAGER.equals(action)) {
            for (ComponentName component : POWER_MANAGERS) {
                Intent intent = new Intent().setComponent(component);
                if (pm.resolveActivity(intent, 0) != null) return intent;
            }
        }
        // Any other action name, or an action with no resolvable screen, gives null.
        return null;
    }

    private static SharedPreferences preferences(Context context) {
        // The application context is used so that every caller reads and writes the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
