/*
 * Lets the user pick the active look. Each State's action asks the host activity, through
 * LooksActivity.setLook, to switch to a look name, and the current-state reader maps the current
 * look name from LooksContract back to a State. Five looks are known, but only BLACK, STEEL and
 * GOLD are offered as states; M1 and TEST can only be reported as the current state. Changing it
 * needs a long click, and no URI is given for change notifications.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.galteria.fragmentutils.LooksActivity;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

public class ThemeSetting extends Setting {

    /**
     * Each look has two strings: the look name passed to setLook and compared against the current
     * look, and the shorter button text.
     */
    private static final String THEME_BLACK = "Model1_Black";
    private static final String THEME_DISPLAY_BLACK = "BLACK";

    private static final String THEME_M1 = "M1";
    private static final String THEME_DISPLAY_M1 = "M1";

    private static final String THEME_GOLD = "Model1_Gold";
    private static final String THEME_DISPLAY_GOLD = "GOLD";

    private static final String THEME_STEEL = "Model1_Steel";
    private static final String THEME_DISPLAY_STEEL = "STEEL";

    private static final String THEME_TEST = "Model1_Test";
    private static final String THEME_DISPLAY_TEST = "TEST";

    private State[] mStates;

    /**
     * Static and shared by every ThemeSetting; each constructor call rebinds their actions to its
     * own context.
     */
    private static final State blackState = new State(THEME_DISPLAY_BLACK, State.ButtonState.ON, Color.BLACK);
    private static final State m1State = new State(THEME_DISPLAY_M1, State.ButtonState.ON, Color.BLACK);
    private static final State goldState = new State(THEME_DISPLAY_GOLD, State.ButtonState.ON, Color.BLACK);
    private static final State steelState = new State(THEME_DISPLAY_STEEL, State.ButtonState.ON, Color.BLACK);
    private static final State testState = new State(THEME_DISPLAY_TEST, State.ButtonState.ON, Color.BLACK);

    private CurrentStateReader mThemeStateReader;

    public ThemeSetting(Context context, SettingsNotificationObserver notificationObserver) {
        super(context, notificationObserver);

        blackState.setOnEnterState(getThemeSetter(getContext(), THEME_BLACK));
        m1State.setOnEnterState(getThemeSetter(getContext(), THEME_M1));
        goldState.setOnEnterState(getThemeSetter(getContext(), THEME_GOLD));
        steelState.setOnEnterState(getThemeSetter(getContext(), THEME_STEEL));
        testState.setOnEnterState(getThemeSetter(getContext(), THEME_TEST));

        // The offered order is BLACK, STEEL, GOLD; m1State and testState are left out but can
        // still be returned by the current-state reader.
        mStates = new State[] {blackState, steelState, goldState};
    }

    @Override
    public String getTitle() {
        return "THEME";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_mode.png";
    }

    @Override
    public boolean requireLongClick() {
        return true;
    }

    /**
     * The context must be a LooksActivity. Any other context makes the cast fail, which is only
     * logged, and the look is not changed.
     */
    private static Runnable getThemeSetter(final Context context, final String theme) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (theme != null) {
                        ((LooksActivity) context).setLook(theme);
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
        // Built once per instance and cached.
        if (mThemeStateReader == null) {
            mThemeStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    String currentLookName = LooksContract.CurrentLook.getCurrentLookName(getContext().getContentResolver());

                    // Checked in order, with any unmatched name falling to testState. For example,
                    // "Model1_Gold" gives goldState, and an unknown name gives testState.
                    return currentLookName.equals(THEME_BLACK) ? blackState :
                            currentLookName.equals(THEME_M1) ? m1State :
                                    currentLookName.equals(THEME_GOLD) ? goldState :
                                    currentLookName.equals(THEME_STEEL) ? steelState : testState;

                }
            };
        }

        return mThemeStateReader;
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
