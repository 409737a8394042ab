/*
 * Sets gesture sensitivity to one of four levels by writing a number from 0 (OFF) to 3 (HIGH) into
 * the sysfs file IMU_REG_FILE and broadcasting that number. Each state's enter action writes the
 * level and stores the level's name in sharedPreferences. The reader turns the stored name back
 * into a state and also writes and broadcasts the level again, so every read reapplies the setting
 * to the device. A missing, unknown or non-string preference falls back to MED.
 */
package com.galteria.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.galteria.util.ALog;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class GestureSetting extends Setting {
    /**
     * Path of a sysfs attribute; the level is written to it as decimal text.
     */
    private static final String IMU_REG_FILE =
            "/sys/bus/iio/devices/iio:device0/sixd_ths";

    private static final String GESTURE_SETTING_HIGH = "HIGH";
    private static final String GESTURE_SETTING_MED = "MED";
    private static final String GESTURE_SETTING_LOW = "LOW";
    private static final String GESTURE_SETTING_OFF = "OFF";

    /**
     * Preference key holding the level name, HIGH, MED, LOW or OFF, as a string.
     */
    private static final String GESTURE_SETTING = "gesture_sensitivity_settings";

    // Possible gesture settings.  Used for broadcasting when the setting value changes.
    public static final String GESTURE_BROADCAST_MESSAGE = "gesture_broadcast_message";
    /**
     * Extra key for the int level sent with the GESTURE_BROADCAST_MESSAGE action.
     */
    public static final String GESTURE_BROADCAST_MESSAGE_PARAM = "gesture_value";
    /**
     * Levels written to the device and carried in broadcasts, from 0 (off) up to 3 (highest).
     */
    public static final int GESTURE_OFF_VALUE = 0;
    public static final int GESTURE_LOW_VALUE = 1;
    public static final int GESTURE_MED_VALUE = 2;
    public static final int GESTURE_HIGH_VALUE = 3;

    private static final State highState = new State(GESTURE_SETTING_HIGH, State.ButtonState.ON, Color.BLACK);
    private static final State medState = new State(GESTURE_SETTING_MED, State.ButtonState.ON, Color.BLACK);
    private static final State lowState = new State(GESTURE_SETTING_LOW, State.ButtonState.ON, Color.BLACK);
    private static final State offState = new State(GESTURE_SETTING_OFF, State.ButtonState.OFF, Color.WHITE);

    private State[] mStates;
    private CurrentStateReader mGestureStateReader;

    public GestureSetting(Context context, SettingsNotificationObserver observer) {
        super(context, observer);
        // Each state pairs the device write with storing its name, so the preference records the
        // last level entered.
        highState.setOnEnterState(getGestureSetter(getContext(), GESTURE_HIGH_VALUE),
                State.getStringSetter(sharedPreferences, GESTURE_SETTING, GESTURE_SETTING_HIGH));
        medState.setOnEnterState(getGestureSetter(getContext(), GESTURE_MED_VALUE),
                State.getStringSetter(sharedPreferences, GESTURE_SETTING, GESTURE_SETTING_MED));
        lowState.setOnEnterState(getGestureSetter(getContext(), GESTURE_LOW_VALUE),
                State.getStringSetter(sharedPreferences, GESTURE_SETTING, GESTURE_SETTING_LOW));
        offState.setOnEnterState(getGestureSetter(getContext(), GESTURE_OFF_VALUE),
                State.getStringSetter(sharedPreferences, GESTURE_SETTING, GESTURE_SETTING_OFF));

        // This order is the order getStates returns.
        mStates = new State[] { highState, medState, lowState, offState };
    }

    @Override
    public String getTitle() {
        return "GESTURE SENSITIVITY";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_rotate.png";
    }

    @Override
    public boolean requireLongClick() { return false; }

    /**
     * The write and the broadcast are independent. A failed write is logged, and the broadcast
     * still goes out with the requested value.
     */
    private static Runnable getGestureSetter(final Context context, final int value) {
        return new Runnable() {
            @Override
            public void run() {
                FileWriter fwriter = null;
                BufferedWriter wb = null;

                try {
                    fwriter = new FileWriter(IMU_REG_FILE);
                    wb = new BufferedWriter(fwriter);
                    // The int is written as text; for example, 3 is written as "3".
                    wb.write(Integer.toString(value));
                    wb.close();
                } catch (IOException e) {
                    ALog.w("Could not set the gesture setting.", e);
                } finally {
                    try {
                        if (wb != null) {
                            wb.close();
                        }
                        if (fwriter != null) {
                            fwriter.close();
                        }
                    } catch (IOException e) {
                        ALog.w("Could not close writer.", e);
                    }
                }

                Intent localIntent = new Intent(GESTURE_BROADCAST_MESSAGE);
                localIntent.putExtra(GESTURE_BROADCAST_MESSAGE_PARAM, value);
                context.sendBroadcast(localIntent);
            }
        };
    }

    @Override
    public State[] getStates() {
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // The reader is built once and reused, and it reads the preferences on every call.
        if (mGestureStateReader == null) {
            mGestureStateReader= new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    State who;
                    // Each read re-applies the stored level to the device and broadcasts it. The
                    // first-run branch stores MED first.
                    Intent localIntent = new Intent(GESTURE_BROADCAST_MESSAGE);
                    if (!sharedPreferences.contains(GESTURE_SETTING)) {
                        // Default to medium gesture sensitivity.
                        State.getStringSetter(
                                sharedPreferences,
                                GESTURE_SETTING,
                                GESTURE_SETTING_MED).run();
                        who = medState;
                        localIntent.putExtra(GESTURE_BROADCAST_MESSAGE_PARAM, GESTURE_MED_VALUE);
                        // Together with the broadcast after the branch, each read sends two
                        // broadcasts with the same value: one from this setter and one from
                        // localIntent.
                        getGestureSetter(getContext(), GESTURE_MED_VALUE).run();
                    } else {
                        int gestureValue;
                        try {
                            // The MED default here only applies if the key is absent at this read.
                            // A stored name outside the four cases also ends up as MED but is left
                            // unchanged in the preference.
                            switch (sharedPreferences.getString(GESTURE_SETTING, GESTURE_SETTING_MED)) {
                                case GESTURE_SETTING_HIGH:
                                    who = highState;
                                    gestureValue = GESTURE_HIGH_VALUE;
                                    break;
                                case GESTURE_SETTING_LOW:
                                    who = lowState;
                                    gestureValue = GESTURE_LOW_VALUE;
                                    break;
                                case GESTURE_SETTING_MED:
                                    who = medState;
                                    gestureValue = GESTURE_MED_VALUE;
                                    break;
                                case GESTURE_SETTING_OFF:
                                    who = offState;
                                    gestureValue = GESTURE_OFF_VALUE;
                                    break;
                                default:
                                    gestureValue = GESTURE_MED_VALUE;
                                    who = medState;
                            }
                        } catch (ClassCastException cce) {
                            ALog.e("Error getting geture setting, resetting to default.", cce);
                            who = medState;
                            gestureValue = GESTURE_MED_VALUE;
                            State.getStringSetter(
                                    sharedPreferences,
                                    GESTURE_SETTING,
                                    GESTURE_SETTING_MED).run();
                        }
                        localIntent.putExtra(GESTURE_BROADCAST_MESSAGE_PARAM, gestureValue);
                        getGestureSetter(getContext(), gestureValue).run();
                    }

                    getContext().sendBroadcast(localIntent);
                    return who;
                }
            };

        }
        return mGestureStateReader;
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
