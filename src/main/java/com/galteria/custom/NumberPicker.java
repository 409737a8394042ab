/*
 * Keeps a current value, a range and a sub-row pixel offset, and draws the rows from them. Touch
 * events and Scroller frames both feed pixel deltas into scrollRows, which moves the offset and
 * steps the value with wrap-around. A finger drag moves the rows directly. Releasing the finger
 * either starts a fling, whose frames computeScroll feeds in, or a short snap scroll. When a fling
 * ends it also hands over to the snap, which settles the offset on a whole row. Scroll state
 * changes go to an optional listener.
 */
package com.galteria.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Vertical number wheel: the value sits in the middle row between its neighbours. A drag or a
 * fling turns it, dragging down to smaller values; it wraps from the maximum to the minimum and
 * back, and always comes to rest on a whole row.
 */
public class NumberPicker extends View {

    public interface Formatter {
        String format(int value);
    }

    /**
     * Told when the wheel starts or stops moving: 0 idle, 1 dragged by a finger, 2 flinging.
     */
    public interface OnScrollListener {
        void onScrollStateChange(NumberPicker view, int scrollState);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    private static final int SCROLL_STATE_FLING = 2;

    /**
     * Also sets the measured height, in font-spacing rows, and the row height used in drawing and
     * scrolling.
     */
    private static final int VISIBLE_ROWS = 3;
    private static final int SNAP_DURATION = 300;
    private static final float DEFAULT_TEXT_SIZE_SP = 24;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumFlingVelocity;
    private final int mMaximumFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private Formatter mFormatter;
    private OnScrollListener mOnScrollListener;
    private int mScrollState = SCROLL_STATE_IDLE;

    private int mMinValue;
    private int mMaxValue;
    private int mValue;
    /** How far the rows sit below their rest position, within half a row either way. */
    private float mOffset;
    private float mDownY;
    private float mLastY;
    /**
     * Scroller position at the previous frame; the fling and the snap both start their scrolls at
     * 0, so it is reset to 0 with each.
     */
    private int mLastScrollerY;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, null, true);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        setValue(mValue);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        setValue(mValue);
    }

    /**
     * Shows value, held within the minimum and maximum.
     */
    public void setValue(int value) {
        // Clamps to the range: with min 1 and max 10, 15 becomes 10 and -3 becomes 1. If min is
        // above max, the result is min.
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        invalidate();
    }

    public int getValue() {
        return mValue;
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        // The measured width depends on the formatted minimum and maximum, so a new formatter
        // needs a new layout.
        requestLayout();
        invalidate();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    /**
     * The paint the values are drawn with, for subclasses that style them.
     */
    protected Paint getTextPaint() {
        return mTextPaint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling or snap, so the finger takes over from wherever the rows
                // are.
                mScroller.forceFinished(true);
                mDownY = y;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // No scrolling until the finger passes the touch slop; resetting mLastY there
                // keeps the slop distance from showing as a jump.
                if (mScrollState != SCROLL_STATE_TOUCH_SCROLL && Math.abs(y - mDownY) > mTouchSlop) {
                    mLastY = y;
                    setScrollState(SCROLL_STATE_TOUCH_SCROLL);
                }
                if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // A positive dy (finger moving down) pushes rows down, which steps to smaller
                    // values in scrollRows.
                    scrollRows(y - mLastY);
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The 1000 gives pixels per second, capped at the system's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                int velocity = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // Only a real drag can fling; a tap or a slow release goes straight to snapping.
                if (mScrollState == SCROLL_STATE_TOUCH_SCROLL && Math.abs(velocity) > mMinimumFlingVelocity) {
                    mLastScrollerY = 0;
                    // The fling starts at 0 with bounds wide enough that they do not stop it; only
                    // the deltas between frames are used.
                    mScroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    setScrollState(SCROLL_STATE_FLING);
                    postInvalidateOnAnimation();
                } else {
                    snapToRow();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs as part of each redraw; both the fling and the snap advance here until the Scroller
        // reports no more movement.
        if (!mScroller.computeScrollOffset()) {
            return;
        }
        int y = mScroller.getCurrY();
        scrollRows(y - mLastScrollerY);
        mLastScrollerY = y;
        // When a fling ends, the snap takes over. The snap sets the state to idle, so its own end
        // does not snap again.
        if (mScroller.isFinished() && mScrollState == SCROLL_STATE_FLING) {
            snapToRow();
        }
        postInvalidateOnAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width fits the wider of the two formatted range ends; other values are not measured.
        int width = (int) Math.ceil(Math.max(mTextPaint.measureText(format(mMinValue)),
                mTextPaint.measureText(format(mMaxValue)))) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(VISIBLE_ROWS * mTextPaint.getFontSpacing())
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float row = getRowHeight();
        final float x = getWidth() / 2f;
        // Baseline of the middle row, with the text centred on the row's middle.
        final float y = getHeight() / 2f + mOffset - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // With 3 visible rows, i runs from -2 to 2. The extra row on each side is drawn so that
        // rows sliding in under the offset are never blank.
        for (int i = -VISIBLE_ROWS / 2 - 1; i <= VISIBLE_ROWS / 2 + 1; i++) {
            canvas.drawText(format(wrap(mValue + i)), x, y + i * row, mTextPaint);
        }
    }

    private void scrollRows(float dy) {
        final float row = getRowHeight();
        mOffset += dy;
        // Keeps the offset within half a row. For example, with a 60 px row, an offset of 35
        // becomes -25 and the value steps down by one.
        while (mOffset > row / 2) {
            mOffset -= row;
            mValue = wrap(mValue - 1);
        }
        while (mOffset < -row / 2) {
            mOffset += row;
            mValue = wrap(mValue + 1);
        }
        invalidate();
    }

    private void snapToRow() {
        mLastScrollerY = 0;
        // Scrolls back by the rounded offset; an offset of 12.4 px gives a 12 px snap over 300 ms,
        // leaving 0.4. The state reads idle while this runs.
        mScroller.startScroll(0, 0, 0, Math.round(-mOffset), SNAP_DURATION);
        setScrollState(SCROLL_STATE_IDLE);
        postInvalidateOnAnimation();
    }

    private void setScrollState(int scrollState) {
        // The listener hears only real changes, not repeated states.
        if (mScrollState == scrollState) {
            return;
        }
        mScrollState = scrollState;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChange(this, scrollState);
        }
    }

    private float getRowHeight() {
        // The floor of 1 px keeps the loops in scrollRows finite before layout, when the height is
        // still 0.
        return Math.max(1f, (float) getHeight() / VISIBLE_ROWS);
    }

    private int wrap(int value) {
        final int span = mMaxValue - mMinValue + 1;
        // The double modulo handles negatives. With range 1–12, 0 gives (-1 % 12 + 12) % 12 = 11,
        // so it wraps to 12; 13 gives 0, so it wraps to 1.
        return mMinValue + ((value - mMinValue) % span + span) % span;
    }

    private String format(int value) {
        return mFormatter != null ? mFormatter.format(value) : String.valueOf(value);
    }
}
