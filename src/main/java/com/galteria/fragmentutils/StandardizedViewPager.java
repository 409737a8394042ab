package com.galteria.fragmentutils;

import android.app.Fragment;

public interface StandardizedViewPager {

    /**
     * 'measure' off a pane in the given direction, even if that pane is actually offscreen
     */
    public int getSizeInMotionDirection();

    /**
     * Exposes the same accessors as the adapter, plus the current item.
     */
    Fragment getItem(int position);

    int getCount();

    int getCurrentItem();

}
