/*
 * Switches the watch face between analog and digital. Entering either state loads the WatchUi
 * record, sets its face mode and saves it, and the reader loads the record and maps its mode back
 * to a state. Unlike the other settings here, getUri returns a content URI, the current look's
 * CONTENT_URI. The two states are static and are rebound on each construction.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

public class FormatSetting extends Setting {
    /**
     * Public key constant; nothing in this class reads or writes it.
     */
    public static final String FORMAT_SETTING = "format";

    private static final State analogState = new State("ANALOG", State.ButtonState.ON, Color.BLACK);
    private static final State digitalState = new State("DIGITAL", State.ButtonState.ON, Color.BLACK);

    private State[] mStates;
    private CurrentStateReader mFormatStateReader;

    public FormatSetting(Context context, SettingsNotificationObserver observer) {
        super(context, observer);
        analogState.setOnEnterState(getFormatSetter(getContext(), "ANALOG"));
        digitalState.setOnEnterState(getFormatSetter(getContext(), "DIGITAL"));
        mStates = new State[] { analogState, digitalState };
    }

    @Override
    public String getTitle() {
        return "FORMAT";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_format.png";
    }

    @Override
    public boolean requireLongClick() { return false; }

    /**
     * Any format string other than "ANALOG" selects DIGITAL, so an unknown value falls back to the
     * digital face.
     */
    private static Runnable getFormatSetter(final Context context, final String format) {
        return new Runnable() {
            @Override
            public void run() {
                WatchUi watchUi = WatchUi.get(context.getContentResolver());
                if(format.equals("ANALOG")) {
                    watchUi.setWatchFaceMode(WatchUi.WatchFaceMode.ANALOG);
                } else {
                    watchUi.setWatchFaceMode(WatchUi.WatchFaceMode.DIGITAL);
                }
                // The mode change is only kept once the record is saved back through the resolver.
                watchUi.save(context.getContentResolver());
            }
        };
    }

    @Override
    public State[] getStates() {
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        if (mFormatStateReader == null) {
            mFormatStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    State who;
                    WatchUi currentWatchUiFormat = WatchUi.get(getContext().getContentResolver());
                    // Calling equals on the constant means a null mode is read as DIGITAL rather
                    // than throwing.
                    if(WatchUi.WatchFaceMode.ANALOG.equals(currentWatchUiFormat.getWatchFaceMode())){
                        ALog.d("Watch UI is analog.");
                        who = analogState;
                    } else {
                        ALog.d("Watch UI is digital.");
                        who = digitalState;
                    }
                    return who;
                }
            };
        }
        return mFormatStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }

    @Override
    public Uri getUri() {
        return LooksContract.CurrentLook.CONTENT_URI;
    }
}
