/*
 * Narrows the user-record loader setup to the unit table, matching rows by both type and unit key.
 * The overrides only narrow the return type so that calls can chain into key().
 */
package com.galteria.olios.model.loaders;

import android.app.Activity;
import android.net.Uri;

import com.galteria.olios.model.record.DataRecords;

/**
 * Sets up a loader of one of a unit's data records, by its type and the unit's key.
 */
public class UnitLoaderConfig<T> extends UserLoaderConfig<T> {

    private String mKey;

    @Override
    public UnitLoaderConfig<T> activity(Activity activity) {
        super.activity(activity);
        return this;
    }

    @Override
    public UnitLoaderConfig<T> loaderId(int loaderId) {
        super.loaderId(loaderId);
        return this;
    }

    @Override
    public UnitLoaderConfig<T> type(String type) {
        super.type(type);
        return this;
    }

    public UnitLoaderConfig<T> key(String key) {
        mKey = key;
        return this;
    }

    @Override
    Uri tableUri() {
        return DataRecords.UNIT_CONTENT_URI;
    }

    @Override
    String selection() {
        // The placeholders are filled in order by selectionArgs, type first and then key, so the
        // query can match at most the one row that the table's unique (type, key) pair allows.
        return DataRecords.COLUMN_NAME_TYPE + "=? AND " + DataRecords.COLUMN_NAME_KEY + "=?";
    }

    @Override
    String[] selectionArgs() {
        return new String[]{mType, mKey};
    }
}
