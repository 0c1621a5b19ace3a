/*
 * Reports whether the device has a default sensor of each motion type, asking SensorManager on
 * every call. getInstance keeps one instance and replaces it when given a different application
 * context.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Which motion sensors the device has.
 */
public class Sensors {
    private static Sensors instance;
    private final Context context;

    public static synchronized Sensors getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity; a different application context replaces the instance rather than
        // adding a second one.
        if (instance == null || instance.context != appContext) instance = new Sensors(appContext);
        return instance;
    }

    private Sensors(Context context) {
        this.context = context;
    }

    public boolean hasAccelerometer() { return has(Sensor.TYPE_ACCELEROMETER); }
    public boolean hasGyroscope() { return has(Sensor.TYPE_GYROSCOPE); }
    public boolean hasMagnetometer() { return has(Sensor.TYPE_MAGNETIC_FIELD); }
    public boolean hasSignificantMotion() { return has(Sensor.TYPE_SIGNIFICANT_MOTION); }

    private boolean has(int type) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // False both when the sensor service is unavailable and when no sensor of that type
        // exists.
        return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
    }
}
