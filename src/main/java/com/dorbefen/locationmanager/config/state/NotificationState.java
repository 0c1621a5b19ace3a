package com.dorbefen.locationmanager.config.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The notification shown while tracking.
 */
public class NotificationState extends ConfigState {
    /** Each entry is a button whose press fires onNotificationAction with that entry. */
    public List<String> actions = new ArrayList<>();
    public boolean allowTap = true;
    public String channelDescription = "";
    public String channelId = "location_tracking";
    public String channelName = "Location tracking";
    /** "#RRGGBB", or empty for the system color. */
    public String color = "";
    public int importance = 2;
    /** "drawable/name" or "mipmap/name", or empty for none. */
    public String largeIcon = "";
    public String layout = "";
    public int priority = 0;
    /** "drawable/name" or "mipmap/name", or empty for a system icon. */
    public String smallIcon = "";
    public boolean sticky = false;
    public Map<String, String> strings = new LinkedHashMap<>();
    /** Class name of the activity a tap opens; null opens the app's launch activity. */
    public String tapActivity = null;
    public String text = "Tracking location";
    public String title = "Location";

    public void setActions(List<String> value) { actions = new ArrayList<>(value); }
    public void setAllowTap(boolean value) { allowTap = value; }
    public void setChannelDescription(String value) { channelDescription = value; }
    public void setChannelId(String value) { channelId = value; }
    public void setChannelName(String value) { channelName = value; }
    public void setColor(String value) { color = value; }
    public void setImportance(int value) { importance = value; }
    public void setLargeIcon(String value) { largeIcon = value; }
    public void setLayout(String value) { layout = value; }
    public void setPriority(int value) { priority = value; }
    public void setSmallIcon(String value) { smallIcon = value; }
    public void setSticky(boolean value) { sticky = value; }
    public void setStrings(Map<String, String> value) { strings = new LinkedHashMap<>(value); }
    public void setTapActivity(String value) { tapActivity = value; }
    public void setText(String value) { text = value; }
    public void setTitle(String value) { title = value; }
}
