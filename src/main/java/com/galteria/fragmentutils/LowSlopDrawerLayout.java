/*
 * Tunes the drawer layout to start drags with almost no finger movement: it reports a very large
 * sensitivity and gives each drawer a drag callback whose minimum required travel distance is .01.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.util.AttributeSet;

public class LowSlopDrawerLayout extends EmbeddableDrawerLayout {


    public LowSlopDrawerLayout(Context context) {
        super(context);
    }

    public LowSlopDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LowSlopDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public float getSensitivity() {
        // big number to make this _REALLY_ sensitive
        return 10000;
    }

    @Override
    public ViewDragCallback createViewDragCallback(int gravity) {
        // The gravity goes to the base callback unchanged; only the travel threshold differs from
        // the default callback.
        return new LowSlopViewDragCallback(gravity);
    }

    private class LowSlopViewDragCallback extends ViewDragCallback {
        public LowSlopViewDragCallback(int gravity) {
            super(gravity);
        }

        @Override
        public float getMinimumRequiredTravelDistance() {
            return .01f;
        }
    }
}
