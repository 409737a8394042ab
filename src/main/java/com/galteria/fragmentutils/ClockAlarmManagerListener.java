package com.galteria.fragmentutils;

/**
 * this is the listener for any alarm "starting" events that this manager might support
 */
public interface ClockAlarmManagerListener {
    
    /**
     * called whenever the alarm reaches its time and starts vibrating
     */
    public void onAlarmRingStarted();
}
