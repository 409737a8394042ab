package com.galteria.olios.model.loaders;

import android.content.Loader;

/**
 * Runs on every change of a loader's record, also while the loader is stopped.
 */
public interface AlwaysRun<T> {

    void run(Loader<T> loader);
}
