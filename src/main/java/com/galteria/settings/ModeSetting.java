/*
 * Lets the user cycle the Look between night, day and automatic mode, and reports which one is in
 * effect. Entering a state runs a setter that stores the mode name and an auto flag in the
 * "settings_prefs" preferences and asks the hosting LooksActivity to switch mode. It also runs a
 * State boolean setter for the same auto flag. The current state comes from the auto flag first
 * and from the look provider's current mode second. With no next-state reader and no Uri, stepping
 * is left to the base class loop and nothing is registered with the notification observer.
 */
package com.galteria.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.galteria.fragmentutils.LooksActivity;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

/**
 * Controls the Look's mode.
 *
 * Offers a night, a day and an auto {@link State}; entering one sets the matching mode on the
 * {@link LooksActivity} and stores whether the auto mode is on.
 */
public class ModeSetting extends Setting {
    private static final String MODE_DISPLAY_NIGHT = "NIGHT";
    private static final String MODE_DISPLAY_DAY = "DAY";
    private static final String MODE_DISPLAY_AUTO = "AUTO";
    public static final String AUTO_MODE_SETTING = "auto_mode";

    /**
     * These are static, so every ModeSetting shares these three objects, and each new instance
     * calls setOnEnterState on them again with its own context.
     */
    private static final State nightState = new State(MODE_DISPLAY_NIGHT, State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);
    private static final State dayState = new State(MODE_DISPLAY_DAY, State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);
    private static final State autoState = new State(MODE_DISPLAY_AUTO,State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);

    private CurrentStateReader mModeStateReader;
    private State[] mStates;

    public ModeSetting(Context context, SettingsNotificationObserver notificationObserver) {
        super(context, notificationObserver);
        nightState.setOnEnterState(getModeSetter(getContext(), "Night"),
                State.getBooleanSetter(sharedPreferences, AUTO_MODE_SETTING, false));
        dayState.setOnEnterState(getModeSetter(getContext(), "Day"),
                State.getBooleanSetter(sharedPreferences, AUTO_MODE_SETTING, false));
        autoState.setOnEnterState(getModeSetter(getContext(), "Auto"),
                State.getBooleanSetter(sharedPreferences, AUTO_MODE_SETTING, true));
        // The order defines the loop: with no next-state reader, advanceState goes NIGHT, DAY,
        // AUTO and wraps back to NIGHT.
        mStates = new State[]{nightState, dayState, autoState};
    }

    @Override
    public String getTitle() {
        return "MODE";
    }

    @Override
    public String getSettingIconName() {
        return ("icon_setting_mode.png");
    }

    @Override
    public boolean requireLongClick() {
        return false;
    }

    private static String MODE_SETTING = "mode_setting";

    /**
     * The prefs are written before the cast, so if the context is not a LooksActivity the stored
     * mode still changes and only setMode is skipped and logged.
     */
    private static Runnable getModeSetter(final Context context, final String mode) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if(mode != null){
                        final SharedPreferences prefs = context.getSharedPreferences(
                                "settings_prefs",
                                Context.MODE_PRIVATE
                        );
                        prefs.edit().putString(MODE_SETTING, mode).apply();
                        if(mode.equals(AUTO_MODE_SETTING)) {
                            prefs.edit().putBoolean(AUTO_MODE_SETTING, true).apply();
                        }else{
                            prefs.edit().putBoolean(AUTO_MODE_SETTING, false).apply();
                        }
                        ((LooksActivity) context).setMode(mode);
                    }
                } catch (ClassCastException e) {
                    ALog.w("Parent activity is not a LookActivity", e);
                }
            }
        };
    }

    @Override
    public State[] getStates() {
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // Built lazily because the base constructor already calls this method before ModeSetting's
        // constructor body runs.
        if (mModeStateReader == null) {
            mModeStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    final String currentMode = LooksContract.CurrentLook.getCurrentMode(getContext().getContentResolver());
                    // A missing auto flag counts as true, so fresh preferences report AUTO. With
                    // the flag false, a provider mode of "Night" gives NIGHT and any other value,
                    // such as "Day", gives DAY.
                    return sharedPreferences.getBoolean(AUTO_MODE_SETTING, true) ? autoState :
                            currentMode.equals("Night") ? nightState : dayState;
                }
            };
        }
        return mModeStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }

    @Override
    public Uri getUri() {
        return null;
    }
}
