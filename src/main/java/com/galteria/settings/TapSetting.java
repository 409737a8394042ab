/*
 * Offers three tap sensitivity levels, listed as HIGH, MED and LOW. Entering a level writes its
 * number to a sysfs file, broadcasts that number under TAP_BROADCAST_MESSAGE, and saves the level
 * name under TAP_SETTING in the setting's SharedPreferences. The current-state reader reads that
 * name back and broadcasts its number. When a level is already stored, it also writes that number
 * to the file, so asking for the current state pushes the saved level back out. No URI is given
 * for change notifications.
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

public class TapSetting extends Setting {

    public static final String TAP_BROADCAST_MESSAGE = "tap_broadcast_message";
    public static final String TAP_BROADCAST_MESSAGE_PARAM = "tap_value";

    /**
     * These numbers are written to the file as decimal text: 4, 8 and 16.
     */
    public static final int TAP_HIGH_VALUE = 4;
    public static final int TAP_MED_VALUE = 0x08;
    public static final int TAP_LOW_VALUE = 0x10;

    private static final String IMU_REG_FILE = "/sys/bus/iio/devices/iio:device0/tap_ths";
    private static final String TAP_SETTING = "tap_settings";
    private static final String TAP_SETTING_HIGH = "HIGH";
    private static final String TAP_SETTING_MED = "MED";
    private static final String TAP_SETTING_LOW = "LOW";

    /**
     * Static, so every TapSetting shares these objects, and each constructor call replaces their
     * enter actions with ones bound to its own context and preferences.
     */
    private static final State highState = new State(TAP_SETTING_HIGH, State.ButtonState.ON, Color.BLACK);
    private static final State medState = new State(TAP_SETTING_MED, State.ButtonState.ON, Color.BLACK);
    private static final State lowState = new State(TAP_SETTING_LOW, State.ButtonState.ON, Color.BLACK);

    private State[] mStates;
    private CurrentStateReader mTapStateReader;

    public TapSetting(Context context, SettingsNotificationObserver notificationObserver) {
        super(context, notificationObserver);

        // On entering, the file write and broadcast happen first, then the level name is saved.
        highState.setOnEnterState(getTapSetter(getContext(), TAP_HIGH_VALUE),
                State.getStringSetter(sharedPreferences, TAP_SETTING, TAP_SETTING_HIGH));

        medState.setOnEnterState(getTapSetter(getContext(), TAP_MED_VALUE),
                State.getStringSetter(sharedPreferences, TAP_SETTING, TAP_SETTING_MED));

        lowState.setOnEnterState(getTapSetter(getContext(), TAP_LOW_VALUE),
                State.getStringSetter(sharedPreferences, TAP_SETTING, TAP_SETTING_LOW));

        mStates = new State[] {highState, medState, lowState};
    }

    @Override
    public String getTitle() {
        return "TAP SENSITIVITY";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_tap.png";
    }

    @Override
    public boolean requireLongClick() {
        return false;
    }

    private static Runnable getTapSetter(final Context context, final int value) {
        return new Runnable() {
            @Override
            public void run() {
                FileWriter fileWriter = null;
                BufferedWriter writer = null;

                try {
                    // FileWriter truncates the file before writing, so it holds only the new
                    // number.
                    fileWriter = new FileWriter(IMU_REG_FILE);
                    writer = new BufferedWriter(fileWriter);
                    // Decimal text, for example TAP_LOW_VALUE 0x10 is written as "16".
                    String write_value = Integer.toString(value);
                    writer.write(write_value);
                    writer.close();
                } catch (IOException e) {
                    // A failed write is only logged; the broadcast below still goes out with the
                    // value.
                    ALog.w("Could not set the tap setting.", e);
                } finally {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (IOException e) {
                        ALog.w("Could not close writer.", e);
                    }
                }

                // Sent after the write attempt, carrying the number as an int extra under
                // TAP_BROADCAST_MESSAGE_PARAM.
                Intent intent = new Intent(TAP_BROADCAST_MESSAGE);
                intent.putExtra(TAP_BROADCAST_MESSAGE_PARAM, value);
                context.sendBroadcast(intent);
            }
        };
    }

    @Override
    public State[] getStates() {
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // Built once per instance and cached, so later calls return the same reader.
        if (mTapStateReader == null) {
            mTapStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    State state;
                    int tapValueToSend;
                    Intent tapBroadcastMessage = new Intent(TAP_BROADCAST_MESSAGE);

                    // First use: stores MED and reports medState with value 8. On this path the
                    // file is not written.
                    if (!sharedPreferences.contains(TAP_SETTING)) {
                        State.getStringSetter(sharedPreferences, TAP_SETTING, TAP_SETTING_MED).run();
                        state = medState;
                        tapValueToSend = TAP_MED_VALUE;
                    } else {
                        // Any stored string other than the three names maps to MED. For example,
                        // "LOW" gives lowState and value 16.
                        String pref_tap_setting = sharedPreferences.getString(TAP_SETTING, TAP_SETTING_MED);
                        switch (pref_tap_setting) {
                            case TAP_SETTING_HIGH:
                                state = highState;
                                tapValueToSend = TAP_HIGH_VALUE;
                                break;
                            case TAP_SETTING_MED:
                                state = medState;
                                tapValueToSend = TAP_MED_VALUE;
                                break;
                            case TAP_SETTING_LOW:
                                state = lowState;
                                tapValueToSend = TAP_LOW_VALUE;
                                break;
                            default:
                                state = medState;
                                tapValueToSend = TAP_MED_VALUE;
                        }

                        // Writes the stored level's number back to the file; getTapSetter also
                        // sends its own broadcast.
                        getTapSetter(getContext(), tapValueToSend).run();
                    }

                    tapBroadcastMessage.putExtra(TAP_BROADCAST_MESSAGE_PARAM, tapValueToSend);
                    getContext().sendBroadcast(tapBroadcastMessage);

                    return state;
                }
            };
        }

        return mTapStateReader;
    }

    @Override
    public Setting.NextStateReader getNextStateReader() {
        return null;
    }

    @Override
    public Uri getUri() {
        return null;
    }
}
