package com.galteria.looks;

import android.content.ContentValues;
import android.util.ArrayMap;

/**
 * The current look, mode and format, their attributes and images, as the host activity keeps them.
 */
public interface LooksContext {

    String getLook();

    /**
     * The resolved mode: "Day" or "Night".
     */
    String getMode();

    String getFormat();

    /**
     * The bound image sharing service, or null while it is not bound.
     */
    Object getImageSharingService();

    void restartImageSharingService();

    ContentValues getCurrentLookValueForAttr(String attribute);

    ArrayMap<String, LookAsset> requestImages(String[] ids);

    void registerForLooksUpdates(OnLooksUpdated listener);

    void unregisterForLooksUpdates(OnLooksUpdated listener);

    interface OnLooksUpdated {
        void onLooksChanged(LooksContext context, boolean changedLook, boolean changedMode, boolean changedFormat);
    }
}
