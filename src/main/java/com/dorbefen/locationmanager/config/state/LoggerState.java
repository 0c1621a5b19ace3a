/*
 * Holds the logging settings: a debug flag, a numeric log level and how many days of log are kept.
 * ConfigState serializes them by field name.
 */
package com.dorbefen.locationmanager.config.state;

public class LoggerState extends ConfigState {
    public boolean debug = false;
    /** 0 OFF, 1 ERROR, 2 WARNING, 3 INFO, 4 DEBUG, 5 VERBOSE. */
    public int logLevel = 5;
    public int logMaxDays = 3;

    public void setDebug(boolean value) { debug = value; }
    public void setLogLevel(int value) { logLevel = value; }
    public void setLogMaxDays(int value) { logMaxDays = value; }
}
