/*
 * Defines the long-click BLUETOOTH setting, which reports the watch's Bluetooth state and toggles
 * the radio. The current-state reader chooses a State from retail mode, the stored BluetoothStatus
 * record, the local adapter and the watch connection check. The next-state reader queues a turn-on
 * or turn-off message to the watch and returns the matching transitional state. Each State's enter
 * callback turns that State into a BluetoothSettingStatus for an attached BluetoothIndicator, and
 * attaching an indicator re-enters the current state so the icon matches at once.
 */
package com.galteria.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

public class BluetoothSetting extends Setting {

    /**
     * These static fields are evaluated once, when the class loads; the pairing labels then reuse
     * the cached address suffix.
     */
    static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Keeps the last five characters. For a 17-character colon-separated address, the substring
     * starts at index 12 and yields the last two byte pairs with the colon between them.
     */
    static String lastFourMacAddress = bluetoothAdapter.getAddress().substring(bluetoothAdapter.getAddress().length() - 5);
    static String pairBluetoothString = "Pair BL " + lastFourMacAddress;
    static String pairBleString = "Pair BLE " + lastFourMacAddress;

    /**
     * Each State has a label, a button state and a text colour. Connecting and not connected share
     * the "SEARCHING" label but are separate objects, so each reports its own status on entry.
     */
    private static final State bluetoothConnectingState = new State("SEARCHING", State.ButtonState.OFF, Color.WHITE);
    private static final State bluetoothConnectedState = new State("CONNECTED", State.ButtonState.ON, Color.BLACK);
    private static final State bluetoothNotConnectedState = new State("SEARCHING", State.ButtonState.OFF, Color.WHITE);
    private static final State bluetoothEnabling = new State("ENABLING", State.ButtonState.OFF, Color.WHITE);
    private static final State bluetoothOffState = new State("OFF", State.ButtonState.OFF, Color.WHITE);
    private static final State bluetoothListeningState = new State("SEARCHING", State.ButtonState.ON, Color.BLACK);
    private static final State bluetoothBleEnabledState = new State(pairBleString, State.ButtonState.ON, Color.BLACK);
    private static final State bluetoothTurningOffState = new State("DISABLING", State.ButtonState.OFF, Color.WHITE);
    private static final State bluetoothUnknownState = new State("UNKNOWN", State.ButtonState.ON, Color.WHITE);
    private static final State bluetoothDisabledState = new State("DISABLED", State.ButtonState.OFF, Color.WHITE);
    private static final State[] states = new State[]{bluetoothTurningOffState, bluetoothOffState, bluetoothListeningState, bluetoothBleEnabledState, bluetoothNotConnectedState, bluetoothEnabling, bluetoothConnectingState, bluetoothConnectedState};

    private CurrentStateReader mBluetoothCurrentStateReader;
    private NextStateReader mBluetoothNextStateReader;

    private BluetoothIndicator mBluetoothIndicator;

    /**
     * Values passed to BluetoothIndicator by the enter callbacks below. None of those callbacks
     * sends UNKNOWN.
     */
    public enum BluetoothSettingStatus {
        CONNECTING,
        CONNECTED,
        NOT_CONNECTED,
        ENABLING,
        OFF,
        ADVERTISING,
        TURNING_OFF,
        DISABLED,
        UNKNOWN,
    }

