/*
 * Scroller that replaces the duration of every startScroll call with the one fixed at
 * construction, so both overloads animate for the same time.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all take the same time, whatever duration the caller asks for.
 */
public class FixedSpeedScroller extends Scroller {

    private final int mDuration;

    public FixedSpeedScroller(Context context, Interpolator interpolator, int durationMillis) {
        super(context, interpolator);
        mDuration = durationMillis;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored; for example, built with 300, a call asking for 1000 ms
        // still runs 300 ms.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
