/*
 * Sets a page's alpha from the interpolated position given by the base Transition class. The page
 * fades out as that position's magnitude grows from 0 to 1, or fades in when reversed. The three
 * shared presets differ only in the start and end positions they pass to the base class.
 */
package com.galteria.fragmentutils;

import android.view.View;

/**
 * Class allowing the creation of custom fade transitions
 */
public class FadeTransition extends Transition {

    public static FadeTransition STANDARD = new FadeTransition(0.0f, 0.7f);

    public static FadeTransition CROSSFADE = new FadeTransition(0.0f, 1.0f);

    // Fades out almost immediately, so the view stays hidden until the transition ends
    public static FadeTransition HIDE_UNTIL_END = new FadeTransition(0.0f, 0.001f);

    private boolean mReversed = false;

    public FadeTransition() {
        super();
    }

    public FadeTransition(float startAtPosition, float endAtPosition) {
        super(startAtPosition, endAtPosition);
    }

    /**
     * Copies the start and end positions from an existing interpolator, so the reversed copy keeps
     * the same range.
     */
    public FadeTransition(PositionInterpolator interpolator, boolean reversed) {
        setStartAndEndPositions(interpolator.getStartAtPosition(), interpolator.getEndAtPosition());
        mReversed = reversed;
    }

    public FadeTransition reversed() {
        // The copy is always reversed, whatever this instance's flag.
        return new FadeTransition(getInterpolator(), true);
    }

    @Override
    public void onTransition(View page, float position,
                             float interpolatedPosition, float positionOffsetPixels) {
        if (page != null) {
            // The sign is ignored, so motion either way fades alike: -0.3 gives alpha 0.7, or 0.3
            // when reversed.
            float alpha = Math.abs(interpolatedPosition);

            if (!mReversed) {
                alpha = 1.0f - alpha;
            }

            page.setAlpha(alpha);
        }
    }
}
