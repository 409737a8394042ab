/*
 * Collects a destination, a title and a setting in any order, then build hands them unchanged to
 * the WatchSettingsAction constructor; fields never set stay null.
 */
package com.galteria.communication.actions;

public class WatchSettingsActionBuilder {

    private String mDestination;
    private String mTitle;
    private WatchSettingsAction.Action mAction;

    /**
     * A static start for a call chain, the same as calling the no-argument constructor.
     */
    public static WatchSettingsActionBuilder aWatchSettingsAction() {
        return new WatchSettingsActionBuilder();
    }

    public WatchSettingsActionBuilder setDestination(String destination) {
        mDestination = destination;
        return this;
    }

    public WatchSettingsActionBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public WatchSettingsActionBuilder setAction(WatchSettingsAction.Action action) {
        mAction = action;
        return this;
    }

    public WatchSettingsAction build() {
        return new WatchSettingsAction(mDestination, mTitle, mAction);
    }
}
