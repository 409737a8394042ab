package com.galteria.provider;

/**
 * Tells whether the watch is paired to a phone, and to which kind: 0 none, 2 iOS, 4 Android.
 */
public interface PairingStateProvider {

    boolean isPairing();

    boolean isPaired();

    int getPairingState();
}
