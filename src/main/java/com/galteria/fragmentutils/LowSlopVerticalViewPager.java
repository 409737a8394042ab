package com.galteria.fragmentutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Vertical pager with fixed tuning; unlike LowSlopViewPager, these values cannot be changed at
 * runtime.
 */
public class LowSlopVerticalViewPager extends VerticalViewPager {

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    public LowSlopVerticalViewPager(Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public LowSlopVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTouchSlop() {
        // Keeps the base pager's touch slop unchanged.
        return super.getTouchSlop();
    }

    @Override
    protected float getTargetPageTruncator() {
        // 0.1f matches the default in LowSlopViewPager.
        return 0.1f;
    }

    @Override
    public float getDragMultiplier() {
        // 1f, whereas LowSlopViewPager defaults to 1.5f.
        return 1f;
    }

    @Override
    public Scroller getScroller(Interpolator interpolator) {
        // Every page scroll uses a FixedSpeedScroller built with the given interpolator and 1000,
        // so changing that value alters all page animations here.
        return new FixedSpeedScroller(getContext(), interpolator, 1000);
    }
}
