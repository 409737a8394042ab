/*
 * Describes one step of a setting's button: its text, ON/OFF state and text colour, which are
 * fixed at construction, plus an optional list of actions that enter() runs. The static helpers
 * build such actions, which store a boolean or a string in the given SharedPreferences.
 */
package com.galteria.settings;

import android.content.SharedPreferences;

public class State {

    public static enum ButtonState { ON, OFF }

    private String mButtonText;
    private ButtonState mButtonState;
    private int mButtonTextColor;

    /**
     * Stays null until setOnEnterState is called; enter() then does nothing.
     */
    private Runnable[] mOnEnterState = null;

    public State(String buttonText, ButtonState buttonState, int buttonTextColor) {
        mButtonText = buttonText;
        mButtonState = buttonState;
        mButtonTextColor = buttonTextColor;
    }

    public static Runnable getBooleanSetter(
            final SharedPreferences sharedPreferences,
            final String settingName,
            final boolean settingValue) {
            return new Runnable() {
                @Override
                public void run() {
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so no result is reported.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(settingName, settingValue);
                    editor.apply();
                }
            };
    }

    public static Runnable getStringSetter(
            final SharedPreferences sharedPreferences,
            final String settingName,
            final String settingValue) {
        return new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(settingName, settingValue);
                editor.apply();
            }
        };
    }

    public String getButtonText() {
        return mButtonText;
    }

    public ButtonState getButtonState() {
        return mButtonState;
    }

    public int getButtonTextColor() {
        return mButtonTextColor;
    }

    public void setOnEnterState(Runnable... runnable) {
        // Replaces any earlier actions rather than adding to them.
        mOnEnterState = runnable;
    }

    public void enter() {
        if (mOnEnterState != null) {
            // Actions run in the order they were passed; an exception from one stops the rest.
            for (Runnable runnable : mOnEnterState) {
                runnable.run();
            }
        }
    }
}
