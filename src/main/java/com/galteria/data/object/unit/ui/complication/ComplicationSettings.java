package com.galteria.data.object.unit.ui.complication;

/**
 * One complication, by its id ("alarm", "timer", ...), and whether the user shows it.
 */
public class ComplicationSettings {

    private String mComplicationId;
    private boolean mEnabled;

    public String getComplicationId() {
        return mComplicationId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
