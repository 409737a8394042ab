/*
 * Stand-in for the companion app's image sharing service (component
 * com.galteria.bluetoothancs/com.galteria.bletestapp.ImageSharingService, another program on the
 * watch): answers every image name with its content URI for the mode asked, served by
 * ImageProvider.
 */
package com.galteria.bletestapp;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.galteria.ImageSharingInterface;
import com.galteria.bluetoothancs.ImageProvider;

import java.util.List;

public class ImageSharingService extends Service {

    private final ImageSharingInterface.Stub mBinder = new ImageSharingInterface.Stub() {
        @Override
        public Intent getImagesUri(String look, String mode, List<String> names) {
            Uri[] uris = new Uri[names.size()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = ImageProvider.uriFor(mode, names.get(i));
            }
            return new Intent()
                    .putExtra("image_identifiers", names.toArray(new String[0]))
                    .putExtra("image_uris", uris);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
