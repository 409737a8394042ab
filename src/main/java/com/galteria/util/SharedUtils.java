/*
 * Reads and writes one boolean, whether to boot in retail mode, in this app's private preferences
 * file; a read gives false until it is set. commit writes synchronously, so a read right after it
 * sees the new value.
 */
package com.galteria.util;

import android.content.Context;

/**
 * The retail (store demo) boot flag, kept in this app's preferences.
 */
public final class SharedUtils {

    private static final String PREFS = "shared_utils";
    private static final String RETAIL_MODE = "boot_in_retail_mode";

    private SharedUtils() {
    }

    public static boolean bootInRetailMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(RETAIL_MODE, false);
    }

    public static void setRetailMode(boolean enabled, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(RETAIL_MODE, enabled).commit();
    }
}
