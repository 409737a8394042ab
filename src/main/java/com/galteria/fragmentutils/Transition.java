/*
 * A base for per-view animations driven by a position value, each carrying a PositionInterpolator
 * built from its start and end times.
 */
package com.galteria.fragmentutils;

import android.view.View;

import java.util.Arrays;
import java.util.List;

public abstract class Transition {
    private PositionInterpolator mInterpolator = PositionInterpolator.DEFAULT_INTERPOLATOR;

    /**
     * Defaults to the full 0 to 1 range, replacing the field's DEFAULT_INTERPOLATOR.
     */
    public Transition() {
        setStartAndEndPositions(0.0f, 1.0f);
    }

    public Transition(float startAtTime, float endAtTime) {
        setStartAndEndPositions(startAtTime, endAtTime);
    }

    public void setStartAndEndPositions(float startAtTime, float endAtTime) {
        mInterpolator = new PositionInterpolator(startAtTime, endAtTime);
    }

    public PositionInterpolator getInterpolator() {
        return mInterpolator;
    }

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing elements throws
     * UnsupportedOperationException.
     */
    public static List<Transition> createList(Transition... transitions) {
        return Arrays.asList(transitions);
    }

    public abstract void onTransition(View view, float position, float interpolatedPosition, float positionOffsetPixels);
}
