/*
 * Activity-recognition settings, one section of the configuration. The fields are public, and each
 * setter assigns without checking ranges. TSConfig holds the live instance, while Editor changes
 * copies of it.
 */
package com.dorbefen.locationmanager.config.state;

public class ActivityState extends ConfigState {
    /** Milliseconds between activity-recognition updates. */
    public double activityRecognitionInterval = 10000;
    public boolean disableMotionActivityUpdates = false;
    public boolean disableStopDetection = false;
    /**
     * Defaults to 75; the setter accepts any int.
     */
    public int minimumActivityRecognitionConfidence = 75;
    public int motionTriggerDelay = 0;
    public boolean stopOnStationary = false;
    /** Comma-separated activity names that engage moving; empty means every moving activity. */
    public String triggerActivities = "in_vehicle, on_bicycle, on_foot, running, walking";

    public void setActivityRecognitionInterval(double value) { activityRecognitionInterval = value; }
    public void setDisableMotionActivityUpdates(boolean value) { disableMotionActivityUpdates = value; }
    public void setDisableStopDetection(boolean value) { disableStopDetection = value; }
    public void setMinimumActivityRecognitionConfidence(int value) { minimumActivityRecognitionConfidence = value; }
    public void setMotionTriggerDelay(int value) { motionTriggerDelay = value; }
    public void setStopOnStationary(boolean value) { stopOnStationary = value; }
    public void setTriggerActivities(String value) { triggerActivities = value; }
}
