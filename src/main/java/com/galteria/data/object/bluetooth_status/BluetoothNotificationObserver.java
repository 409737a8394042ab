package com.galteria.data.object.bluetooth_status;

/**
 * The sides of the Bluetooth link whose status the companion app records.
 */
public final class BluetoothNotificationObserver {

    public enum Platform {
        WATCH
    }

    private BluetoothNotificationObserver() {
    }
}
