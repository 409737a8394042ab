/*
 * A vertical pager that reacts only to swipes an EdgeSwipeDetector accepts. The view size is
 * handed to the detector on each size change, and touches are intercepted only when the detector
 * claims them and no drawer of the enclosing drawer layout is open. The pager's own scrolling sees
 * only the events the detector passes through.
 */
package com.galteria.experiments.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.galteria.fragmentutils.EdgeSwipeDetector;
import com.galteria.fragmentutils.EmbeddableDrawerLayout;
import com.galteria.fragmentutils.LowSlopVerticalViewPager;

/**
 *
 * This is a custom vertical view pager which supports swipe gesture detection at the edges
 * of the {@link EdgeSwipeableVerticalViewPager} view.
 *
 */
public class EdgeSwipeableVerticalViewPager extends LowSlopVerticalViewPager {
    private static final boolean DEBUG = false;
    private EdgeSwipeDetector mEdgeSwipeDetector = null;

    public EdgeSwipeableVerticalViewPager(Context context) {
        this(context, null);
    }

    public EdgeSwipeableVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mEdgeSwipeDetector = new EdgeSwipeDetector(EdgeSwipeDetector.Vertical, 0.04f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The detector needs the current size to locate the edges, so both dimensions are
        // refreshed on every size change.
        mEdgeSwipeDetector.setHeight(h);
        mEdgeSwipeDetector.setWidth(w);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The grandparent is checked, so the drawer layout is expected two levels up. When either
        // drawer is open, the pager declines the event so the drawer keeps the gesture.
        ViewParent parentView = getParent().getParent();
        if (parentView instanceof EmbeddableDrawerLayout) {
            // check if drawers are open
            EmbeddableDrawerLayout drawerLayout = (EmbeddableDrawerLayout) parentView;
            boolean leftOpen = drawerLayout.isDrawerOpen(Gravity.START);
            boolean rightOpen = drawerLayout.isDrawerOpen(Gravity.END);
            if (leftOpen || rightOpen) {
                return false;
            }
        }
        if (mEdgeSwipeDetector.onInterceptTouchEvent(ev)) {
            // super is still fed the event so the pager's drag tracking starts, but its return
            // value is ignored and the event is always claimed here.
            super.onInterceptTouchEvent(ev);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mEdgeSwipeDetector.onTouchEvent(ev)) {
            super.onTouchEvent(ev);
        }

        // The event is always consumed, even when the detector rejects it and the pager does not
        // move.
        return true;
    }

    @Override
    public Scroller getScroller(final Interpolator defaultInterpolator) {
        return new Scroller(getContext(), defaultInterpolator);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
