package com.galteria.fragmentutils;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The notification drawer's pager: action list, stream, dismiss action. A single tap anywhere on
 * it, but for one a child keeps from interception, is the pager's own (its pages' views get a
 * cancel) and goes to the current page when that page is a {@link GlobalTapListener}, and an
 * {@link ActionAdapter} decides the order its pages are drawn in.
 */
public class StreamViewPager extends StockViewPager implements StandardizedViewPager {

    private GestureDetector mTapDetector;
    private boolean mTapped;
    private boolean mInterceptDisallowed;

    public StreamViewPager(Context context) {
        this(context, null);
    }

    public StreamViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Fragment page = !mInterceptDisallowed && getCount() > 0 ? getItem(getCurrentItem()) : null;
                if (page instanceof GlobalTapListener) {
                    ((GlobalTapListener) page).onGlobalTap();
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watched before the pages get the event, so a tap counts wherever it lands, unless a
        // child asked for no interception on its down (the dismiss-all button): that tap is the
        // child's alone.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInterceptDisallowed = false;
        }
        mTapped = mTapDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_UP;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The tap is the pager's: the views on its pages get a cancel instead of the up
        // (CallInfoFragment's click areas act on that cancel).
        return super.onInterceptTouchEvent(ev) || mTapped;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        mInterceptDisallowed |= disallowIntercept;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (getAdapter() instanceof ActionAdapter) {
            return ((ActionAdapter) getAdapter()).getItemDrawOrder(childCount, i);
        }
        return super.getChildDrawingOrder(childCount, i);
    }

    @Override
    public int getSizeInMotionDirection() {
        return getWidth();
    }

    @Override
    public Fragment getItem(int position) {
        return ((StandardizedFragmentPagerAdapter) getAdapter()).getItem(position);
    }

    @Override
    public int getCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }
}
