/*
 * Loader whose base is given the MediaControl table URI and whose load asks
 * MediaControl.mediaControl for the current record through the context's content resolver.
 */
package com.galteria.data.object.media;

import android.content.Context;

import com.galteria.olios.model.loaders.RecordLoader;
import com.galteria.olios.model.record.DatabaseRecordMixins;

/**
 * Delivers what the phone is playing, and again whenever it changes.
 */
public class MediaControlLoader extends RecordLoader<MediaControl> {

    public MediaControlLoader(Context context) {
        super(context, DatabaseRecordMixins.baseUriForTable(MediaControl.TABLE_NAME));
    }

    @Override
    protected MediaControl load() {
        return MediaControl.mediaControl(getContext().getContentResolver());
    }
}
