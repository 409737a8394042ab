/*
 * Stand-in for the watch's vendor Bluetooth hands-free device profile (a device API that is not
 * served anywhere). Plain: it holds the registered event handler and has no device behind it.
 */
package com.broadcom.bt.hfdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import java.util.Collections;
import java.util.List;

public class BluetoothHfDevice implements BluetoothProfile {

    /** Receives the hands-free device's call events. */
    public interface EventHandler {
        void onCallStateChanged(int callState);
    }

    private EventHandler mEventHandler;

    public boolean registerEventHandler(EventHandler handler) {
        mEventHandler = handler;
        return true;
    }

    public boolean disconnectAudio() {
        return false;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return Collections.emptyList();
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return Collections.emptyList();
    }

    /* Hidden abstract members of BluetoothProfile in the platform jar this builds against. */
    public void onServiceConnected(IBinder service) {
    }

    public void onServiceDisconnected() {
    }

    public BluetoothAdapter getAdapter() {
        return null;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return STATE_DISCONNECTED;
    }
}
