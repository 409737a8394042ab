package com.galteria.fragmentutils;

/**
 * used to notify listeners of when the active date changes
 */
public interface OnDateChangeListener {

    /**
     * Takes no arguments, so the new date is not passed to listeners.
     */
    void onDateChange();
}
