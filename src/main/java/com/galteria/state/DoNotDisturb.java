/*
 * Loads and saves the do-not-disturb flag as a user record under TYPE_NAME through DataRecords.
 * get falls back to a new, disabled instance when no record exists, so it does not return null.
 */
package com.galteria.state;

import android.content.ContentResolver;

import com.galteria.olios.model.record.DataRecords;

/**
 * The user's do-not-disturb setting, a user data record; off until it is saved.
 */
public class DoNotDisturb {

    public static final String TYPE_NAME = "do-not-disturb";

    private boolean mEnabled;

    public static DoNotDisturb get(ContentResolver resolver) {
        DoNotDisturb doNotDisturb = DataRecords.userRecord(resolver, TYPE_NAME, DoNotDisturb.class);
        return doNotDisturb == null ? new DoNotDisturb() : doNotDisturb;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * A change made with setEnabled lasts beyond this object only after save writes the record.
     */
    public void save(ContentResolver resolver) {
        DataRecords.saveUserRecord(resolver, TYPE_NAME, this);
    }
}
