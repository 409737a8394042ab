/*
 * A debug settings page that reports the Bluetooth link and asks the watch to restart its
 * Bluetooth. The current-state reader reads the Bluetooth status record, whose table URI the page
 * watches, and maps it to CLASSIC, BLE or NO LINK. The next-state reader answers CYCLING whatever
 * the current state. CYCLING's enter action, set in the constructor, queues a power-cycle request
 * addressed to the watch through RequestManager.
 */
package com.galteria.settings;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.Uri;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.server.RequestManager;

/**
 * Debug page: shows which link to the phone is up (classic, BLE or none) and power cycles the
 * watch's Bluetooth on a tap.
 */
public class BluetoothDebugSetting extends Setting {

    private static final State classicState = new State("CLASSIC", State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);
    private static final State bleState = new State("BLE", State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);
    private static final State noLinkState = new State("NO LINK", State.ButtonState.OFF, BUTTON_TEXT_COLOR_OFF);
    private static final State powerCycleState = new State("CYCLING", State.ButtonState.ON, BUTTON_TEXT_COLOR_ON);
    /**
     * The states are static and shared by every instance, so each constructor call replaces
     * powerCycleState's one enter action with a runnable bound to its own context.
     */
    private static final State[] STATES = new State[] { classicState, bleState, noLinkState, powerCycleState };

    private CurrentStateReader mLinkStateReader;
    private NextStateReader mPowerCycleReader;

    public BluetoothDebugSetting(Context context, SettingsNotificationObserver notificationObserver) {
        super(context, notificationObserver);
        powerCycleState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                // Both the message and its payload name "watch" as destination, and RequestManager
                // writes the message to the requests table.
                RequestManager.enqueueRequest(getContext(), new MessageBuilder()
                        .setDestination("watch")
                        .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                                .setDestination("watch")
                                .setAction(WatchSettingsAction.Action.POWER_CYCLE_BLUETOOTH)
                                .build())
                        .build());
            }
        });
    }

    @Override
    public String getTitle() {
        return "BT DEBUG";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_bluetooth.png";
    }

    @Override
    public boolean requireLongClick() {
        return false;
    }

    @Override
    public Uri getUri() {
        return DatabaseRecordMixins.baseUriForTable(BluetoothStatus.staticFactory());
    }

    @Override
    public State[] getStates() {
        return STATES;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // Readers are built on first request and cached for later calls.
        if (mLinkStateReader == null) {
            mLinkStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    // The status is read from the resolver on each call, so the state follows the
                    // stored record.
                    BluetoothStatus status = BluetoothStatus.bluetoothStatus(getContext().getContentResolver());
                    // Classic is checked first, so when both links report connected the page shows
                    // CLASSIC.
                    if (status.getBluetooth3ConnectionStatus() == BluetoothProfile.STATE_CONNECTED) {
                        return classicState;
                    }
                    return status.getBleConnectionStatus() == BluetoothProfile.STATE_CONNECTED ? bleState : noLinkState;
                }
            };
        }
        return mLinkStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        if (mPowerCycleReader == null) {
            mPowerCycleReader = new NextStateReader() {
                @Override
                public State getNextState(State currentState) {
                    // The current state is ignored, so from any state the next one is CYCLING.
                    return powerCycleState;
                }
            };
        }
        return mPowerCycleReader;
    }
}
