/*
 * A frame layout that watches touches passing to its children and fires a long click after two
 * seconds of holding without moving more than 13 px on either axis. The watch runs only after
 * setLongTouchEnableOverride(true). onInterceptTouchEvent starts a delayed runnable on touch down
 * and cancels it on movement, lift or cancel. Once the runnable has fired, the rest of the gesture
 * is intercepted. Separately, on views narrower than 320 px, every touch's x is scaled by 276/320
 * before dispatch.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.galteria.util.ALog;

import java.util.concurrent.TimeUnit;

public class TouchForwarder extends FrameLayout {
    private static final boolean FEATURE_LONG_PRESS_ENABLED = true;

    /**
     * 2000 ms of holding before the long click runs.
     */
    private static final long LONG_TOUCH_MINIMUM_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(2);
    /**
     * Compared per axis in pixels. A move from (100, 100) to (110, 115) gives dy = 15 > 13 and
     * cancels the long touch.
     */
    private static final float CLICK_MAX_DISTANCE = 13.0f;
    /**
     * mTriggered holds whether performLongClick reported the click as handled. mCanceled marks a
     * gesture whose movement has already stopped the timer.
     */
    boolean mTriggered;
    boolean mInterceptDisallowed;
    boolean mCanceled;
    float mTouchInitialX;
    float mTouchInitialY;
    boolean mLongTouchEnableOverride;
    boolean mDisableLongTouch;
    /**
     * Rechecks both flags when it runs, because they may change during the two-second wait.
     */
    private Runnable mLongClickDispatcher = new Runnable() {
        @Override
        public void run() {
            if (isFeatureEnabled() && !mDisableLongTouch) {
                mTriggered = performLongClick();
            }
        }
    };

    public TouchForwarder(Context context) {
        super(context);
    }

    public TouchForwarder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchForwarder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turning the feature off drops a pending long click. getHandler is null while the view is not
     * attached, and the removal is skipped then.
     */
    public void setLongTouchEnableOverride(boolean enable) {
        mLongTouchEnableOverride = enable;
        if (!enable && getHandler() != null) {
            getHandler().removeCallbacks(mLongClickDispatcher);
        }
    }

    /**
     * Clears any pending long click whichever way the flag is set.
     */
    public void setDisableLongTouch(boolean disable) {
        mDisableLongTouch = disable;
        if (getHandler() != null) {
            getHandler().removeCallbacks(mLongClickDispatcher);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Narrow screens: scale x from a 320 px width down to 276 px
        if (getWidth() < 320) {
            float sourceWidth = 320f;
            float targetWidth = 276f;

            // For example, x = 160 becomes 160 × 276 / 320 = 138, and y is untouched. The event is
            // changed in place before the children see it.
            float x = ev.getX() * targetWidth / sourceWidth;
            float y = ev.getY();

            ev.setLocation(x, y);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // When long touch is off, mInterceptDisallowed is recorded here. When it is on, a child
        // that takes the gesture ends the pending long press, since this view then sees none of
        // the gesture's later events, the lift included.
        if (isFeatureEnabled()) {
            if (disallowIntercept && getHandler() != null) {
                getHandler().removeCallbacks(mLongClickDispatcher);
            }
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        } else {
            ALog.d("disallow intercept %s", disallowIntercept ? "requested" : "relieved");
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
            mInterceptDisallowed = disallowIntercept;
        }
    }

    /**
     * While the feature is off, interception is left entirely to FrameLayout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (!isFeatureEnabled()) {
            result = super.onInterceptTouchEvent(ev);
        } else {
            int action = ev.getActionMasked();
            // When a child has claimed the gesture, only the lift or cancel is acted on. It clears
            // a fired long click's flags or drops the timer, then releases the claim.
            if (mInterceptDisallowed) {
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    ALog.d("Up or Cancel received relieving touch");
                    if (mTriggered) {
                        mCanceled = false;
                        mTriggered = false;
                    } else {
                        getHandler().removeCallbacks(mLongClickDispatcher);
                    }
                    mInterceptDisallowed = false;
                } else {
                    ALog.d("Intercept disallowed, ignoring");
                }
                result = super.onInterceptTouchEvent(ev);
            } else if (mDisableLongTouch) {
                ALog.d("Long touch disabled, cleaning up if cancel or up");
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    if (mTriggered) {
                        mCanceled = false;
                        mTriggered = false;
                    } else {
                        getHandler().removeCallbacks(mLongClickDispatcher);
                    }

                    mInterceptDisallowed = false;
                }
            } else {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Start the long touch timer on touch down
                        ALog.d("Touch down, starting long touch timer");
                        // Resetting both flags here starts each gesture fresh, whatever the last
                        // gesture left behind.
                        mTriggered = false;
                        mCanceled = false;
                        mTouchInitialX = ev.getX();
                        mTouchInitialY = ev.getY();
                        getHandler().postDelayed(mLongClickDispatcher,
                                LONG_TOUCH_MINIMUM_DURATION_MILLIS);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Once the long click has fired, returning true intercepts the lift. The
                        // child then receives ACTION_CANCEL in its place and does not finish a
                        // click.
                        if (mTriggered) {
                            ALog.d("Triggered already, just ignoring");
                            mCanceled = false;
                            mTriggered = false;
                            return true;
                        } else {
                            // Kill the timer
                            ALog.d("Touch up, canceling long touch");
                            getHandler().removeCallbacks(mLongClickDispatcher);
                            mInterceptDisallowed = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!mCanceled) {
                            if (mTriggered) {
                                ALog.d("Triggered already, just ignoring");
                                // Intercepts the rest of a gesture whose long click has already
                                // fired.
                                return true;
                            }
                            // Distance is measured from the down point, not from the previous
                            // move, so slow drift adds up.
                            if (Math.abs(ev.getX() - mTouchInitialX) > CLICK_MAX_DISTANCE || Math.abs(ev.getY() - mTouchInitialY) > CLICK_MAX_DISTANCE) {
                                ALog.d("Moved d(%.02f, %.02f), canceling long touch", Math.abs(ev.getX() - mTouchInitialX), Math.abs(ev.getY() - mTouchInitialY));

                                // Later moves are ignored until the next down resets this flag.
                                mCanceled = true;
                                getHandler().removeCallbacks(mLongClickDispatcher);
                            }
                        } else {
                            ALog.d("Canceled, just ignoring");
                        }
                        break;
                }
                result = super.onInterceptTouchEvent(ev);
            }
        }

        return result;
    }

    /**
     * The feature stays off until setLongTouchEnableOverride(true) is called, since the field
     * starts false.
     */
    private boolean isFeatureEnabled() {
        return mLongTouchEnableOverride;
    }
}
