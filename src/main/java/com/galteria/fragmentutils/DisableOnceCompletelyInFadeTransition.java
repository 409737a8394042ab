package com.galteria.fragmentutils;

import android.view.View;

/**
 * the same as FadeTransition but it always disabled once the view is completely faded in
 * so when the view is moving back it does not fade
 */
public class DisableOnceCompletelyInFadeTransition extends FadeTransition {

    /**
     * the standard instance fading between positions 0 and 0.7
     */
    public static DisableOnceCompletelyInFadeTransition STANDARD = new DisableOnceCompletelyInFadeTransition(0, 0.7f);


    /**
     * to know whether to fade it or not
     */
    private boolean mEnabled = true;

    /**
     * Each instance keeps its own enabled state, so views sharing STANDARD also share that state.
     */
    public DisableOnceCompletelyInFadeTransition() {
        super();

    }

    public DisableOnceCompletelyInFadeTransition(float startAtPosition, float endAtPosition) {

        super(startAtPosition, endAtPosition);
    }

    @Override
    public void onTransition(View subView, float uninterpolatedPosition, float position, float positionOffsetPixels) {

        // Exact float comparison: the state changes only at exactly 0 or ±1, and positions in
        // between keep the last state. After reaching 0, moving back out does not fade until ±1 is
        // reached again.
        if (position == 0) {

            // it is completely in now, so disabled once completely in and not just fade out
            mEnabled = false;
        }
        else if (Math.abs(position) == 1) {
            // completely out, and should enable so to fade in
            mEnabled = true;
        }


        if (mEnabled) {

            super.onTransition(subView, uninterpolatedPosition, position, positionOffsetPixels);

        }


    }

}
