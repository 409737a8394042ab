package com.galteria.olios.model.record;

/**
 * Makes empty records of one kind, to be read from their table's rows.
 */
public interface RecordFactory<T extends DatabaseRecord> {

    T getRecordInstance();
}
