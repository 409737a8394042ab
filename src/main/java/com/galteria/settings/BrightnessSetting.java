/*
 * Maps screen brightness onto four states, AUTO, LOW, MEDIUM and HIGH, and keeps a preference flag
 * that records whether auto mode was chosen. Entering a state writes the system brightness mode,
 * and in manual states also the level, through Settings.System, then broadcasts a level under the
 * "screen_brightness_mode" action. The current-state reader works the other way: it reads those
 * system values back and sorts them into a state. The four State objects are static, so every
 * construction rebinds their enter actions to the newest instance's context and preferences.
 */
package com.galteria.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

public class BrightnessSetting extends Setting {

    /**
     * Preference key for the auto flag; whether sharedPreferences contains it is also how the
     * reader tells a first run from later ones.
     */
    public static final String AUTO_BRIGHTNESS_SETTING = "auto_brightness_2";

    private static final String BRIGHTNESS_AUTO = "AUTO";
    private static final String BRIGHTNESS_LOW = "LOW";
    private static final String BRIGHTNESS_MEDIUM = "MEDIUM";
    private static final String BRIGHTNESS_HIGH = "HIGH";

    /**
     * Levels on the 0 to 255 scale that Settings.System.SCREEN_BRIGHTNESS uses. Low and medium
     * also act as the upper bounds of their buckets in the reader. The auto level is only sent in
     * the auto broadcast and is never written to the system.
     */
    private static final int autoBrightness = 200;
    private static final int mediumBrightness = 170;
    private static final int lowBrightness = 85;
    private static final int highBrightness = 255;

    private static final State lowState = new State(BRIGHTNESS_LOW, State.ButtonState.ON, Color.BLACK);
    private static final State mediumState = new State(BRIGHTNESS_MEDIUM, State.ButtonState.ON, Color.BLACK);
    private static final State highState = new State(BRIGHTNESS_HIGH, State.ButtonState.ON, Color.BLACK);
    private static final State autoState = new State(BRIGHTNESS_AUTO, State.ButtonState.ON, Color.BLACK);

    private State[] mStates;
    private CurrentStateReader mBrightnessStateReader;

    public BrightnessSetting(Context context, SettingsNotificationObserver observer) {
        super(context, observer);

        // Each state pairs a system write with a preference write, so the auto flag follows the
        // last state entered and is true only for AUTO.
        lowState.setOnEnterState(
                getBrightnessSetter(getContext(), lowBrightness, false),
                State.getBooleanSetter(sharedPreferences, AUTO_BRIGHTNESS_SETTING, false));
        mediumState.setOnEnterState(
                getBrightnessSetter(getContext(), mediumBrightness, false),
                State.getBooleanSetter(sharedPreferences, AUTO_BRIGHTNESS_SETTING, false));
        highState.setOnEnterState(
                getBrightnessSetter(getContext(), highBrightness, false),
                State.getBooleanSetter(sharedPreferences, AUTO_BRIGHTNESS_SETTING, false));
        autoState.setOnEnterState(
                getBrightnessSetter(getContext(), autoBrightness, true),
                State.getBooleanSetter(sharedPreferences, AUTO_BRIGHTNESS_SETTING, true));
        // This order is the order getStates returns.
        mStates = new State[] { autoState, lowState, mediumState, highState };
    }

    @Override
    public String getTitle() {
        return "BRIGHTNESS";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_brightness.png";
    }

    @Override
    public boolean requireLongClick() { return false; }

    /**
     * Builds the enter action for one state. The returned Runnable holds the given context and
     * fetches the application context's resolver each time it runs.
     */
    private static Runnable getBrightnessSetter(final Context context,
                                                final int brightness,
                                                final boolean auto) {
        return new Runnable() {
            @Override
            public void run() {
                ContentResolver cResolver =
                        context.getApplicationContext().getContentResolver();
                Intent localIntent = new Intent("screen_brightness_mode");
                // Auto mode changes only the mode and leaves SCREEN_BRIGHTNESS as it was, so the
                // reader still sees the old manual level behind the AUTO state.
                if(auto) {
                    Settings.System.putInt(cResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    localIntent.putExtra("screen_brightness", autoBrightness);
                } else {
                    // Clamps into 0..255 before writing. For example, 300 becomes 255 and -5
                    // becomes 0, while the levels used here, 85, 170 and 255, pass through
                    // unchanged.
                    int brightVal = Math.min(Math.max(brightness, 0), 255);
                    Settings.System.putInt(cResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(cResolver,
                            Settings.System.SCREEN_BRIGHTNESS, brightVal);
                    localIntent.putExtra("screen_brightness", brightVal);
                }
                // Sent in both branches, so receivers of this action get a level even when only
                // the mode changed.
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
        // The reader is built once and reused, and it reads the instance's context and preferences
        // on every call.
        if (mBrightnessStateReader == null) {
            mBrightnessStateReader =  new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    State who;
                    // These defaults apply when a read throws, so a failed read yields MEDIUM.
                    int currentBrightness = mediumBrightness;
                    int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
                    ContentResolver cResolver = getContext().getApplicationContext().getContentResolver();
                    // A missing auto flag marks a first run. The system is forced to manual at 170
                    // and the flag is stored as false, so later reads take the other branch.
                    // MEDIUM is returned, and this branch sends no broadcast.
                    if (!sharedPreferences.contains(AUTO_BRIGHTNESS_SETTING)) {
                        // Default to no auto brightness.
                        Settings.System.putInt(getContext().getApplicationContext().getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(getContext().getApplicationContext().getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, mediumBrightness);
                        State.getBooleanSetter(sharedPreferences, AUTO_BRIGHTNESS_SETTING, false).run();
                        who = mediumState;
                    } else {
                        try {
                            // Both reads share one try block. If the level read throws, the mode
                            // read is skipped and both defaults above stay.
                            currentBrightness = Settings.System.getInt(
                                    cResolver, Settings.System.SCREEN_BRIGHTNESS);
                            brightnessMode = Settings.System.getInt(
                                    cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Every read after the first run broadcasts the level it found, even when
                        // nothing has changed.
                        Intent localIntent = new Intent("screen_brightness_mode");
                        localIntent.putExtra("screen_brightness", currentBrightness);
                        getContext().sendBroadcast(localIntent);

                        // The mode decides first: in auto mode the state is AUTO whatever the
                        // level. Otherwise the level picks the bucket; for example, 85 gives LOW,
                        // 120 gives MEDIUM and 171 gives HIGH.
                        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            who = autoState;
                        } else if (currentBrightness <= lowBrightness) {
                            who = lowState;
                        } else if (currentBrightness <= mediumBrightness) {
                            who = mediumState;
                        } else {
                            who = highState;
                        }
                    }
                    return who;
                }
            };
        }
        return mBrightnessStateReader;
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
