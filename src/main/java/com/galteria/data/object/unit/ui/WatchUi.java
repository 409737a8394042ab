package com.galteria.data.object.unit.ui;

import android.content.ContentResolver;

import com.galteria.olios.model.record.DataRecords;

/**
 * How the watch face shows the time, a user data record; analog, as the current look's format,
 * until it is saved.
 */
public class WatchUi {

    public static final String TYPE_NAME = "watch-ui";

    public enum WatchFaceMode {
        ANALOG, DIGITAL
    }

    private WatchFaceMode mWatchFaceMode = WatchFaceMode.ANALOG;

    public static WatchUi get(ContentResolver resolver) {
        WatchUi watchUi = DataRecords.userRecord(resolver, TYPE_NAME, WatchUi.class);
        return watchUi == null ? new WatchUi() : watchUi;
    }

    public WatchFaceMode getWatchFaceMode() {
        return mWatchFaceMode;
    }

    public void setWatchFaceMode(WatchFaceMode watchFaceMode) {
        mWatchFaceMode = watchFaceMode;
    }

    public void save(ContentResolver resolver) {
        DataRecords.saveUserRecord(resolver, TYPE_NAME, this);
    }
}
