package com.galteria.olios.model.loaders;

import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads a record of the companion app's store and loads it again whenever its table changes, while
 * started; a restart without a change delivers the same result again. Loading runs on the main looper (a record is one small row), after the caller that
 * started the loader has returned, as LoaderManager expects.
 */
public abstract class RecordLoader<T> extends Loader<T> {

    private final Uri mUri;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ContentObserver mObserver;
    /** The last result, kept while the table is watched. */
    private T mResult;

    protected RecordLoader(Context context, Uri uri) {
        super(context);
        mUri = uri;
    }

    protected abstract T load();

    protected void onRecordChanged() {
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        if (mObserver == null) {
            mObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    onRecordChanged();
                }
            };
            getContext().getContentResolver().registerContentObserver(mUri, true, mObserver);
        }
        boolean changed = takeContentChanged();
        if (mResult == null || changed) {
            forceLoad();
        } else {
            deliverResult(mResult);
        }
    }

    @Override
    public void deliverResult(T data) {
        mResult = data;
        super.deliverResult(data);
    }

    @Override
    protected void onForceLoad() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isStarted()) {
                    deliverResult(load());
                }
            }
        });
    }

    @Override
    protected void onStopLoading() {
        stopObserving();
    }

    @Override
    protected void onReset() {
        stopObserving();
    }

    private void stopObserving() {
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        mResult = null;
    }
}
