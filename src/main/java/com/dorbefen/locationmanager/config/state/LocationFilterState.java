package com.dorbefen.locationmanager.config.state;

/**
 * Settings of the tracking and odometer filters and the metrics engine.
 */
public class LocationFilterState extends ConfigState {
    /** Seconds within which a jump beyond maxBurstDistance is an anomaly. */
    public double burstWindow = 10;
    public boolean filterDebug = false;
    public boolean kalmanDebug = false;
    /** PresetMode code. */
    public int kalmanProfile = 0;
    public double maxBurstDistance = 300;
    /** m/s. */
    public double maxImpliedSpeed = 60;
    /** Metres; a fix less accurate than this adds no odometer distance. */
    public double odometerAccuracyThreshold = 100;
    public boolean odometerUseKalmanFilter = false;
    /** FilterPolicy code. */
    public int policy = 1;
    public int rollingWindow = 5;
    /** Metres; a fix less accurate than this is not recorded. */
    public double trackingAccuracyThreshold = 100;
    public boolean useKalman = false;

    public void setBurstWindow(double value) { burstWindow = value; }
    public void setFilterDebug(boolean value) { filterDebug = value; }
    public void setKalmanDebug(boolean value) { kalmanDebug = value; }
    public void setKalmanProfile(int value) { kalmanProfile = value; }
    public void setMaxBurstDistance(double value) { maxBurstDistance = value; }
    public void setMaxImpliedSpeed(double value) { maxImpliedSpeed = value; }
    public void setOdometerAccuracyThreshold(double value) { odometerAccuracyThreshold = value; }
    public void setOdometerUseKalmanFilter(boolean value) { odometerUseKalmanFilter = value; }
    public void setPolicy(int value) { policy = value; }
    public void setRollingWindow(int value) { rollingWindow = value; }
    public void setTrackingAccuracyThreshold(double value) { trackingAccuracyThreshold = value; }
    public void setUseKalman(boolean value) { useKalman = value; }
}
