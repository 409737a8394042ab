/*
 * A settings page with one fixed state whose label is the watch's software version. The
 * current-state reader returns that state on every call, and the page has neither a next-state
 * reader nor a URI to watch.
 */
package com.galteria.settings;

import android.content.Context;
import android.net.Uri;

import com.galteria.state.CurrentDevice;

/**
 * The About page: its button shows the watch's software version and a tap keeps it there.
 */
public class AboutSetting extends Setting {

    /**
     * Built once when the class loads, so the label is the version read at that moment.
     */
    private static final State versionState = new State(CurrentDevice.getSoftwareVersion(), State.ButtonState.OFF, BUTTON_TEXT_COLOR_OFF);
    private static final State[] STATES = new State[] { versionState };

    private CurrentStateReader mAboutStateReader;

    public AboutSetting(Context context, SettingsNotificationObserver notificationObserver) {
        super(context, notificationObserver);
    }

    @Override
    public String getTitle() {
        return "ABOUT";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_about.png";
    }

    @Override
    public boolean requireLongClick() {
        return false;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public State[] getStates() {
        return STATES;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // Created on first request and then reused, so every call returns the same reader.
        if (mAboutStateReader == null) {
            mAboutStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    return versionState;
                }
            };
        }
        return mAboutStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }
}
