package com.galteria.data.object.unit.ui.services;

/**
 * A category of the phone's services ("music", "navigation", "current_calls", ...), the stream it
 * belongs to, and whether the user turned it on.
 */
public class ServiceCategory {

    private String mCategoryId;
    private int mServiceStream;
    private boolean mEnabled;

    public String getCategoryId() {
        return mCategoryId;
    }

    public int getServiceStream() {
        return mServiceStream;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
