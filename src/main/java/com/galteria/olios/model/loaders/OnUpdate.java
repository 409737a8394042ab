package com.galteria.olios.model.loaders;

/**
 * Gets a loaded record, or null when there is none, on the main thread. Written as an anonymous
 * class its type argument names the record's class, which the loader parses the record into.
 */
public interface OnUpdate<T> {

    void onUpdate(T data);
}
