/*
 * Maps a signed position onto a signed fraction. The fraction is zero below the start threshold,
 * rises linearly up to the end threshold, and stays at full strength past it. The input's sign is
 * kept, so negative positions mirror positive ones.
 */
package com.galteria.fragmentutils;

import android.animation.TimeInterpolator;

public class PositionInterpolator implements TimeInterpolator {

    public static PositionInterpolator DEFAULT_INTERPOLATOR = new PositionInterpolator(0, 1f);
    private float mStartAtPosition;
    private float mEndAtPosition;

    /**
     * Constructor that creates an range-trimmed identity interpolator.
     *
     * @param startAtPosition position below which the interpolation is 0
     * @param endAtPosition position above which the interpolation is fully applied
     */
    public PositionInterpolator(float startAtPosition, float endAtPosition) {
        if (startAtPosition > endAtPosition) {
            throw new RuntimeException(
                    "PositionInterpolator's startAtPosition ("
                            + startAtPosition
                            + ") cannot be after its endAtPosition ("
                            + endAtPosition
                            + ")");
        }
        mStartAtPosition = startAtPosition;
        mEndAtPosition = endAtPosition;
    }

    public float getStartAtPosition() {
        return mStartAtPosition;
    }

    public float getEndAtPosition() {
        return mEndAtPosition;
    }

    @Override
    public float getInterpolation(float input) {
        float absInput = Math.abs(input);

        // handle out-of-range inputs

        float result;
        // Example with start 0.2 and end 0.6: input -0.4 gives range 0.4, percentage (0.4-0.2)*2.5
        // = 0.5, and result -0.5. Input 0.1 gives 0, and input 0.8 gives 1.
        if (absInput < mStartAtPosition) {
            result = 0;
        } else if (absInput > mEndAtPosition) {
            result = Math.signum(input);
        } else {
            float range = mEndAtPosition - mStartAtPosition;
            float percentage = (absInput - mStartAtPosition) * (1/range);
            result = Math.signum(input) * percentage;
        }
        return result;
    }

}
