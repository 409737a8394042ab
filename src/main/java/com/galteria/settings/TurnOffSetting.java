/*
 * Offers a two-state toggle whose OFF state, when entered, builds a watch settings message
 * carrying the TURN_OFF_DEVICE action, addressed to "watch", and queues it through RequestManager.
 * The current-state reader always reports the ON state, so the toggle shows ON no matter which
 * state was last entered. The setting asks for a long click before acting, and it supplies no
 * next-state reader.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

public class TurnOffSetting extends Setting {

    private static final String TURN_OFF_SETTING = "TURN_OFF_DEVICE";

    /**
     * Both states are static, so every instance shares them, and each constructor call assigns
     * their enter actions again.
     */
    private static final State turnOffState = new State("ON", State.ButtonState.ON, Color.BLACK);
    private static final State turningOffState = new State("OFF", State.ButtonState.OFF, Color.WHITE);
    private State[] mStates;

    public TurnOffSetting(Context context, SettingsNotificationObserver settingsNotificationObserver) {
        super(context, settingsNotificationObserver);

        turnOffState.setOnEnterState(State.getBooleanSetter(sharedPreferences, TURN_OFF_SETTING, true));
        turningOffState.setOnEnterState(State.getBooleanSetter(sharedPreferences, TURN_OFF_SETTING, false));

        mStates = new State[]{turnOffState, turningOffState};

        // A second enter action for the OFF state. The message is built fresh on each entry and
        // handed to RequestManager with this setting's context.
        turningOffState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                ALog.d("turnOnBluetooth called");

                Message message = new MessageBuilder().setDestination("watch")
                        .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                                .setDestination("watch")
                                .setAction(WatchSettingsAction.Action.TURN_OFF_DEVICE)
                                .build())
                        .build();
                RequestManager.enqueueRequest(getContext(), message);
            }
        });
    }

    @Override
    public String getTitle() {
        return "TURN OFF";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_dnd.png";
    }

    @Override
    public boolean requireLongClick() {
        return true;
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
        // A new reader is created on every call, and it ignores the stored preference.
        return new CurrentStateReader() {
            @Override
            public State getCurrentState() {
                return turnOffState;
            }
        } ;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }


}
