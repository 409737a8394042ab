package com.galteria.olios.model.loaders;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;

import com.galteria.olios.model.record.DataRecords;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Sets up a loader of one of the user's data records, by its type: the record is parsed into the
 * updater's type and handed to it on the main thread, and again on every change.
 */
public class UserLoaderConfig<T> {

    private Activity mActivity;
    private int mLoaderId;
    String mType;
    private OnUpdate<T> mUpdater;
    private AlwaysRun<T> mAlwaysRun;

    public UserLoaderConfig<T> activity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public UserLoaderConfig<T> loaderId(int loaderId) {
        mLoaderId = loaderId;
        return this;
    }

    public UserLoaderConfig<T> type(String type) {
        mType = type;
        return this;
    }

    /** The updater fixes the record's type, so the config takes on its type argument. */
    @SuppressWarnings("unchecked")
    public <U> UserLoaderConfig<U> updater(OnUpdate<U> updater) {
        UserLoaderConfig<U> config = (UserLoaderConfig<U>) this;
        config.mUpdater = updater;
        return config;
    }

    public UserLoaderConfig<T> runWhenChange(AlwaysRun<T> alwaysRun) {
        mAlwaysRun = alwaysRun;
        return this;
    }

    /** Starts the loader on the activity's LoaderManager, or reuses the one of this id. */
    public void register() {
        mActivity.getLoaderManager().initLoader(mLoaderId, null, createLoader());
    }

    public LoaderManager.LoaderCallbacks<T> createLoader() {
        // The updater is an anonymous class of OnUpdate<Record>: its type argument is the record's.
        final Type recordType =
                ((ParameterizedType) mUpdater.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        return new LoaderManager.LoaderCallbacks<T>() {
            @Override
            public Loader<T> onCreateLoader(int id, Bundle args) {
                return new DataRecordLoader<>(mActivity, tableUri(), selection(), selectionArgs(), recordType,
                        mAlwaysRun);
            }

            @Override
            public void onLoadFinished(Loader<T> loader, T data) {
                mUpdater.onUpdate(data);
            }

            @Override
            public void onLoaderReset(Loader<T> loader) {
            }
        };
    }

    Uri tableUri() {
        return DataRecords.USER_CONTENT_URI;
    }

    String selection() {
        return DataRecords.COLUMN_NAME_TYPE + "=?";
    }

    String[] selectionArgs() {
        return new String[]{mType};
    }
}
