package com.galteria.state;

import android.os.Build;

/**
 * What this watch is: its unit id and the versions of its software and firmware.
 */
public final class CurrentDevice {

    private CurrentDevice() {
    }

    public static String unitId() {
        return Build.SERIAL;
    }

    public static String getSoftwareVersion() {
        return Build.DISPLAY;
    }

    public static WatchProfile getWatchProfile() {
        return new WatchProfile(Build.BOOTLOADER);
    }

    public static final class WatchProfile {

        private final String mFirmwareVersion;

        WatchProfile(String firmwareVersion) {
            mFirmwareVersion = firmwareVersion;
        }

        public String getFirmwareVersion() {
            return mFirmwareVersion;
        }
    }
}
