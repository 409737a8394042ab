/*
 * Makes an AbsListView scroll like a pager, always coming to rest with one row aligned to its top
 * padding. While attached as the list's touch listener, it lets the list scroll freely during a
 * drag and feeds each event to a VelocityTracker. It also remembers the row nearest the top when
 * the gesture began. On release it smooth-scrolls to the nearest row, or one row further in the
 * direction of the fling when the drag has not yet reached another row. A GestureDetector spots
 * single taps, which go to an optional click listener instead of snapping.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;

import com.galteria.util.ALog;

public class ListPager implements View.OnTouchListener {

  /**
   * Non-null only from the first down or move event of a gesture until its up or cancel; its being
   * null is what marks the start of a new gesture.
   */
  private VelocityTracker mVelocityTracker;
  private boolean mEnabled;
  private GestureDetector mGestureDetector;
  private View.OnClickListener mOnClickListener = null;

  /**
   * Row index from getCurrentPosition when the gesture began; pageScroll steps a row only if the
   * nearest row is still this one.
   */
  private int mStartPage;

  private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      ALog.d("Single tap up.");
      if (mOnClickListener != null) {
        // The list view itself, not the view passed to onTouch, is handed to the click listener.
        mOnClickListener.onClick(ListPager.this.mListView);
      }
      return true;
    }
  };
  private AbsListView mListView;

  public ListPager(final Context context, AbsListView listView, boolean enabled) {
    mListView = listView;
    mEnabled = enabled;
    mGestureDetector = new GestureDetector(context, mGestureListener);
    if (enabled) {
      // With enabled false no listener is installed, so the list keeps its own touch handling
      // until enable is called.
      listView.setOnTouchListener(this);
    }
  }

  public ListPager(final Context context, AbsListView listView) {
    this(context, listView, false);
  }

  public void enable() {
    mListView.setOnTouchListener(this);
    mEnabled = true;
  }

  public void disable() {
    // Clears whatever touch listener the list has, even one that was set by other code.
    mListView.setOnTouchListener(null);
    mEnabled = false;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  @Override
  public boolean onTouch(View v, MotionEvent e) {
    boolean result = false;
    final int action = e.getAction();
    // Every event, down included, must reach the detector so that on up it can tell a tap; on up
    // its result is true when onSingleTapUp ran.
    final boolean singleTap = mGestureDetector.onTouchEvent(e);
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE: {
        // A move counts too, so a gesture whose down was never seen still gets a tracker and a
        // start row.
        if (mVelocityTracker == null) {
          mVelocityTracker = VelocityTracker.obtain();
          mStartPage = getCurrentPosition();
        }
        mVelocityTracker.addMovement(e);
        break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        // An up or cancel with no tracked gesture is not consumed and goes to the list unchanged.
        if (mVelocityTracker != null) {
          mVelocityTracker.addMovement(e);
          ALog.d("Current position: %d", mListView.getFirstVisiblePosition());
          if (!singleTap) {
            // A cancel passes true, so it only settles on the nearest row and never steps on from
            // velocity.
            pageScroll(action == MotionEvent.ACTION_CANCEL);
          }
          mVelocityTracker.recycle();
          mVelocityTracker = null;
          // Only up and cancel are consumed; down and move return false so the list still scrolls
          // under the finger.
          result = true;
        }
        break;
      }
    }
    return result;
  }

  @SuppressWarnings("WeakerAccess")
  public int getCurrentPosition() {
    final View child = mListView.getChildAt(0);
    int offset = 0;
    if (child != null) {
      // Distance of the first visible child's top from the top padding; it is negative or zero
      // once the row has scrolled up.
      offset = child.getTop() - mListView.getPaddingTop();
    }
    int currentPosition = mListView.getFirstVisiblePosition();
    // A row scrolled more than half out of view yields to the next one: height 200 and top at -120
    // gives 120 > 100, so first visible 5 becomes 6.
    if (child != null && Math.abs(offset) > child.getHeight() / 2) {
      currentPosition++;
    }
    return currentPosition;
  }

  private void pageScroll(boolean stayOnPage) {
    // Units of 1 make the velocity pixels per millisecond.
    mVelocityTracker.computeCurrentVelocity(1);
    final float velocity = mVelocityTracker.getYVelocity();

    int currentPage = getCurrentPosition();
    int nextPage = currentPage;
    // Stepping happens only when the drag never reached another row: start 4, current 4, velocity
    // -1.5 gives 5; a positive velocity (finger moving down) gives 3.
    if (currentPage == mStartPage && !stayOnPage) {

      if (velocity > 0) {
        nextPage--;
      }
      if (velocity < 0) {
        nextPage++;
      }
    }

    ALog.d("Velocity: %f, Start page: %d, Current page: %d, Next page: %d", velocity, mStartPage,
        currentPage, nextPage);

    // The computed time is doubled before it is passed to the scroll.
    int scrollTime = computeScrollTime(nextPage, velocity) * 2;

    mListView.smoothScrollToPositionFromTop(nextPage, 0, scrollTime);
  }

  /**
   * Scroll time is the remaining distance over the speed, whichever way the finger moved. For
   * example, 300 px at 2 px/ms gives 150 ms. Results are raised to at least 150; a release at rest
   * takes 150.
   */
  private int computeScrollTime(int nextPage, float velocity) {
    int time;
    velocity = Math.abs(velocity);
    final View child = mListView.getChildAt(0);
    int offset = (child == null) ? 0 : child.getTop() - mListView.getPaddingTop();
    final int childHeight = (child == null) ? 0 : child.getHeight();
    int currentPosition;
    offset = Math.abs(offset);
    currentPosition = mListView.getFirstVisiblePosition();
    // Same row: only the offset remains. Going back: a full row plus the offset. Going forward:
    // the row minus the offset, so height 200, offset 60 at 0.5 px/ms gives 280 ms.
    if (currentPosition == nextPage) {
      time = (int) (offset / velocity);
    } else if (currentPosition > nextPage) {
      time = (int) ((childHeight + offset) / velocity);
    } else {
      time = (int) ((childHeight - offset) / velocity);
    }
    // A zero speed makes the float division infinite or NaN, so that result is discarded instead
    // of clamped.
    time = velocity == 0 ? 150 : Math.max(time, 150);
    ALog.d("Computing scroll. Current position: %d, offset: %d, nextPage: %d, time: %d",
        currentPosition, offset, nextPage, time);
    return time;
  }

  public void setOnClickListener(View.OnClickListener onClickListener) {
    mOnClickListener = onClickListener;
  }
}
