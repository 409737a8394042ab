/*
 * Checks, on a 320 by 320 area, which touches EdgeSwipeDetector claims: the intercept and touch
 * handlers are called directly with synthetic events, and each test asserts the boolean they
 * return.
 */
package com.galteria.fragmentutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EdgeSwipeDetectorTest {

    /**
     * Down and event times are both zero and the meta state is empty, so events differ only in
     * action and position.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Each test gets a fresh detector built with Horizontal and 0.04f, sized before any event is
     * fed to it.
     */
    private static EdgeSwipeDetector detector() {
        EdgeSwipeDetector detector = new EdgeSwipeDetector(EdgeSwipeDetector.Horizontal, 0.04f);
        detector.setWidth(320);
        detector.setHeight(320);
        return detector;
    }

    @Test
    public void downOnTheLeftRimIsTakenAndConfirmedByAMoveInward() {
        EdgeSwipeDetector detector = detector();
        assertTrue(detector.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 2, 160)));
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 2, 160)));
        // A move back outward to x=1 is not handled, while the next move 38 px inward is.
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 1, 160)));
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 40, 170)));
        // The up is still intercepted, but a move after it is not, so the gesture ends with the
        // up.
        assertTrue(detector.onInterceptTouchEvent(event(MotionEvent.ACTION_UP, 40, 170)));
        assertFalse(detector.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 40, 170)));
    }

    @Test
    public void downOnTheUpperPartOfTheLeftRimIsTaken() {
        EdgeSwipeDetector detector = detector();
        assertTrue(detector.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 19, 88)));
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 19, 88)));
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 60, 88)));
    }

    @Test
    public void downInTheMiddleOrOnTheVerticalRimIsLeftAlone() {
        EdgeSwipeDetector detector = detector();
        assertFalse(detector.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 160)));
        // After an unclaimed down, the following move is not handled either.
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 160)));
        // x=160, y=318 is two pixels above the bottom edge, and a Horizontal detector does not
        // take it.
        assertFalse(detector.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 318)));
    }
}
