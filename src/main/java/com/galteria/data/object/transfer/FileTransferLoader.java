/*
 * Loader whose base is given the file_transfers table URI and whose load reads the FileTransfer
 * rows through the context's content resolver, returning them as a list.
 */
package com.galteria.data.object.transfer;

import android.content.Context;

import com.galteria.olios.model.loaders.RecordLoader;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import java.util.List;

/**
 * Delivers the file transfers, and again whenever they change.
 */
public class FileTransferLoader extends RecordLoader<List<FileTransfer>> {

    public FileTransferLoader(Context context) {
        super(context, DatabaseRecordMixins.baseUriForTable(FileTransfer.TABLE_NAME));
    }

    @Override
    protected List<FileTransfer> load() {
        return FileTransfer.fileTransfers(getContext().getContentResolver());
    }
}
