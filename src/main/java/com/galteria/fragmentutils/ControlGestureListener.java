package com.galteria.fragmentutils;

/**
 * public interface to be implemented by the classes interested in listening to new gestures from the gesture detector
 */
public interface ControlGestureListener {
    /**
     * left swipe action
     */
    void onSwipeLeft();
    /**
     * right swipe action
     */
    void onSwipeRight();
    /**
     * up swipe action
     */
    void onSwipeUp();
    /**
     * down swipe action
     */
    void onSwipeDown();
    /**
     * tap action
     */
    void onTap();
}
