/*
 * A RecordLoader over the pairing_progress table's URI, whose load rereads the record through
 * PairingProgress.pairingProgress.
 */
package com.galteria.data.object.bluetooth_status;

import android.content.Context;

import com.galteria.olios.model.loaders.RecordLoader;
import com.galteria.olios.model.record.DatabaseRecordMixins;

/**
 * Delivers the pairing progress, and again whenever it changes.
 */
public class PairingProgressLoader extends RecordLoader<PairingProgress> {

    public PairingProgressLoader(Context context) {
        super(context, DatabaseRecordMixins.baseUriForTable(PairingProgress.TABLE_NAME));
    }

    @Override
    protected PairingProgress load() {
        // With no row this delivers the blank status-0 record, never null.
        return PairingProgress.pairingProgress(getContext().getContentResolver());
    }
}
