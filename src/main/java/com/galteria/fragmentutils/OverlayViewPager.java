package com.galteria.fragmentutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager that never handles touch itself, so pages change only through code.
 */
public class OverlayViewPager extends DisableableViewPager {
    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    public OverlayViewPager(Context context) {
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
    public OverlayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterView(View centerView) {
        mCenterView = centerView;
    }

    private View mCenterView;

    private boolean isPagingEnabled = true;
    private boolean intercepting = false;


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so touches still reach the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Never consumes touches, so they pass back up to the parent.
        return false;
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    @Override
    public int getBaseSettleDuration() {
        // Settling takes three times the base duration; a base of 200 gives 600.
        return super.getBaseSettleDuration() * 3;
    }
}
