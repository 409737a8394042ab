package com.galteria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;

import com.galteria.bletestapp.ImageSharingService;
import com.galteria.bluetoothancs.AssetLoader;
import com.galteria.bluetoothancs.ImageProvider;
import com.galteria.bluetoothancs.StoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        Application app = RuntimeEnvironment.getApplication();
        AssetLoader.install(app.getContentResolver());
        Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
        Intent images = new Intent().setClassName("com.galteria.bluetoothancs", ImageSharingService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(images, images.getComponent(),
                Robolectric.setupService(ImageSharingService.class).onBind(images));
    }
}
