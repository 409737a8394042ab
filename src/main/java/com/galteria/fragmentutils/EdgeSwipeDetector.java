/*
 * Decides from where a gesture starts whether to claim it as a swipe in from a screen edge. A host
 * view passes its size through setWidth and setHeight, then hands each event to
 * onInterceptTouchEvent and onTouchEvent in that order. A touch-down is sorted into one of four
 * possible directions and kept only if that direction lies on the configured axis. A later move in
 * that direction promotes it to a confirmed swipe. Both methods share the stored status and
 * touch-down point, and an up or cancel in the intercept path clears the status.
 */
package com.galteria.fragmentutils;

import android.graphics.PointF;
import android.support.annotation.IntDef;
import android.view.MotionEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class EdgeSwipeDetector {

    /**
     * Status values form a bitmask: the low four bits mark a possible swipe per direction, the
     * high four bits a confirmed one, and zero means the gesture is not claimed.
     */
    @SuppressWarnings("PointlessBitwiseExpression")
    private static final int NotEdgeSwiping             = 0b00000000;

    private static final int PossiblyEdgeSwipingDown    = 0b00000001;
    private static final int PossiblyEdgeSwipingUp      = 0b00000010;
    private static final int PossiblyEdgeSwipingRight   = 0b00000100;
    private static final int PossiblyEdgeSwipingLeft    = 0b00001000;

    /**
     * Union of the four possible bits, tested by maybeEdgeSwiping.
     */
    private static final int PossiblyEdgeSwiping        = 0b00001111;

    private static final int EdgeSwipingDown            = 0b00010000;
    private static final int EdgeSwipingUp              = 0b00100000;
    private static final int EdgeSwipingRight           = 0b01000000;
    private static final int EdgeSwipingLeft            = 0b10000000;

    /**
     * Union of the four confirmed bits, tested by isEdgeSwiping.
     */
    private static final int EdgeSwiping                = 0b11110000;

    /**
     * Axis passed to the constructor; it limits which possible statuses onInterceptTouchEvent
     * keeps.
     */
    public static final int Vertical = 0;
    public static final int Horizontal =1;

    @IntDef({ NotEdgeSwiping,

        PossiblyEdgeSwipingDown,
        PossiblyEdgeSwipingUp,
        PossiblyEdgeSwipingRight,
        PossiblyEdgeSwipingLeft,

        PossiblyEdgeSwiping,

        EdgeSwipingDown,
        EdgeSwipingUp,
        EdgeSwipingRight,
        EdgeSwipingLeft,

        EdgeSwiping })
    @Retention(RetentionPolicy.SOURCE)
    private @interface EdgeSwipeStatus{}

    @IntDef({Vertical, Horizontal})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EdgeSwipeDirection {}


    private @EdgeSwipeDirection final int mDirection;
    /**
     * Fraction of the width that forms the edge band; 0.04 with a width of 1000 gives a 40 px
     * band.
     */
    private final float mEdgeSwipeFraction;

    /**
     * Point of the latest touch-down, the reference for direction checks during moves and for
     * pinning the off-axis coordinate.
     */
    private PointF mInitialTouch = new PointF();
    private @EdgeSwipeStatus int mEdgeSwipeStatus = NotEdgeSwiping;

    /**
     * Both stay 0 until the setters run, so a touch classified before the first size report is
     * measured against a zero-sized area.
     */
    private float mWidth;
    private float mHeight;

    public EdgeSwipeDetector(@EdgeSwipeDirection int direction, float edgeSwipeFraction) {
        mDirection = direction;
        mEdgeSwipeFraction = edgeSwipeFraction;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public float getEdgeSwipeFraction() {
        return mEdgeSwipeFraction;
    }

    /**
     * Returns true for each event of a gesture whose touch-down was kept as a possible or
     * confirmed edge swipe, so the host can take the gesture over.
     */
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInitialTouch.set(ev.getX(), ev.getY());

            @EdgeSwipeStatus int status = getEdgeSwipeStatus(ev);

            // A status off the configured axis is dropped; for example, a possible up swipe on a
            // horizontal detector leaves the gesture unclaimed.
            if (mDirection == Vertical && maybeVerticalEdgeSwiping(status)) {
                mEdgeSwipeStatus = status;
            }
            else if (mDirection == Horizontal && maybeHorizontalEdgeSwiping(status)) {
                mEdgeSwipeStatus = status;
            }
            else {
                mEdgeSwipeStatus = NotEdgeSwiping;
            }
        }

        // Computed before the reset below, so the closing up or cancel event still reports the
        // gesture as claimed.
        final boolean hijack = mEdgeSwipeStatus != NotEdgeSwiping;

        // Clearing on up or cancel makes the next gesture start unclaimed until its own touch-down
        // is classified.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mEdgeSwipeStatus = NotEdgeSwiping;
        }

        return hijack;
    }

    /**
     * Returns true for the touch-down of a claimed gesture and once a move has confirmed the
     * swipe; an unclaimed gesture returns false at once.
     */
    public boolean onTouchEvent(final MotionEvent ev) {
        final boolean handled;

        if (mEdgeSwipeStatus == NotEdgeSwiping) {
            handled = false;
        }
        else {
            // After confirmation the possible bits are gone, so later events skip this block and
            // no further coordinates are pinned.
            if (maybeEdgeSwiping(mEdgeSwipeStatus)) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Stash the initial touch down coordinates.
                    mInitialTouch.set(ev.getX(), ev.getY());

                    return true;
                }
                else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Each case confirms only on movement in its own direction: a possible down
                    // swipe from y 20 confirms on a move to y 35 but not on a move back to y 10.
                    // The other coordinate is pinned to the touch-down value, so the event reads
                    // as a straight swipe.
                    switch (mEdgeSwipeStatus) {
                        case PossiblyEdgeSwipingDown: {
                            if (ev.getY() > mInitialTouch.y) {
                                ev.setLocation(mInitialTouch.x, ev.getY());

                                mEdgeSwipeStatus = EdgeSwipingDown;
                            }

                            break;
                        }

                        case PossiblyEdgeSwipingUp: {
                            if (ev.getY() < mInitialTouch.y) {
                                mEdgeSwipeStatus = EdgeSwipingUp;

                                ev.setLocation(mInitialTouch.x, ev.getY());
                            }

                            break;
                        }

                        case PossiblyEdgeSwipingRight: {
                            if (ev.getX() > mInitialTouch.x) {
                                mEdgeSwipeStatus = EdgeSwipingRight;

                                ev.setLocation(ev.getX(), mInitialTouch.y);
                            }

                            break;
                        }

                        case PossiblyEdgeSwipingLeft: {
                            if (ev.getX() < mInitialTouch.x) {
                                mEdgeSwipeStatus = EdgeSwipingLeft;

                                ev.setLocation(ev.getX(), mInitialTouch.y);
                            }

                            break;
                        }
                    }
                }
            }

            handled = isEdgeSwiping(mEdgeSwipeStatus);
        }

        return handled;
    }

    /**
     * Sorts a touch-down by its distance and angle from the point (width/2, width/2). With width
     * 1000 and fraction 0.04 the band is 40 px, so a touch counts as near an edge when it lies
     * more than 460 px from (500, 500).
     */
    private @EdgeSwipeStatus int getEdgeSwipeStatus(MotionEvent ev) {
        // Width of the edge band in pixels.
        final float edgeWidth = mWidth * mEdgeSwipeFraction;

        // Check if we're not in the "edge".
        final float sqdist = OlioMath.squaredDistance(mWidth / 2.0f, mWidth / 2.0f, ev.getX(), ev.getY());
        // Comparing squares avoids a square root; the test is equivalent to distance greater than
        // |width/2 − edgeWidth|.
        final boolean outsideNonEdgeSquaredDistance = sqdist > (edgeWidth - mWidth / 2.0f) * (edgeWidth - mWidth / 2.0f);

        // Above the bottom 240 px band a vertical detector takes any touch as a possible down
        // swipe; a horizontal one keeps its side sectors there.
        boolean outOfBounds = mDirection == Vertical && ev.getY() < (mHeight - 240 + edgeWidth);

        final @EdgeSwipeStatus int status;

        if (outOfBounds) {
            status = PossiblyEdgeSwipingDown;
        }
        else if (outsideNonEdgeSquaredDistance) {
            // An angle exactly on a sector boundary (45, 135, 225 or 315) passes none of the first
            // three tests and falls through to a possible down swipe.
            final float angle = OlioMath.angle(mWidth / 2.0f, mWidth / 2.0f, ev.getX(), ev.getY());

            if (angle > 315 || angle < 45) {
                status = PossiblyEdgeSwipingLeft;
            }
            else if (angle > 45 && angle < 135) {
                status = PossiblyEdgeSwipingUp;
            }
            else if (angle > 135 && angle < 225) {
                status = PossiblyEdgeSwipingRight;
            }
            else {
                status = PossiblyEdgeSwipingDown;
            }
        }
        else {
            // A touch inside the inner circle is never claimed.
            status = NotEdgeSwiping;
        }

        return status;
    }

    /**
     * Each of these bit tests is true when any of the named bits is set.
     */
    private static boolean maybeVerticalEdgeSwiping(@EdgeSwipeStatus int status) {
        return (status & (PossiblyEdgeSwipingDown | PossiblyEdgeSwipingUp)) != NotEdgeSwiping;
    }

    private static boolean maybeHorizontalEdgeSwiping(@EdgeSwipeStatus int status) {
        return (status & (PossiblyEdgeSwipingLeft | PossiblyEdgeSwipingRight)) != NotEdgeSwiping;
    }

    private static boolean maybeEdgeSwiping(@EdgeSwipeStatus int status) {
        return (status & PossiblyEdgeSwiping) != NotEdgeSwiping;
    }

    private static boolean isEdgeSwiping(@EdgeSwipeStatus int status) {
        return (status & EdgeSwiping) != NotEdgeSwiping;
    }
}