    public BluetoothSetting(Context context, SettingsNotificationObserver settingsNotificationObserver) {
        super(context, settingsNotificationObserver);

        // The States are static, so each constructor rebinds every enter callback to this
        // instance. Each callback checks for null because the indicator may be attached after a
        // state has already been entered.
        bluetoothConnectingState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.CONNECTING);
                }

            }
        });

        bluetoothConnectedState.setOnEnterState(new Runnable() {

            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.CONNECTED);
                }
            }
        });

        bluetoothNotConnectedState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.NOT_CONNECTED);
                }
            }
        });

        bluetoothEnabling.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.ENABLING);

                }
            }
        });

        bluetoothOffState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.OFF);
                }
            }
        });

        bluetoothListeningState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.ADVERTISING);
                }
            }
        });

        // The BLE pairing state reports CONNECTING, which the indicator draws with its
        // disconnected layer.
        bluetoothBleEnabledState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.CONNECTING);
                }
            }
        });

        bluetoothTurningOffState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.TURNING_OFF);
                }
            }
        });

        // The unknown state is shown on the indicator as OFF rather than UNKNOWN.
        bluetoothUnknownState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.OFF);
                }
            }
        });

        bluetoothDisabledState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothIndicator != null) {
                    mBluetoothIndicator.setBluetoothSettingStatus(BluetoothSettingStatus.DISABLED);
                }
            }
        });
    }

    public void setBluetoothIndicator(BluetoothIndicator bluetoothIndicator) {
        mBluetoothIndicator = bluetoothIndicator;
        // Re-entering the current state runs its enter callback, which pushes the matching status
        // to the newly attached indicator straight away.
        getState().enter();
    }

    @Override
    public String getTitle() {
        return "BLUETOOTH";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_bluetooth.png";
    }

    @Override
    public boolean requireLongClick() {
        return true;
    }

    @Override
    public Uri getUri() {
        return BluetoothStatus.staticFactory().getRecordInstance().tableUri();
    }

    @Override
    public State[] getStates() {
        return states;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        // Built lazily once per instance; each call to getCurrentState reads fresh status data.
        if (mBluetoothCurrentStateReader == null) {
            mBluetoothCurrentStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    State toReturn;
                    // A retail-mode boot overrides all radio data and always reports DISABLED.
                    if (SharedUtils.bootInRetailMode(getContext())) {
                        toReturn = bluetoothDisabledState;
                    } else {
                        BluetoothStatus bluetoothStatus = BluetoothStatus.bluetoothStatus(getContext().getContentResolver());
                        ALog.d("getCurrentState called: bluetooth3connectionstatus: %d, bleconnectionstatus: %d, radiostatus: %d, settingsAppBluetoothState: %d ", bluetoothStatus.getBluetooth3ConnectionStatus(), bluetoothStatus.getBleConnectionStatus(), bluetoothStatus.getRadioStatus(), bluetoothStatus.getSettingsAppBluetoothState());
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        // Either source counts as on. For example, if the record holds STATE_OFF
                        // but the local adapter is enabled, this still takes the on branch and
                        // checks the watch connection.
                        if (bluetoothStatus.getRadioStatus() == BluetoothAdapter.STATE_ON || adapter.isEnabled()) {
                            // The connection check is made for the WATCH platform, using data read
                            // through the content resolver.
                            if (BluetoothStatus.isBluetoothConnected(getContext().getContentResolver(), BluetoothNotificationObserver.Platform.WATCH)) {
                                toReturn = bluetoothConnectedState;
                            } else {
                                toReturn = bluetoothNotConnectedState;
                            }
                        } else if (bluetoothStatus.getRadioStatus() == BluetoothAdapter.STATE_TURNING_ON) {
                            toReturn = bluetoothEnabling;
                        } else if (bluetoothStatus.getRadioStatus() == BluetoothAdapter.STATE_TURNING_OFF) {
                            toReturn = bluetoothTurningOffState;
                        } else {
                            toReturn = bluetoothOffState;
                        }
                    }
                    return toReturn;
                }
            };
        }
        return mBluetoothCurrentStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        if (mBluetoothNextStateReader == null) {
            mBluetoothNextStateReader = new NextStateReader() {
                @Override
                public State getNextState(State currentState) {
                    // The toggle direction comes from the local adapter, not the stored record.
                    // The passed state matters only when it is DISABLED.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    ALog.d("getNextState called: adapter is enabled: " + adapter.isEnabled(), adapter.getState());

                    State toReturn;
                    // DISABLED never changes here: a long click in that state sends no command and
                    // returns DISABLED again.
                    if (currentState.equals(bluetoothDisabledState)) {
                        toReturn = bluetoothDisabledState;
                    } else if (!adapter.isEnabled()) {
                        // The command is only queued. The returned transitional state stands until
                        // the current-state reader reports the radio's new state.
                        turnOnBluetooth();
                        toReturn = bluetoothEnabling;
                    } else {
                        turnOffBluetooth();
                        toReturn = bluetoothTurningOffState;
                    }
                    return toReturn;
                }
            };
        }

        return mBluetoothNextStateReader;
    }


    /**
     * Together with turnOnBluetooth, builds a watch-bound WatchSettingsAction message that differs
     * only in its action, queues it through RequestManager and returns without waiting for the
     * result.
     */
    private void turnOffBluetooth() {
        ALog.d("turnOffBluetooth called");
        Message turnOff = new MessageBuilder()
                .setDestination("watch")
                .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                        .setDestination("watch")
                        .setAction(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF)
                        .build())
                .build();
        RequestManager.enqueueRequest(getContext(), turnOff);
    }

    private void turnOnBluetooth() {
        ALog.d("turnOnBluetooth called");
        Message turnOn = new MessageBuilder()
                .setDestination("watch")
                .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                        .setDestination("watch")
                        .setAction(WatchSettingsAction.Action.TURN_BLUETOOTH_ON)
                        .build())
                .build();
        RequestManager.enqueueRequest(getContext(), turnOn);
    }
}
