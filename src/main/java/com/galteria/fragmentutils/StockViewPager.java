package com.galteria.fragmentutils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Horizontal support ViewPager that takes no swipes while disabled, so a disabled pager changes
 * page only through setCurrentItem.
 */
public class StockViewPager extends ViewPager {

    public StockViewPager(Context context) {
        super(context);
    }

    public StockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
