/*
 * Holds the app-level settings section: headless mode, heartbeat, schedule, boot and terminate
 * behaviour, service launch delay and the background-permission rationale, with the notification
 * settings as a nested section. ConfigState serializes and loads these public fields by name, so
 * the notification field becomes its own JSON object and is loaded into the existing instance.
 */
package com.dorbefen.locationmanager.config.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppState extends ConfigState {
    public Map<String, String> backgroundPermissionRationale = new LinkedHashMap<>();
    public boolean enableHeadless = false;
    public String headlessJobService = "";
    /** Seconds between heartbeats while tracking; 0 or less turns them off. */
    public double heartbeatInterval = 0;
    /** Entries such as "1-7 09:00-17:00" (days 1 = Sunday … 7 = Saturday). */
    public List<String> schedule = new ArrayList<>();
    public boolean scheduleUseAlarmManager = false;
    public long serviceLaunchDelay = 0;
    public boolean startOnBoot = false;
    public boolean stopOnTerminate = true;
    public NotificationState notification = new NotificationState();

    public NotificationState notification() { return notification; }

    /**
     * The argument is copied into a new LinkedHashMap, so later changes to the caller's map do not
     * reach this state, and key order is kept.
     */
    public void setBackgroundPermissionRationale(Map<String, String> value) { backgroundPermissionRationale = new LinkedHashMap<>(value); }
    public void setEnableHeadless(boolean value) { enableHeadless = value; }
    public void setHeadlessJobService(String value) { headlessJobService = value; }
    public void setHeartbeatInterval(double value) { heartbeatInterval = value; }
    /**
     * An int widens into the double field; for example, 60 is stored as 60.0.
     */
    public void setHeartbeatInterval(int value) { heartbeatInterval = value; }
    /**
     * The argument is copied into a new ArrayList, so the caller's list and this state do not
     * share entries.
     */
    public void setSchedule(List<String> value) { schedule = new ArrayList<>(value); }
    public void setScheduleUseAlarmManager(boolean value) { scheduleUseAlarmManager = value; }
    public void setServiceLaunchDelay(long value) { serviceLaunchDelay = value; }
    public void setStartOnBoot(boolean value) { startOnBoot = value; }
    public void setStopOnTerminate(boolean value) { stopOnTerminate = value; }
}
