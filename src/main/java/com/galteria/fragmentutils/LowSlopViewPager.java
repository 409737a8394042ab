package com.galteria.fragmentutils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager whose touch slop, target-page truncator and drag multiplier can be changed at runtime,
 * with defaults set in each constructor.
 */
public class LowSlopViewPager extends DisableableViewPager {

    private int mTouchSlop;
    private float mTargetPageTruncator;
    private float mDragMultiplier;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    public LowSlopViewPager(Context context) {
        super(context);
        // This must be super.getTouchSlop(): getTouchSlop() is overridden here and would return
        // the still-unset field, 0.
        mTouchSlop = super.getTouchSlop();
        mTargetPageTruncator = 0.1f;
        mDragMultiplier = 1.5f;
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public LowSlopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keep these defaults identical to the ones in the other constructor.
        mTouchSlop = super.getTouchSlop();
        mTargetPageTruncator = 0.1f;
        mDragMultiplier = 1.5f;
    }

    @Override
    public int getTouchSlop() {
        return mTouchSlop;
    }

    public void setTouchSlop(int touchSlop) {
        // No range check; the value is used as given.
        mTouchSlop = touchSlop;
    }

    @Override
    protected float getTargetPageTruncator() {
        return mTargetPageTruncator;
    }

    public void setTargetPageTruncator(float targetPageTruncator) {
        mTargetPageTruncator = targetPageTruncator;
    }

    @Override
    public float getDragMultiplier() {
        return mDragMultiplier;
    }

    public void setDragMultiplier(float dragMultiplier) {
        mDragMultiplier = dragMultiplier;
    }
}
