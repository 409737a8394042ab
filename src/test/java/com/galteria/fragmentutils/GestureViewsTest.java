/*
 * Drives the library's gesture views and a NumberPicker with synthetic touch streams under
 * Robolectric, then checks where they come to rest. show makes a view the activity's content at an
 * exact size and idles the main looper, so the view is laid out before any touch. drag feeds a
 * slow straight drag through dispatchTouchEvent, and settle then steps the clock and calls
 * computeScroll so that scrolls and drawer animations finish. Two small adapters give the pagers
 * plain views, and one of them also hands out fragments that count global taps.
 */
package com.galteria.fragmentutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galteria.custom.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureViewsTest {

    /**
     * JUnit builds a new instance for each test, so each test has its own activity; every view
     * under test becomes its content view in turn.
     */
    private final Activity mActivity = Robolectric.setupActivity(Activity.class);

    @Test
    public void shortDragFromTheLeftRimOpensTheLeftDrawerButNotFromTheMiddle() {
        EdgeSwipeableDrawerLayout drawers = new EdgeSwipeableDrawerLayout(mActivity);
        drawers.addView(new FrameLayout(mActivity));
        View left = new FrameLayout(mActivity);
        // The left drawer is as wide as the layout, so once open it must cover all 320 px, as the
        // last two asserts check.
        drawers.addView(left, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        drawers.addView(new FrameLayout(mActivity),
                new DrawerLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        show(drawers, 320, 320);

        // A 100 px rightward drag that starts in the middle must leave the left drawer closed.
        drag(drawers, 160, 160, 260, 160);
        settle(drawers);
        assertFalse(drawers.isDrawerVisible(Gravity.LEFT));

        // 20 px, slowly: short of DrawerLayout's half a drawer, past LowSlopDrawerLayout's 0.01.
        drag(drawers, 2, 160, 22, 160);
        settle(drawers);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        assertEquals(0, left.getLeft());
        assertEquals(320, left.getWidth());
    }

    @Test
    public void verticalDragTurnsTheTimeZonePagerAndHorizontalDoesNot() {
        LowSlopVerticalViewPager pager = new LowSlopVerticalViewPager(mActivity);
        pager.setAdapter(new ViewsAdapter(3));
        show(pager, 320, 320);

        // A 100 px horizontal drag leaves the vertical pager on page 0.
        drag(pager, 250, 160, 150, 160);
        assertEquals(0, pager.getCurrentItem());
        // A third of a page, without a fling: past the 0.1 truncator, short of ViewPager's 0.6.
        drag(pager, 160, 250, 160, 150);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tapOnTheDisabledStreamPagerReachesTheCurrentPage() {
        StreamViewPager pager = new StreamViewPager(mActivity);
        TapPagesAdapter adapter = new TapPagesAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(1);
        // The pager is disabled, yet the tap below must still reach the fragment for the current
        // item, 1.
        pager.setEnabled(false);
        show(pager, 320, 320);

        long down = SystemClock.uptimeMillis();
        // A 50 ms press and release at one spot, dispatched straight to the pager.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 160, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 160, 160, 0));

        // Only the page at the current item counts the tap; page 0 gets none.
        assertEquals(0, adapter.mPages[0].mTaps);
        assertEquals(1, adapter.mPages[1].mTaps);
    }

    @Test
    public void pickerDragWrapsWithinItsRangeAndReportsScrollStates() {
        NumberPicker picker = new NumberPicker(mActivity);
        // The range is 1 to 12 and the value sits at the top, so a drag of one row up must wrap
        // round to 1.
        picker.setMaxValue(12);
        picker.setMinValue(1);
        picker.setValue(12);
        final List<Integer> states = new ArrayList<>();
        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                states.add(scrollState);
            }
        });
        show(picker, 100, 300);

        // Up by one 100 px row: past 12 comes 1.
        drag(picker, 50, 200, 50, 100);
        settle(picker);

        assertEquals(1, picker.getValue());
        // The first reported state is 1 and the last is 0; if no state were reported at all,
        // get(0) would throw and fail the test.
        assertEquals(1, (int) states.get(0));
        assertEquals(0, (int) states.get(states.size() - 1));
    }

    private void show(View view, int width, int height) {
        mActivity.setContentView(view, new ViewGroup.LayoutParams(width, height));
        // Idling runs the layout pass and anything posted so far, so sizes are known when the
        // first event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A slow drag: ten moves 50 ms apart, then the finger rests before it lifts. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Positions step linearly: drag(2, 160, 22, 160) sends x = 4, 6, ..., 22 at 50 ms
        // intervals, and the up comes at 1000 ms, 500 ms after the last move.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void settle(View view) {
        // 100 frames of 16 ms, 1.6 s in all; computeScroll is called by hand after each frame, so
        // a running scroll advances without a draw pass.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    /**
     * Gives each page a plain View added to the container; the page object and its view are the
     * same instance, which isViewFromObject checks by identity.
     */
    private class ViewsAdapter extends PagerAdapter {
        private final int mCount;

        ViewsAdapter(int count) {
            mCount = count;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(mActivity);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class TapPagesAdapter extends ViewsAdapter implements StandardizedFragmentPagerAdapter {
        /**
         * Three fragments, matching the count of 3 passed to ViewsAdapter; getItem indexes this
         * array, so a position outside 0..2 throws.
         */
        final TapPage[] mPages = {new TapPage(), new TapPage(), new TapPage()};

        TapPagesAdapter() {
            super(3);
        }

        @Override
        public Fragment getItem(int position) {
            return mPages[position];
        }
    }

    /**
     * mTaps counts onGlobalTap calls, so a test can tell which page received a tap.
     */
    public static class TapPage extends Fragment implements GlobalTapListener {
        int mTaps;

        @Override
        public void onGlobalTap() {
            mTaps++;
        }
    }
}
