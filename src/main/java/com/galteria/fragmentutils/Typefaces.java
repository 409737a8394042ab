/*
 * Loads typefaces from the app's assets by path and keeps them in a static map, so each path is
 * created once and reused.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.ArrayMap;

/**
 * Typefaces from the app's assets, each loaded once.
 */
public final class Typefaces {
    private static final ArrayMap<String, Typeface> sCache = new ArrayMap<>();

    private Typefaces() {
    }

    public static Typeface get(Context context, String assetPath) {
        // The lock makes lookup and insert one step, since ArrayMap is not thread-safe.
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                sCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
