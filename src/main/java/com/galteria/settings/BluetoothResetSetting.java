/*
 * Defines the long-click "PAIR TO A NEW DEVICE" setting, which resets the watch's Bluetooth
 * pairing. Its current state is always the RESET state. Entering it shows a loading screen if the
 * context offers one, queues a RESET_BLUETOOTH message to the watch, and schedules
 * enforceDisconnection seven seconds later. That check rereads pairing progress: on status 5 or 7
 * it resends the reset and reschedules itself. Otherwise, if the device booted in retail mode, it
 * turns retail mode off and requests a shutdown.
 */
package com.galteria.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.util.concurrent.TimeUnit;

public class BluetoothResetSetting extends Setting {

    /**
     * These states are static, so all instances share them, and each constructor replaces the
     * enter callback on bluetoothResetState.
     */
    private static final State confirmState = new State("CONFIRM?", State.ButtonState.OFF, BUTTON_TEXT_COLOR_OFF);
    private static final State bluetoothResetState = new State("RESET", State.ButtonState.OFF, BUTTON_TEXT_COLOR_OFF);

    private CurrentStateReader mBluetoothResetStateReader;
    /**
     * Tied to the looper of the thread that builds this setting, so the delayed checks run on that
     * same thread.
     */
    private Handler mMainHandler = new Handler(Looper.myLooper());

    /**
     * Repeats every seven seconds while the pairing status stays 5 or 7, and queues another reset
     * each time. It stops once the status leaves those values or the context is null.
     */
    private Runnable enforceDisconnection = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null) {
                PairingProgress pairingProgress = PairingProgress.pairingProgress(getContext().getContentResolver());

                if (pairingProgress.getPairingStatus() == 5 || pairingProgress.getPairingStatus() == 7) {
                    ALog.e("Sending reset again!");
                    Message unpairPhone = new MessageBuilder()
                            .setDestination("watch")
                            .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                                    .setDestination("watch")
                                    .setAction(WatchSettingsAction.Action.RESET_BLUETOOTH)
                                    .build())
                            .build();
                    RequestManager.enqueueRequest(getContext(), unpairPhone);
                    mMainHandler.postDelayed(BluetoothResetSetting.this.enforceDisconnection, TimeUnit.SECONDS.toMillis(7));
                } else if (SharedUtils.bootInRetailMode(getContext())) {
                    ALog.d("Turning off RetailMode");
                    SharedUtils.setRetailMode(false, getContext());
                    ALog.d("Shutting down");
                    Intent shutMeDown = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
                    // KEY_CONFIRM false requests shutdown without a confirmation prompt.
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                    // Activity.
                    shutMeDown.putExtra("android.intent.extra.KEY_CONFIRM", false);
                    shutMeDown.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(shutMeDown);
                }
            }
        }
    };

    private State[] mStates;

    public BluetoothResetSetting(Context context, SettingsNotificationObserver settingsNotificationObserver) {
        super(context, settingsNotificationObserver);

        final Runnable reset = new Runnable() {
            @Override
            public void run() {
                ALog.d("Reset button pressed in SettingsFragment");
                ALog.d("BluetoothResetSettings reseting");
                // The loading screen is optional; the reset message is queued whether or not the
                // context can show one.
                if (getContext() instanceof LoadingScreenProvider) {
                    ((LoadingScreenProvider) getContext()).showLoadingScreen(getContext().getString(R.string.settings_reset_message));
                }
                Message unpairPhone = new MessageBuilder()
                        .setDestination("watch")
                        .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                                .setDestination("watch")
                                .setAction(WatchSettingsAction.Action.RESET_BLUETOOTH)
                                .build())
                        .build();
                RequestManager.enqueueRequest(getContext(), unpairPhone);
                // The first check comes seven seconds after the reset is queued, which gives the
                // watch time to act on it.
                mMainHandler.postDelayed(BluetoothResetSetting.this.enforceDisconnection, TimeUnit.SECONDS.toMillis(7));
            }
        };

        bluetoothResetState.setOnEnterState(reset);

        // Both states are exposed, although the current-state reader below always reports
        // bluetoothResetState.
        mStates = new State[]{bluetoothResetState, confirmState};
    }

    @Override
    public String getTitle() {
        return "PAIR TO A NEW DEVICE";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_new_pairing.png";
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
    protected boolean shouldRestartState() {
        return true;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // Built lazily once per instance and then reused. It ignores all device status and always
        // answers RESET.
        if (mBluetoothResetStateReader == null) {
            mBluetoothResetStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    return BluetoothResetSetting.bluetoothResetState;
                }
            };
        }

        return mBluetoothResetStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }
}
