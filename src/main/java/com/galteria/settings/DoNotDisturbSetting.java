/*
 * A two-state toggle for do-not-disturb, stored as a DoNotDisturb record through the content
 * resolver, with an on-screen indicator kept in step. Entering ON or OFF loads the record, sets
 * its flag, saves it and shows or hides the indicator. The reader reloads the record on every
 * call. setDoNotDisturbIndicator must be called before any state is entered, because setValue uses
 * the indicator.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.galteria.state.DoNotDisturb;

public class DoNotDisturbSetting extends Setting {

    private static final State dndOnState = new State("ON", State.ButtonState.ON, Color.BLACK);
    private static final State dndOffState = new State("OFF", State.ButtonState.OFF, Color.WHITE);

    private DoNotDisturbIndicator mDoNotDisturbIndicator;
    private State[] mStates;
    private CurrentStateReader mDoNotDisturbStateReader;


    public DoNotDisturbSetting(Context context, SettingsNotificationObserver observer) {
        super(context, observer);
        dndOnState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                setValue(true);
            }
        });
        dndOffState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                setValue(false);
            }
        });
        mStates = new State[] {dndOffState, dndOnState};
    }

    /**
     * Loads the stored record, changes only its enabled flag and saves it back, then shows the new
     * value on the indicator.
     */
    private void setValue(boolean isEnabled) {
        DoNotDisturb dnd = DoNotDisturb.get(getContext().getContentResolver());
        dnd.setEnabled(isEnabled);
        dnd.save(getContext().getContentResolver());
        mDoNotDisturbIndicator.setVisible(isEnabled);
    }

    @Override
    public String getTitle() {
        return "DO NOT DISTURB";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_dnd.png";
    }

    @Override
    public boolean requireLongClick() { return false; }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public State[] getStates() {
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        if(mDoNotDisturbStateReader == null){
            mDoNotDisturbStateReader =  new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    DoNotDisturb dnd = DoNotDisturb.get(getContext().getContentResolver());
                    // The state comes from the saved record, not from the last state entered, so
                    // changes saved elsewhere show up on the next read.
                    return dnd.isEnabled() ? dndOnState : dndOffState;
                }
            };
        }
        return mDoNotDisturbStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }

    /**
     * Applies the stored value to the new indicator straight away, so it is correct before any
     * state is entered.
     */
    public void setDoNotDisturbIndicator(DoNotDisturbIndicator indicator) {
        mDoNotDisturbIndicator = indicator;
        DoNotDisturb dnd = DoNotDisturb.get(getContext().getContentResolver());
        mDoNotDisturbIndicator.setVisible(dnd.isEnabled());
    }
}
