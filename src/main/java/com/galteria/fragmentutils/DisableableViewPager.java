package com.galteria.fragmentutils;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.galteria.util.ALog;

import java.lang.reflect.Field;

/**
 * Pager whose feel subclasses tune through hooks: the touch slop a drag must pass, the fraction
 * of a page a released drag must pass to turn it, a multiplier on the finger's travel, the base
 * settle time and the scroller that animates settling.
 */
public class DisableableViewPager extends StockViewPager {

    /**
     * ViewPager's settle time for one page when there is no fling speed to follow.
     */
    private static final int BASE_SETTLE_DURATION = 200;

    // ViewPager keeps its slop and scroller private; they are set through these.
    private static final Field sTouchSlop = viewPagerField("mTouchSlop");
    private static final Field sScroller = viewPagerField("mScroller");

    private final int mDefaultTouchSlop;
    private final Matrix mDragMatrix = new Matrix();
    private int mScrollState = SCROLL_STATE_IDLE;
    private float mDownX;

    public DisableableViewPager(Context context) {
        this(context, null);
    }

    public DisableableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        // The same ease-out curve ViewPager uses: 1 - (1 - t)^5.
        setPagerField(sScroller, getScroller(new DecelerateInterpolator(2.5f)));
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
            }
        });
    }

    public int getTouchSlop() {
        return mDefaultTouchSlop;
    }

    /**
     * Fraction of a page a released drag must have passed for the page to turn. ViewPager alone
     * turns at 0.6 of a page, or on a fling.
     */
    protected float getTargetPageTruncator() {
        return 0.6f;
    }

    /**
     * Pages move this many pixels for each pixel the finger travels.
     */
    public float getDragMultiplier() {
        return 1f;
    }

    /**
     * Settle time for one page; the pager's other settle times scale with it.
     */
    public int getBaseSettleDuration() {
        return BASE_SETTLE_DURATION;
    }

    /**
     * The scroller that animates settling, built once in the constructor.
     */
    public Scroller getScroller(Interpolator interpolator) {
        return new Scroller(getContext(), interpolator) {
            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                super.startScroll(startX, startY, dx, dy,
                        duration * getBaseSettleDuration() / BASE_SETTLE_DURATION);
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MotionEvent event = toDragEvent(ev);
        boolean intercept = super.onInterceptTouchEvent(event);
        event.recycle();
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP
                && mScrollState == SCROLL_STATE_DRAGGING;
        final int page = getCurrentItem();
        // Pages the finger dragged, e.g. 0.25 a quarter page towards the next.
        final float dragged = (mDownX - ev.getX()) * getDragMultiplier()
                / (getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin());

        MotionEvent event = toDragEvent(ev);
        boolean handled = super.onTouchEvent(event);
        event.recycle();

        // ViewPager kept the page: turn it anyway when the drag passed the truncator.
        if (released && getCurrentItem() == page && Math.abs(dragged) >= getTargetPageTruncator()) {
            setCurrentItem(dragged > 0 ? page + 1 : page - 1, true);
        }
        return handled;
    }

    /**
     * A copy of the event with the travel along the paging axis scaled by the drag multiplier
     * from where the finger went down. A down also applies the current touch slop.
     */
    private MotionEvent toDragEvent(MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setPagerField(sTouchSlop, getTouchSlop());
            mDownX = event.getX();
        }
        mDragMatrix.setScale(getDragMultiplier(), 1f, mDownX, 0f);
        event.transform(mDragMatrix);
        return event;
    }

    private void setPagerField(Field field, Object value) {
        if (field == null) {
            return;
        }
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            ALog.e("Cannot set ViewPager.%s", e, field.getName());
        }
    }

    private static Field viewPagerField(String name) {
        try {
            Field field = ViewPager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            ALog.e("ViewPager has no field %s", e, name);
            return null;
        }
    }
}
