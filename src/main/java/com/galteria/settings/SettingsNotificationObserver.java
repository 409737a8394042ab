/*
 * Routes content-change notifications to settings. registerUri gives each distinct URI a
 * UriMatcher code, subscribes to that URI once, and adds the Setting to the list for its code.
 * onChange matches the changed URI back to a code and calls update() on each Setting in that list.
 * unregister drops all subscriptions in one call.
 */
package com.galteria.settings;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One observer shared by all settings. Each registered URI gets the next UriMatcher code, and that
 * code maps to the Settings whose update() is called.
 */
public class SettingsNotificationObserver extends ContentObserver {

    private UriMatcher uriMatcher;
    /**
     * Next code to hand out. It starts at 0 and rises by one for each distinct URI, so codes
     * double as keys of registeredUris.
     */
    private Integer currentUriMatcherValue = 0;
    private HashMap<Integer, List<Setting>> registeredUris;

    public SettingsNotificationObserver(Handler handler) {
        super(handler);

        registeredUris = new HashMap<>();

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        ALog.d("SettingsFragment: Received a change notification for a table");
        // A URI that was never registered matches NO_MATCH, which has no list, so it falls through
        // to the warning.
        int valueFromUriMatcher = uriMatcher.match(uri);
        List<Setting> updateSettings = registeredUris.get(valueFromUriMatcher);
        if(updateSettings != null) {
            for (Setting updateSetting : updateSettings) {
                ALog.d("Updating setting: %s", updateSetting.getClass().getSimpleName());
                updateSetting.update();
            }
        } else {
            ALog.w("Not setting for changed URI: %s", uri.toString());
        }
    }

    public void registerUri(ContentResolver resolver, Uri value, Setting setting) {
        ALog.d("Regsitered a URI: %s", value.toString());

        // Settings that share a URI share its code.
        if (uriMatcher.match(value) == UriMatcher.NO_MATCH) {
            uriMatcher.addURI(value.getAuthority(), value.getPath(), currentUriMatcherValue);
            registeredUris.put(currentUriMatcherValue, new ArrayList<Setting>());
            currentUriMatcherValue++;

            // notifyForDescendants is true, so changes below this URI's path also reach onChange.
            resolver.registerContentObserver(value, true, this);
        }
        registeredUris.get(uriMatcher.match(value)).add(setting);
    }

    public void unregister(ContentResolver resolver) {
        // Removes this observer from every URI it was registered for at once.
        resolver.unregisterContentObserver(this);
    }
}
