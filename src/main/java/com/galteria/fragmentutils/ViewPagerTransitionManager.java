/*
 * Connects a StandardizedViewPager's page transforms and scroll-state changes to
 * TransitionManager. For each transform it finds which of the current, next or previous fragments
 * owns the page view, sets the page's translation, and, for Transitionable fragments, records the
 * position and runs their view transitions. When scrolling goes idle, recorded fragments left
 * between resting points are transformed again to -1, 0 or 1, the new page's post transition
 * starts, and a weak reference to that page is kept.
 */
package com.galteria.fragmentutils;

import android.app.Fragment;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

public class ViewPagerTransitionManager extends TransitionManager implements ViewPager.PageTransformer, ViewPager.OnPageChangeListener {
    StandardizedViewPager mViewPager;
    TranslateTransition.Orientation mOrientation;
    boolean mFirstTransition;
    /**
     * Weak, so remembering the settled page does not keep a removed fragment alive.
     */
    WeakReference<Fragment> mLastSettledPage;
    /**
     * Last transform position of each Transitionable fragment since the previous idle state;
     * processFragment reads it to snap pages.
     */
    HashMap<Fragment, Float> mLastPageTransformPosition = new HashMap<>();

    public ViewPagerTransitionManager(StandardizedViewPager viewPager, TranslateTransition.Orientation orientation) {
        mViewPager = viewPager;
        mOrientation = orientation;
        mFirstTransition = true;
    }


    public Fragment getLastSettledPage() {
        return mLastSettledPage != null ? mLastSettledPage.get() : null;
    }


    @Override
    public void transformPage(View page, float position) {
        // process view
        if (page == null) {
            ALog.w("Transition page is null.");
            return;
        }
        // Pages more than one page away are ignored; exactly -1 and 1 still go through.
        if (position < -1 || position > 1) {
            return;
        }
        int currentIndex = mViewPager.getCurrentItem();
        int nextIndex = currentIndex + 1;
        int previousIndex = currentIndex - 1;
        Fragment currentFragment = getItemAt(currentIndex);
        Fragment nextFragment = getItemAt(nextIndex);
        Fragment previousFragment = getItemAt(previousIndex);
        Fragment transitioningFragment;
        // Example: position -0.25 with a size of 1080 gives -270 pixels.
        float offsetPixels = position * mViewPager.getSizeInMotionDirection();
        if (hasTheView(currentFragment, page)) {
            transitioningFragment = currentFragment;
            // The current page pushed toward a side with no neighbour is only held still and runs
            // no view transitions; on the first page, for example, a positive position takes this
            // branch.
            if (cannotMoveNext(nextFragment, position) || cannotMovePrevious(previousFragment, position)) {
                ALog.w("Previous fragment is null, not applying transition");
                Transition t = TranslateTransition.getRemainStillTransition(mOrientation);
                t.onTransition(page, position, t.getInterpolator().getInterpolation(position), offsetPixels);
                return;
            }
        } else if (hasTheView(nextFragment, page)) {
            transitioningFragment = nextFragment;
        } else if (hasTheView(previousFragment, page)) {
            transitioningFragment = previousFragment;
        } else {
            return;
        }
        // Only exactly -1 or 1 reach the first branch; a zero-distance translation with no
        // counteraction resets the page's translation to 0, unless its tag is "StreamView Root",
        // which stays held still.
        if (Math.abs(position) >= 1 && !"StreamView Root".equals(page.getTag())) {
            Transition t = new TranslateTransition(mOrientation, 0, false);
            t.onTransition(page, position, t.getInterpolator().getInterpolation(1f), offsetPixels);
        } else {
            Transition t = TranslateTransition.getRemainStillTransition(mOrientation);
            t.onTransition(page, position, t.getInterpolator().getInterpolation(position), offsetPixels);
        }
        // if current fragment is transform able, apply view transitions
        if (transitioningFragment instanceof Transitionable) {
            // Only Transitionable fragments are recorded, so only they are snapped on idle.
            mLastPageTransformPosition.put(transitioningFragment, position);
            onTransition((Transitionable) transitioningFragment, position, offsetPixels);
        }
    }

    private boolean cannotMoveNext(Fragment nextFragment, float position) {
        return nextFragment == null && position < 0;
    }

    private boolean cannotMovePrevious(Fragment previousFragment, float position) {
        return previousFragment == null && position > 0;
    }

    private boolean hasTheView(Fragment fragment, View view) {
        return fragment != null && Objects.equals(fragment.getView(), view);
    }

    @Nullable
    private Fragment getItemAt(int index) {
        // Indexes outside 0 to count-1 give null, which is how the first and last pages find no
        // neighbour.
        return index < mViewPager.getCount() && index >= 0 ? mViewPager.getItem(index) : null;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        ALog.d("Page State: %d lastPage: %s", state, mLastSettledPage);
        // Dragging and settling states are ignored; all settle work happens on idle.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            Fragment newFragment = getCurrentItem();
            // Transform pages back to their final position if they did not settle there.
            Fragment lastSettledPage = getLastSettledPage();
            // This compares by reference. Settling again on the same page only clears the recorded
            // positions. A new page that is not Transitionable gets no post-transition.
            if (lastSettledPage != newFragment) {
                // Example: a last recorded position of -0.6 snaps to -1, 0.3 to 0 and 0.7 to 1;
                // unrecorded fragments, null included, are left alone.
                processFragment(lastSettledPage);
                processFragment(newFragment);
                // A null transitionable makes onPostTransition return at once, so the conditional
                // animator is neither cancelled nor replaced either.
                onPostTransition(newFragment instanceof Transitionable ? (Transitionable) newFragment : null);
                mLastSettledPage = new WeakReference<>(newFragment);
            }
            // Must come after processFragment, since its transformPage calls record positions
            // again.
            mLastPageTransformPosition.clear();
        }
    }

    private void processFragment(Fragment fragment) {
        if (mLastPageTransformPosition.containsKey(fragment)) {
            float lastPosition = mLastPageTransformPosition.get(fragment);
            float intendedPosition = 0;
            if (lastPosition < -.5) {
                intendedPosition = -1;
            } else if (lastPosition > .5) {
                intendedPosition = 1;
            }
            if (lastPosition != intendedPosition) {
                // Reapplies the page translation; at -1 or 1 onTransition skips the view
                // transitions, so only the translation is reset.
                transformPage(fragment.getView(), intendedPosition);
            }
        }
    }

    private Fragment getCurrentItem() {
        return mViewPager.getItem(mViewPager.getCurrentItem());
    }
}
