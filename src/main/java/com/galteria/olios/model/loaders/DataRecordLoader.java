package com.galteria.olios.model.loaders;

import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.record.DataRecords;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Loads one user or unit data record, parsed into its class. It keeps watching while stopped, so
 * that its AlwaysRun hears of every change; changes of other records of the table are ignored.
 */
class DataRecordLoader<T> extends RecordLoader<T> {

    private final Uri mTableUri;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final Type mRecordType;
    private final AlwaysRun<T> mAlwaysRun;
    private String mData;

    DataRecordLoader(Context context, Uri tableUri, String selection, String[] selectionArgs, Type recordType,
                     AlwaysRun<T> alwaysRun) {
        super(context, tableUri);
        mTableUri = tableUri;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mRecordType = recordType;
        mAlwaysRun = alwaysRun;
    }

    @Override
    protected T load() {
        mData = DataRecords.readData(getContext().getContentResolver(), mTableUri, mSelection, mSelectionArgs);
        return DataRecords.parse(mData, mRecordType);
    }

    @Override
    protected void onRecordChanged() {
        if (Objects.equals(mData, DataRecords.readData(getContext().getContentResolver(), mTableUri, mSelection,
                mSelectionArgs))) {
            return;
        }
        if (mAlwaysRun != null) {
            mAlwaysRun.run(this);
        }
        super.onRecordChanged();
    }

    @Override
    protected void onStopLoading() {
    }
}
