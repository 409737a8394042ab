/*
 * Reboots the device through a two-tap loop of RESTART and CONFIRM? states. With no next-state
 * reader, the base class steps from RESTART to CONFIRM? on the first tap and back to RESTART on
 * the second, and entering RESTART runs the reboot. The reboot shows a loading screen when the
 * context offers one, then tries the system reboot on a background thread and falls back to a
 * turn-off message to the watch. Refreshes reset to RESTART without entering it.
 */
package com.galteria.settings;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

/**
 * A watch settings control to reboot the watch.
 */
public class RestartSetting extends Setting {
    private static final String RESTART_CONFIRM = "CONFIRM?";
    private static final String RESTART_WATCH = "RESTART";
    private static final State restartState = new State(RESTART_WATCH, State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);
    /**
     * No enter action is set on CONFIRM? here, so reaching it only changes the button text.
     */
    private static final State confirmState = new State(RESTART_CONFIRM, State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);

    private CurrentStateReader mRestartStateReader;
    private State[] mStates;


    public RestartSetting(Context context, SettingsNotificationObserver notificationObserver) {
        super(context, notificationObserver);
       // Entered from CONFIRM? by advanceState, that is, on the second tap. The base constructor
       // reads the initial state without entering it, so construction does not reboot.
       restartState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                if(context instanceof LoadingScreenProvider) {
                    String message = context.getString(R.string.settings_restart_message);
                    ((LoadingScreenProvider) context).showLoadingScreen(message);
                }
                // Runs on its own thread so that the reboot attempt and its fallback stay off the
                // thread that advanceState runs on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ALog.v("Trying to force the restart directly in the system.");
                            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            pm.reboot(null);
                        } catch (SecurityException e) {
                            ALog.v("Experiments doesn't have permission to reboot the watch. Forcing reboot through bluetoohClient. Error: %s", e.getLocalizedMessage());
                            Message msg = new MessageBuilder().setDestination("watch")
                                    .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction().setDestination("watch")
                                            .setAction(WatchSettingsAction.Action.TURN_OFF_DEVICE)
                                            .build()).build();
                            RequestManager.enqueueRequest(context, msg);
                        }

                    }
                }).start();

            }
        });

        mStates = new State[]{restartState, confirmState};
    }

    @Override
    public String getTitle() {
        return RESTART_WATCH;
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_restart.png";
    }

    @Override
    public boolean requireLongClick() {
        return false;
    }

    /**
     * Returns the loop to RESTART without entering it, so a refresh never runs the reboot.
     */
    @Override
    public void update() {
        resetState();
    }

    /**
     * True lets resetState, called from update, put RESTART back as the current state.
     */
    @Override
    protected boolean shouldRestartState(){
        return true;
    }

    @Override
    public State[] getStates() {
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // Built lazily because the base constructor calls this method before RestartSetting's
        // constructor body runs.
        if (mRestartStateReader == null) {
            mRestartStateReader = new CurrentStateReader() {

                @Override
                public State getCurrentState() {
                    // Always reports RESTART, the first step of the loop.
                    return restartState;
                }
            };
        }
        return mRestartStateReader;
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
