/*
 * Shrinks a view as it moves away from position 0. The scale is 1 at position 0 and falls linearly
 * to the minimum scale at |position| 1, on both axes.
 */
package com.galteria.fragmentutils;

import android.view.View;

public class ScaleTransition extends Transition {

    private float mScaleMin;

    public static ScaleTransition STANDARD = new ScaleTransition(.9f, 0f, .7f);

    public ScaleTransition(float minScale) {
        mScaleMin = minScale;
    }

    public ScaleTransition(float scaleMin, float startAtPosition, float endAtPosition) {
        super(startAtPosition, endAtPosition);
        mScaleMin = scaleMin;
    }

    public ScaleTransition() {
    }

    @Override
    public void onTransition(View subView, float uninterpolatedPosition, float position, float positionOffsetPixels) {
        // With STANDARD's 0.9 minimum, position 0.5 gives v 0.5 and scale 0.9 + 0.1*0.5 = 0.95.
        float v =  1f - Math.abs(position);
        float scale = (mScaleMin  + (1 - mScaleMin) * v);
        subView.setScaleX(scale);
        subView.setScaleY(scale);
    }

}
