package com.galteria.experiments;

import com.galteria.util.ALog;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galteria.experiments";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 220;
  public static final String VERSION_NAME = "1.10.220";
  public static final ALog.Level LOG_LEVEL = ALog.Level.MUTE;
  public static final Boolean DISABLE_CHECK_CHARGING_STATE = false;
  public static final Boolean LOG_BATTERY_STATS = false;
  public static final boolean CHARGING_SCREEN_ENABLED = true;
}
