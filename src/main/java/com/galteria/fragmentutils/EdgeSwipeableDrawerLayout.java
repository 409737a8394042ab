/*
 * Drawer layout that acts only on horizontal swipes starting in an edge band 4% of its width wide.
 * Its size goes to an EdgeSwipeDetector on each change, and touch handling requires both the
 * detector and the parent class to accept an event.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EdgeSwipeableDrawerLayout extends LowSlopDrawerLayout {

    private static final boolean DEBUG = false;

    private EdgeSwipeDetector mEdgeSwipeDetector = null;

    public EdgeSwipeableDrawerLayout(Context context) {
        this(context, null);
    }

    public EdgeSwipeableDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EdgeSwipeableDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        // Horizontal axis with a band fraction of 0.04; a 720 px wide layout gets a 28.8 px band.
        mEdgeSwipeDetector = new EdgeSwipeDetector(EdgeSwipeDetector.Horizontal, 0.04f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Without this the detector would classify touches against a zero size.
        mEdgeSwipeDetector.setWidth(w);
        mEdgeSwipeDetector.setHeight(h);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Both calls run before their results are combined, so the detector and the parent class
        // each see every event and keep their own gesture state.
        boolean detector = mEdgeSwipeDetector.onInterceptTouchEvent(ev);
        boolean intercept = super.onInterceptTouchEvent(ev);

        return detector && intercept;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Because of the short-circuit, the parent class receives an event only when the detector
        // returns true.
        return mEdgeSwipeDetector.onTouchEvent(ev) && super.onTouchEvent(ev);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
