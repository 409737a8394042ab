/*
 * Toggles voice control between two states backed by the boolean preference "voice". Entering ON
 * stores true and queues the voice-control start action through RequestManager; entering OFF
 * stores false and queues the end action. The current state is read back from that preference, so
 * it carries over to new instances, and a missing value counts as OFF.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.server.RequestManager;

public class VoiceSetting extends Setting {

    private static final String VOICE_SETTING = "voice";

    /**
     * The static states are shared by all instances, and every constructor reassigns their enter
     * actions with this instance's preferences and context.
     */
    private static final State voiceOnState = new State("ON", State.ButtonState.ON, Color.BLACK);
    private static final State voiceOffState = new State("OFF", State.ButtonState.OFF, Color.WHITE);
    private CurrentStateReader mCurrentStateReader;
    private State[] mStates;

    public VoiceSetting(Context context, SettingsNotificationObserver settingsNotificationObserver) {
        super(context, settingsNotificationObserver);

        voiceOnState.setOnEnterState(State.getBooleanSetter(sharedPreferences, VOICE_SETTING, true), new Runnable() {
            @Override
            public void run() {
                RequestManager.enqueueRequest(getContext(), PhoneCallStatus.getVoiceControlStartAction());
            }
        });
        voiceOffState.setOnEnterState(State.getBooleanSetter(sharedPreferences, VOICE_SETTING, false), new Runnable() {
            @Override
            public void run() {
                RequestManager.enqueueRequest(getContext(), PhoneCallStatus.getVoiceControlEndAction());
            }
        });

        mStates = new State[]{voiceOffState, voiceOnState};
    }

    @Override
    public String getTitle() {
        return "VOICE";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_voice.png";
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
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // The reader is built lazily once and then cached. It reads the preference on each call
        // rather than caching the state: after ON is entered, for example, the stored true makes
        // it return voiceOnState.
        if (mCurrentStateReader == null) {
            mCurrentStateReader = new CurrentStateReader() {

                @Override
                public State getCurrentState() {
                    if (sharedPreferences.getBoolean(VOICE_SETTING, false)) {
                        return voiceOnState;
                    } else {
                        return voiceOffState;
                    }
                }
            };
        }
        return mCurrentStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }

}
