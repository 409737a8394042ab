package com.galteria;

import android.content.pm.ProviderInfo;

import com.galteria.bluetoothancs.StoreProvider;

import org.robolectric.Robolectric;

/**
 * Registers the stand-ins of stubs/ (the companion app's providers and services) with
 * Robolectric, as the companion app would be installed beside this one.
 */
public final class StandIns {

    private StandIns() {
    }

    public static void register() {
        ProviderInfo store = new ProviderInfo();
        store.authority = String.join(";", StoreProvider.AUTHORITIES);
        Robolectric.buildContentProvider(StoreProvider.class).create(store);
    }
}
