/*
 * Receives the ButtonState that has just been set.
 */
package com.galteria.fragmentutils;

public interface OnStateChangeListener {
    void onStateChange(ButtonState setState);
}
