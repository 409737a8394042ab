/*
 * Callback with one no-argument method for reporting a tap; it passes no position or view.
 */
package com.galteria.fragmentutils;

public interface GlobalTapListener {
    void onGlobalTap();
}
