package com.galteria.fragmentutils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galteria.util.ALog;

/**
 * Control Gesture detector that will analyze all the gestures / motions
 * made and will decide what actions to be performed on the watch depending
 * on them
 * <p/>
 * So ControlGestureDetector is a class that check the users gesture (swipe ,tap ,...)
 */
public class ControlGestureDetector implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private GestureListener gestureListener;

    private ControlGestureListener mControlGestureListener;

    /**
     * The listener may be null; gestures are then detected but dropped.
     */
    public ControlGestureDetector(Context context,
                                  ControlGestureListener controlGestureListener) {
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        mControlGestureListener = controlGestureListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result, so the touch is consumed only when a gesture callback
        // returns true.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * private inner class that receives the detected gesture and calls the ControlGestureListener
     * with the gesture type (swipeRight..)
     * 
     * It calculates the difference between the down point and up point of the user
     * so the listener can handle the users gesture 
     * 
     */

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // This must return true. Otherwise onTouch returns false for ACTION_DOWN and the view
            // receives none of the later events needed for flings or taps.
            return true;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after a double tap has been ruled out, so onTap arrives with a short
            // delay.
            onTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            
            // The dominant axis decides the direction. For example, dx 120 and dy -40 is a right
            // swipe. Equal components count as vertical, and every fling, however short,
            // dispatches a swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (diffX > 0) {
                    // swipe right
                    ALog.i("swipe right");
                    onSwipeRight();
                } else {
                    // swipe left
                    ALog.i("swipe left");
                    onSwipeLeft();
                }
                
            } else {
                if (diffY > 0) {
                    // swipe down
                    ALog.i("swipe down");
                    onSwipeDown();
                } else {
                    //swipe up
                    ALog.i("swipe up");
                    onSwipeUp();
                }
            }
            
            // Every fling is reported as handled.
            return true;
        }

    }

    /**
     * on swipe right action is called on right swipe
     */

    private void onSwipeRight() {
        // All dispatchers ignore a null listener.
        if (mControlGestureListener != null) {
            mControlGestureListener.onSwipeRight();
        }
    }

    /**
     * on swipe left action is called on left swipe
     */
    private void onSwipeLeft() {
        if (mControlGestureListener != null) {
            mControlGestureListener.onSwipeLeft();
        }
    }

    /**
     * on swipe up action is called on up swipe
     */
    public void onSwipeUp() {
        if (mControlGestureListener != null) {
            mControlGestureListener.onSwipeUp();
        }
    }

    /**
     * on swipe down action is called on down swipe
     */
    public void onSwipeDown() {
        if (mControlGestureListener != null) {
            mControlGestureListener.onSwipeDown();
        }
    }
    /**
     * on tap action is called on tap
     */
    private void onTap() {
    	if(mControlGestureListener != null) {
    		mControlGestureListener.onTap();
    	}
    }
    

}
