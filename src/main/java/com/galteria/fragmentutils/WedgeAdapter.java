package com.galteria.fragmentutils;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Supplies the arcs a {@link WedgeView} draws and tells it when they change.
 */
public abstract class WedgeAdapter {

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract long getItemId(int position);

    /**
     * The arc at position, or null to draw nothing there.
     */
    public abstract WedgeView.Arc getArc(int position);

    /**
     * Whether the view draws its arcs through the look's mask image.
     */
    public boolean useMask() {
        return true;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }
}
