/*
 * Horizontal pager that shows one complication fragment at a time and moves between them by swipe,
 * by an explicit page change, or when complication settings change. Fragments are collected once
 * into an id-keyed map, and the enabled ones form an ordered page list keyed by their position in
 * the settings; mCurrentPage indexes that list. A drag or an animator drives a signed fraction in
 * -1..1. Each frame applies that fraction to the current fragment and a cached neighbor through
 * per-view transitions and reports it to an optional listener as start, change and end. When a
 * change ends, the page index is committed, the caches are dropped and only the current fragment
 * stays visible; clock, time zone, skew, date and retail-mode updates are fanned out to the
 * collected fragments.
 */
package com.galteria.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galteria.clockfragment.ClockFragment;
import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.data.object.unit.ui.complication.ComplicationSettings;
import com.galteria.data.object.unit.ui.complication.ComplicationsSettings;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.FadeTransition;
import com.galteria.fragmentutils.PositionInterpolator;
import com.galteria.fragmentutils.Transition;
import com.galteria.ui.utils.ComplicationUtils;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/**
 * Pages exist only after collectFragments has filled the fragment maps. Page lookups index the
 * active list directly, and the placeholder fragment inserted when nothing is enabled keeps that
 * list from being empty.
 */
public class ComplicationPager extends FrameLayout {
    /**
     * Receives one onStart when a page change begins, then onChange for each frame with the page
     * being left, the page coming in and the signed fraction, then onEnd after the new page is
     * committed and the views are reset.
     */
    public interface OnPageChangingListener {
        void onStart(ComplicationPager pager);
        void onChange(ComplicationPager pager, ComplicationFragment oldFragment, ComplicationFragment newFragment,float fraction);
        void onEnd(ComplicationPager pager);
    }

    /**
     * Every collected complication fragment, keyed by its view id; the source for all lookups by
     * id and for the loops that broadcast updates to fragments.
     */
    private final SparseArray<ComplicationFragment> mAllFragments = new SparseArray<>();
    /**
     * Shown pages: the key is the complication's index in the settings list and the value is its
     * fragment id. The keys stay sorted, so a page number is the rank of its key, valueAt(page)
     * gives the id, and inserting a lower key shifts later pages up by one.
     */
    private final SparseIntArray mActiveFragments = new SparseIntArray();
    /**
     * Complications disabled in settings, keyed the same way, so a disabled complication can be
     * shown temporarily and later dismissed.
     */
    private final SparseIntArray mInactiveFragments = new SparseIntArray();
    /**
     * Holds boxed ids, so removals use Integer.valueOf to remove by value rather than by list
     * index. Ids listed here are put back into the active list each time settings are applied.
     */
    private final ArrayList<Integer> mTempActiveFragments = new ArrayList<>(6); // temporarily enabled fragments
    /**
     * Index into the active list; code that rebuilds or shrinks that list recomputes it by
     * fragment id or by modulo so it stays in range.
     */
    private int mCurrentPage;
    /**
     * True while a swipe is tracked or a forced page change runs.
     */
    private boolean mTracking;
    /**
     * Mirrors the last disallow-intercept request from a child; while set, the pager neither
     * intercepts nor handles touches, and it is cleared when the gesture ends.
     */
    private boolean mInterceptDisallowed;
    /**
     * Touch origin; moved to the point where tracking starts, so the drag distance excludes the
     * initial slop.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Fragments for the previous, current and next slot during a change; both cache builders put
     * the page being left in slot 1.
     */
    private ComplicationFragment[] mCache = new ComplicationFragment[3];
    /**
     * For each cached fragment, the views that have transitions, parallel to mTransitionCache.
     */
    private View[][] mSubViewCache = new View[3][];
    /**
     * For each cached fragment and each view, the transitions to run, flattened from the
     * fragment's map so each frame loops over arrays.
     */
    private Transition[][][] mTransitionCache = new Transition[3][][];
    /**
     * Fraction in effect when the finger went down; the drag distance is added to it.
     */
    private float mStartFraction;
    /**
     * Signed progress of the current change: negative moves toward the next page, positive toward
     * the previous one, and plus or minus 1 means the neighbor has fully replaced the current
     * page.
     */
    private float mChangingFraction;
    /**
     * Runs either a settle after a swipe or a forced change; every end path sets it back to null,
     * so null means no change is animating.
     */
    private ValueAnimator mChangePageAnimator;
    /**
     * Shared end listener for settle animations; it commits the page only when the animation was
     * not canceled.
     */
    private AnimatorListenerAdapter mAnimatorListener;
    private ValueAnimator.AnimatorUpdateListener mFractionUpdater;
    /**
     * Settle duration for a full page width, scaled by the distance that remains.
     */
    private int mChangePageAnimationDuration;
    private OnPageChangingListener mListener;
    private BroadcastReceiver mRetailModeReceiver;
    private boolean mRetailModeReceiverRegistered;

    private static final boolean DEBUG = false;

    public ComplicationPager(Context context) {
        super(context);
        init();
    }

    public ComplicationPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComplicationPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnPageChangingListener(OnPageChangingListener listener) {
        mListener = listener;
    }

    @MainThread
    public void setCurrentPage(final int page) {
        // Nothing happens when the page is already current, so no listener events fire.
        if (mCurrentPage != page) {
            // The slide direction follows the index difference, not the shorter way round: going
            // from page 1 to page 3 animates toward -1, and both neighbor slots point at page 3.
            final float target = mCurrentPage < page ? -1 : 1;
            // Canceling a running forced change still runs its end listener, which commits that
            // change's target page; canceling a settle animation discards it without a commit.
            if (mChangePageAnimator != null) {
                mChangePageAnimator.cancel();
            }
            mChangePageAnimator = ValueAnimator.ofFloat(0, target);
            mChangePageAnimator.addUpdateListener(mFractionUpdater);
            mChangePageAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEndForcedChangingPage(page);
                }
            });
            // The forced cache and the listener's start are set up before start(), because the
            // first update frame already reads the cache.
            onStartForcedChangingPage(page);
            mChangePageAnimator.start();
        }
    }

    @MainThread
    public void setCurrentComplication(@IdRes int fragmentId, boolean enableIfDisabled) {
        // -1 when the fragment is not in the active list.
        final int page = findPageWithId(fragmentId);
        if (mCurrentPage != page) {
            // A complication that is not shown is inserted only when the caller asks for it;
            // otherwise the call does nothing.
            if (page < 0) {
                if (enableIfDisabled) {
                    // Activation may shift mCurrentPage up by one, so the page change starts from
                    // the adjusted index.
                    final int pageNow = activateFragmentTemporarily(fragmentId);
                    // Recording the id lets a later settings rebuild keep it shown and lets
                    // dismissIfNotEnabled remove it.
                    mTempActiveFragments.add(fragmentId);
                    setCurrentPage(pageNow);
                }
            } else {
                setCurrentPage(page);
            }
        }
    }

    public boolean isComplicationActive(@IdRes int fragmentId) {
        return findPageWithId(fragmentId) >= 0;
    }

    /**
     * Removes a complication that is shown only because it was enabled temporarily; a complication
     * enabled in settings just loses its temporary mark.
     */
    public void dismissIfNotEnabled(String complicationId) {
        ALog.d("DismissComplication=REQUEST, ComplicationId='%s'", complicationId);
        // A request made during an animation is retried from that animation's end listener, so the
        // lists change only once no transition is running.
        if (mChangePageAnimator != null && mChangePageAnimator.isRunning()) {
            ALog.d("DismissComplication=DENIED, ComplicationId='%s', Reason=RUNNING_TRANSITION", complicationId);
            mChangePageAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ALog.d("DismissComplication=RESCHEDULING_REQUEST, ComplicationId='%s', Reason=RUNNING_TRANSITION", complicationId);
                    dismissIfNotEnabled(complicationId);
                }
            });
            return;
        }
        // The settings string is mapped to a fragment view id; the settings path treats 0 as
        // unresolvable.
        final int fragmentId = ComplicationUtils.resolveId(complicationId);
        ALog.d("DismissComplication=REQUEST, ComplicationId='%s', FragmentId=0x%X", complicationId, fragmentId);
        // Only ids disabled in settings can be dismissed; order is the position inside the
        // inactive list, and keyAt(order) is the complication's settings index.
        final int order = mInactiveFragments.indexOfValue(fragmentId);
        if (order < 0) {
            ALog.d("DismissComplication=DENIED, ComplicationId='%s', FragmentId=0x%X, Reason=NOT_IN_INACTIVE_LIST", complicationId, fragmentId);
            mTempActiveFragments.remove(Integer.valueOf(fragmentId));
        } else {
            final int tentativePage = findPageWithId(fragmentId);
            // When another page is showing, the fragment is removed at once with no animation.
            if (mCurrentPage != tentativePage)  {
                // The shown fragment's id is read before the delete, because removing a lower page
                // shifts its index down by one and the page is found again by id.
                final int newFragId = activeFragmentIdAtPage(mCurrentPage);

                // The settings index is also this complication's key in the active list, so
                // deleting it removes exactly that page.
                mActiveFragments.delete(mInactiveFragments.keyAt(order));
                mTempActiveFragments.remove(Integer.valueOf(fragmentId));
                mAllFragments.get(fragmentId).setComplicationEnabled(false);
                mCurrentPage = findPageWithId(newFragId);
                ALog.d("DismissComplication=DONE, ComplicationId='%s', FragmentId=0x%X, Page=%d, CurrentPage=%d, Status=REMOVED_WITHOUT_TRANSITION", complicationId, fragmentId, tentativePage, mCurrentPage);
            } else {
                // The dismissed page is current, so the pager first slides to the next page with a
                // forced animation and removes the fragment only afterwards.
                final int page = getNextPage();
                ALog.d("DismissComplication=TRANSITING_OUT, ComplicationId='%s', FragmentId=0x%X, Page=%d, Status=PREPARING_TRANSITION", complicationId, fragmentId, mCurrentPage);
                // Animating toward -1 moves in the next-page direction, which matches the cached
                // target.
                mChangePageAnimator = ValueAnimator.ofFloat(0, -1);
                mChangePageAnimator.addUpdateListener(mFractionUpdater);
                mChangePageAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ALog.d("DismissComplication=TRANSITING_OUT, ComplicationId='%s', FragmentId=0x%X, Page=%d, Status=TRANSITION_ENDED", complicationId, fragmentId, mCurrentPage);
                        onEndForcedChangingPage(page);
                        // Posted so the removal runs after the end callback has committed and
                        // reset the new page. The page is then found again by id, because deleting
                        // the dismissed page shifts later indexes down.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                final int newFragId = activeFragmentIdAtPage(page);

                                mActiveFragments.delete(mInactiveFragments.keyAt(order));
                                mTempActiveFragments.remove(Integer.valueOf(fragmentId));
                                mAllFragments.get(fragmentId).setComplicationEnabled(false);
                                mCurrentPage = findPageWithId(newFragId);
                                ALog.d("DismissComplication=DONE, ComplicationId='%s', FragmentId=0x%X, CurrentPage=%d, Status=REMOVED", complicationId, fragmentId, mCurrentPage);
                            }
                        });
                    }
                });
                onStartForcedChangingPage(page);
                mChangePageAnimator.start();
                ALog.d("DismissComplication=TRANSITING_OUT, ComplicationId='%s', FragmentId=0x%X, Page=%d, Status=TRANSITION_STARTED", complicationId, fragmentId, mCurrentPage);
            }

        }
    }

    /**
     * Fragments that are not resumed are skipped by this pager.
     */
    public void setTimeZone(String cityName, TimeZone timeZone) {
        for (int i = 0, size = availableFragmentCount(); i < size; i++) {
            final ComplicationFragment fragment = availableFragmentAt(i);
            if (fragment.isResumed()) {
                fragment.setTimeZone(cityName, timeZone);
            }
        }
    }

    /**
     * Forwards the transition only to resumed fragments, like setTimeZone.
     */
    public void doTimezoneTransition(String cityName, TimeZone toTimezone, float multiplierIn) {
        for (int i = 0, size = availableFragmentCount(); i < size; i++) {
            final ComplicationFragment fragment = availableFragmentAt(i);
            if (fragment.isResumed()) {
                fragment.doTimezoneTransition(cityName, toTimezone, multiplierIn);
            }
        }
    }

    /**
     * Forwards the skew only to resumed fragments.
     */
    public void setHourSkew(float hourSkew, float fraction, boolean animated) {
        for (int i = 0, size = availableFragmentCount(); i < size; i++) {
            final ComplicationFragment fragment = availableFragmentAt(i);
            if (fragment.isResumed()) {
                fragment.setHourSkew(hourSkew, fraction, animated);
            }
        }
    }

    /**
     * Forwards the date only to resumed fragments.
     */
    public void updateDate(Clock.Date date) {
        for (int i = 0, size = availableFragmentCount(); i < size; i++) {
            final ComplicationFragment fragment = availableFragmentAt(i);
            if (fragment.isResumed()) {
                fragment.updateDate(date);
            }
        }
    }

    @MainThread
    public void setClockFragment(ClockFragment clock) {
        // The boot-time retail flag is read once here; later changes arrive through the broadcast
        // receiver registered in init.
        boolean retailModeBoolean = SharedUtils.bootInRetailMode(getContext());
        int complicationCount = availableFragmentCount();
        ALog.d("RetailMode: %s  ComplicationCount: %d", retailModeBoolean ? "ON" : "OFF", complicationCount);

        // Unlike the time and date updates, this reaches every collected fragment, resumed or not.
        for (int i = 0; i < complicationCount; i++) {
            ComplicationFragment fragment = availableFragmentAt(i);
            fragment.setClockFragment(clock);
            fragment.setRetailMode(retailModeBoolean);
        }
    }

    @MainThread
    public void collectFragments(FragmentManager manager) {
        ALog.d("CollectComplications=START");
        // The utility is given all three maps to fill from the fragment manager; everything below
        // relies on the active list it leaves.
        ComplicationUtils.collectComplications(manager, mAllFragments, mActiveFragments, mInactiveFragments);
        if (hasNoActiveFragments()) {
            ALog.d("CollectComplications=COLLECTING, Empty=YES");
            // With nothing active, the placeholder becomes the only page, so page lookups always
            // find an entry; its id must be among the collected fragments for resetTransition to
            // find it.
            mActiveFragments.put(0, R.id.complication_empty_id);
        } else {
            ALog.d("CollectComplications=COLLECTING, Empty=NO");
        }

        // Hides every fragment view and shows the current page at rest.
        resetTransition();
        ALog.d("CollectComplications=END, Active=%d, Inactive=%d, Available=%d", activeFragmentCount(), mInactiveFragments.size(), availableFragmentCount());
    }

    @MainThread
    public void setComplicationsSettings(ComplicationsSettings data) {
        List<ComplicationSettings> complications = data.getComplications();
        // A null list, or any entry without an id, rejects the whole update and leaves the pages
        // as they were; an empty list is accepted and yields only the placeholder page.
        if (isReceivedDataInvalid(complications)) {
            ALog.e("SetupComplications=RECEIVED, Status=ERROR, Reason=DATA_IS_INVALID");
        } else {
            final int complicationCount = complications.size();
            // A forced page change (the pager is disabled while it runs) ends at its page before
            // the pages are rebuilt, since its end commits that page's index.
            if (mChangePageAnimator != null && !isEnabled()) {
                mChangePageAnimator.cancel();
            }

            // The id shown now is remembered so the same fragment can stay current after the
            // rebuild; the modulo keeps the index inside the list.
            final int oldFragmentId;
            if (hasNoActiveFragments()) {
                ALog.d("SetupComplications=RECEIVED, NoActiveFragments=TRUE");
                oldFragmentId = R.id.complication_empty_id;
            } else {
                ALog.d("SetupComplications=RECEIVED, NoActiveFragments=FALSE");
                oldFragmentId = activeFragmentIdAtPage(mCurrentPage % activeFragmentCount());
            }

            ALog.d("SetupComplications=START, CurrentId=0x%X, CurrentPage=%d, Active=%d, Inactive=%d, Available=%d",
                    oldFragmentId, mCurrentPage, activeFragmentCount(), mInactiveFragments.size(), availableFragmentCount());

            boolean oldStillPresent = false;
            // Both lists are rebuilt from scratch, and each complication's key is its position in
            // the settings list, so page order follows settings order.
            mActiveFragments.clear();
            mInactiveFragments.clear();
            for (int i = 0; i < complicationCount; i++) {
                ComplicationSettings setting = complications.get(i);
                final String complicationId = setting.getComplicationId();
                final int fragmentId = ComplicationUtils.resolveId(complicationId);
                // An id that resolves to 0 joins neither list.
                if (fragmentId == 0) {
                    ALog.d("SetupComplications=EVALUATING, ComplicationId='%s', Action=IGNORE, Reason=INVALID_ID", complicationId);
                } else if (setting.isEnabled()) {
                    mActiveFragments.put(i, fragmentId);
                    mAllFragments.get(fragmentId).setComplicationEnabled(true);
                    // Set when the previously shown fragment is still among the pages.
                    oldStillPresent |= fragmentId == oldFragmentId;
                } else {
                    mInactiveFragments.put(i, fragmentId); // Store ALL inactive fragments because some may want to enable them
                    mAllFragments.get(fragmentId).setComplicationEnabled(false);
                }
            }
            // Checked before the temporary ids are restored, so the placeholder is added whenever
            // settings enable nothing, and here it is also marked enabled.
            if (hasNoActiveFragments()) {
                mActiveFragments.put(0, R.id.complication_empty_id);
                mAllFragments.get(R.id.complication_empty_id).setComplicationEnabled(true);
                oldStillPresent |= R.id.complication_empty_id == oldFragmentId;
            }
            // Ids still marked temporary go back into the active list at their settings index, so
            // a complication shown on request survives a settings update; the rest stay disabled.
            for (int i = 0; i < mInactiveFragments.size(); i++) {
                final int fragmentId = mInactiveFragments.valueAt(i);
                if (!mTempActiveFragments.contains(fragmentId)) {
                    mAllFragments.get(fragmentId).setComplicationEnabled(false);
                } else {
                    mActiveFragments.put(mInactiveFragments.keyAt(i), fragmentId);
                    mAllFragments.get(fragmentId).setComplicationEnabled(true);
                    oldStillPresent |= fragmentId == oldFragmentId;
                }
            }
            if (oldStillPresent) {
                ALog.d("SetupComplications=CHANGING_CURRENT_COMPLICATION, Action=STILL_SAME, Id=0x%X", oldFragmentId);
                // The shown fragment keeps showing; only its index is looked up again.
                mCurrentPage = findPageWithId(oldFragmentId);
            } else {
                // Layout changes made to this view's tree before the next frame, including the
                // visibility changes in resetTransition, are animated by the platform's default
                // transition.
                TransitionManager.beginDelayedTransition(this);
                // The old index is wrapped into the new size: with current page 4 and 3 new pages,
                // page 1 is shown.
                mCurrentPage %= activeFragmentCount();
                final int newFragmentId = activeFragmentIdAtPage(mCurrentPage);
                if (newFragmentId == oldFragmentId) {
                    ALog.d("SetupComplications=CHANGING_CURRENT_COMPLICATION, Action=STILL_SAME, Id=0x%X", oldFragmentId);
                } else {
                    ALog.d("SetupComplications=CHANGING_CURRENT_COMPLICATION, Action=CHANGED, OldId=0x%X, NewId=0x%X", oldFragmentId, newFragmentId);
                    // Without a listener the switch is silent; with one, the listener gets a full
                    // start, a single change at fraction 1, and an end.
                    if (mListener != null) {
                        // Any running animation is canceled before the jump is reported.
                        if (mChangePageAnimator != null) {
                            mChangePageAnimator.cancel();
                        }

                        // Looked up in the full map, so the old fragment is found even after it
                        // left the active list.
                        final ComplicationFragment old = availableFragmentWithId(oldFragmentId);
                        final ComplicationFragment current = availableFragmentWithId(newFragmentId);
                        // Captured locally so the delayed onEnd reaches this listener even if
                        // another one is set meanwhile.
                        OnPageChangingListener listener = mListener;
                        View oldView = old.getView();
                        assert oldView != null;
                        boolean oldHidden  = oldView.getVisibility() != View.VISIBLE;
                        listener.onStart(this);
                        listener.onChange(this, old, current, 1);
                        if (oldHidden) {
                            setFragmentViewVisibility(old, View.GONE); // Keep the old view hidden if it was hidden before
                        }
                        // onEnd is delayed by the platform's short animation time, the same value
                        // init uses for page animations.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onEnd(ComplicationPager.this);
                            }
                        }, getResources().getInteger(android.R.integer.config_shortAnimTime));
                    }
                }
            }

            // Views are reset only after the page index is final.
            resetTransition();
            ALog.d("SetupComplications=END, NewCurrentId=0x%X, NewCurrentPage=%d, Active=%d, Inactive=%d, Available=%d",
                    activeFragmentIdAtPage(mCurrentPage), mCurrentPage, activeFragmentCount(), mInactiveFragments.size(), availableFragmentCount());
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ALog.d("disallow intercept %s", disallowIntercept ? "requested" : "relieved");
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // The request still goes up to the parent; the stored flag makes this pager stand aside
        // for the rest of the gesture too.
        mInterceptDisallowed = disallowIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        int action = ev.getActionMasked();
        // A child claimed the gesture, so the pager stays out until it ends, then clears both
        // flags for the next gesture.
        if (mInterceptDisallowed) {
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                mInterceptDisallowed = false;
                mTracking = false;
            }
            intercept = false;
        } else if (activeFragmentCount() < 2) {
            if (mTracking) {
                onEndChangingPage();
                mTracking = false;
            }
            intercept = false;
        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStartX = ev.getX();
                    mStartY = ev.getY();
                    // The fraction at touch-down becomes the base that the next drag distance is
                    // added to.
                    mStartFraction = mChangingFraction;
                    // Touching during a running animation claims the gesture for the pager instead
                    // of the child.
                    if (mChangePageAnimator != null && mChangePageAnimator.isRunning()) {
                        intercept = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mTracking) {
                        intercept = true;
                    } else if (mChangePageAnimator != null && mChangePageAnimator.isRunning()) {
                        intercept = true;
                    } else if (checkStartTrack(ev)) {
                        intercept = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (mTracking) {
                        mInterceptDisallowed = false;
                        mTracking = false;
                        intercept = true;
                    }
                    break;
                }
            }
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while a child owns the gesture or an animation runs.
        if (mInterceptDisallowed) {
            return false;
        }
        if (mChangePageAnimator != null && mChangePageAnimator.isRunning()) {
            return false;
        }
        if (activeFragmentCount() < 2) {
            if (mTracking) {
                onEndChangingPage();
                mTracking = false;
            }
            return false;
        }

        boolean result = false;
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mStartX = event.getX();
                mStartY = event.getY();
                // Accepting the down event keeps the rest of the gesture coming to this view.
                result = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting or canceling settles the drag and hands intercept control back to the
                // parent.
                if (mTracking) {
                    onEndChangingPage();
                    mTracking = false;
                    mInterceptDisallowed = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                result = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Tracking can start here when the pager received the down event itself rather
                // than through interception; the assignment keeps mTracking set for later moves.
                if (mTracking || (mTracking = checkStartTrack(event))) {
                    final float currentX = event.getX();
                    final float dx = currentX - mStartX;
                    final float width = getWidth();
                    // The drag offset becomes a page fraction added to the base: width 400, base 0
                    // and dx -100 give -0.25, a quarter toward the next page; base -0.5 and dx 100
                    // also give -0.25.
                    float fraction = (width * mStartFraction + dx) / width;
                    // Clamped so a long drag never goes past one full page.
                    fraction = clamp(-1, 1, fraction);
                    onChangingPage(fraction);
                    result = true;
                }
                break;
            }
            default: {
                result = super.onTouchEvent(event);
                break;
            }
        }
        return result;
    }

    private void init() {
        // Full-page settle time, taken from the platform's short animation time.
        mChangePageAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Each animated frame stores the fraction, reports it and moves the views, as a drag does.
        mFractionUpdater = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                onChangingPage(fraction);
                applyTransition();
            }
        };
        mAnimatorListener = new AnimatorListenerAdapter() {
            // Reset at each start because the same listener object is reused by every settle
            // animation.
            boolean cancel;

            @Override
            public void onAnimationStart(Animator animation) {
                cancel = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end callback also runs after a cancel; the flag tells the two cases apart.
                if (!cancel) {
                    commitPageChanged();
                }
                mChangePageAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancel = true;
            }
        };

        // Registered from the constructor, and the flag is recorded, so the attach and detach
        // callbacks can keep the registration balanced.
        IntentFilter intentFilter = new IntentFilter("com.oliodevices.assist.intent.action.RETAIL_MODE");
        getContext().
                registerReceiver(mRetailModeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The action is checked again inside the receiver; a missing extra reads
                        // as false and turns the mode off for every collected fragment.
                        if (Objects.equals(intent.getAction(), "com.oliodevices.assist.intent.action.RETAIL_MODE")) {
                            ALog.d("ComlicationPager -- Retail Mode action");
                            boolean shouldEnable = intent.getBooleanExtra("retail_mode_state", false);
                            for (int i = 0, size = availableFragmentCount(); i < size; i++) {
                                final ComplicationFragment fragment = availableFragmentAt(i);
                                fragment.setRetailMode(shouldEnable);
                            }
                        }
                    }
                }, intentFilter);
        mRetailModeReceiverRegistered = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A pager attached again after a detach listens again.
        if (!mRetailModeReceiverRegistered) {
            getContext().registerReceiver(mRetailModeReceiver,
                    new IntentFilter("com.oliodevices.assist.intent.action.RETAIL_MODE"));
            mRetailModeReceiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistered on every detach; clearing the flag lets the next attach register again.
        getContext().unregisterReceiver(mRetailModeReceiver);
        mRetailModeReceiverRegistered = false;
    }

    private boolean checkStartTrack(MotionEvent ev) {
        final float dx = Math.abs(mStartX - ev.getX());
        final float dy = Math.abs(mStartY - ev.getY());
        // A drag becomes a page swipe after more than 8 pixels of horizontal motion that also
        // exceeds the vertical motion: 12 sideways and 5 down starts tracking, 6 sideways does
        // not, and 20 sideways with 25 down does not.
        if (dx > 8 && dy < dx) {
            mTracking = true;
            // The origin moves to this point so the drag fraction starts at the base instead of
            // jumping by the slop distance.
            mStartX = ev.getX();
            mStartY = ev.getY();
            onStartChangingPage();
            return true;
        }
        return false;
    }

    /**
     * Disabling the pager marks a forced change as running, which setComplicationsSettings checks;
     * onEndForcedChangingPage re-enables it and lets the parent intercept again.
     */
    private void onStartForcedChangingPage(int page) {
        mTracking = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        setEnabled(false);
        buildForcedTransitionCache(page);
        fireStart();
        applyTransition();
    }

    /**
     * Commits the explicit target page rather than a neighbor derived from the fraction.
     */
    private void onEndForcedChangingPage(int page) {
        mTracking = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        setEnabled(true);
        commitForcedPageChanged(page);
        mChangePageAnimator = null;
    }

    private void onChangingPage(float fraction) {
        mChangingFraction = fraction;
        fireChanging(fraction);
        applyTransition();
    }

    /**
     * fireStart runs only when no animation exists, because each animation belongs to a change
     * whose start was already reported; the cache is rebuilt around the current page every time
     * tracking starts.
     */
    private void onStartChangingPage() {
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mChangePageAnimator != null) {
            mChangePageAnimator.cancel();
            mChangePageAnimator = null;
        } else {
            fireStart();
        }
        buildTransitionCache();
        applyTransition();
    }

    private void onEndChangingPage() {
        getParent().requestDisallowInterceptTouchEvent(false);
        // Exactly zero commits no page change but still resets views and reports the end; within
        // 0.001 of a full page commits at once; under 0.05 slides back; anything else completes
        // toward the neighbor.
        if (mChangingFraction == 0) {
            commitPageChanged();
        } else {
            final float fraction = Math.abs(mChangingFraction);
            if (fraction >= .999f) {
                commitPageChanged();
            } else {
                if (fraction < .05f) {
                    // Sliding back takes time in proportion to the distance: with a 200 ms
                    // duration, going from 0.03 back to 0 takes 6 ms.
                    mChangePageAnimator = ValueAnimator.ofFloat(mChangingFraction, 0);
                    mChangePageAnimator.setDuration((long) (mChangePageAnimationDuration * fraction));
                } else {
                    // Completing takes the remaining distance: with 200 ms, going from -0.6 to -1
                    // takes 80 ms and ends on the next page.
                    mChangePageAnimator = ValueAnimator.ofFloat(mChangingFraction, mChangingFraction < 0 ? -1 : 1);
                    mChangePageAnimator.setDuration((long) ((1 - fraction) * mChangePageAnimationDuration));
                }
                mChangePageAnimator.addUpdateListener(mFractionUpdater);
                // The shared listener commits the page at the end; if a later touch cancels the
                // animation, no commit happens.
                mChangePageAnimator.addListener(mAnimatorListener);
                mChangePageAnimator.start();
            }
        }
    }

    /**
     * Every collected view is hidden before the current page's view is shown, so only one page is
     * visible at rest.
     */
    private void resetTransition() {
        for (int i = 0, size = availableFragmentCount(); i < size; i++) {
            setFragmentViewVisibility(availableFragmentAt(i), View.GONE);
        }
        final ComplicationFragment current = activeFragmentAtPage(mCurrentPage);
        resetTransitionFor(current);
    }

    /**
     * Applies the root fade and each view transition at fraction 0 and offset 0, the resting
     * position.
     */
    private static void resetTransitionFor(ComplicationFragment fragment) {
        setFragmentViewVisibility(fragment, View.VISIBLE);
        FadeTransition.STANDARD.onTransition(fragment.getView(), 0, FadeTransition.STANDARD.getInterpolator().getInterpolation(0), 0);
        Map<View, List<Transition>> map  = fragment.getViewTransitions();
        Set<Map.Entry<View, List<Transition>>> entries = map.entrySet();
        for (Map.Entry<View, List<Transition>> entry: entries) {
            View view = entry.getKey();
            List<Transition> transitions = entry.getValue();
            for (Transition transition: transitions) {
                PositionInterpolator interpolator = transition.getInterpolator();
                float interpolatedValue = interpolator.getInterpolation(0);
                transition.onTransition(view, 0, interpolatedValue, 0);
            }
        }
    }

    /**
     * For a positive fraction, the previous page is placed at (-1 + fraction) of the width and the
     * next is hidden; for a negative one, the next page is placed at (1 + fraction). With fraction
     * -0.25 and width 400, the current page is offset -100 and the next page +300.
     */
    private void applyTransition() {
        final int width = getWidth();
        final float fraction = mChangingFraction;
        if (fraction > 0) {
            transition(mCache[0].getView(), mSubViewCache[0], mTransitionCache[0], -1 + fraction, width);
            // With two pages, or in a forced change, the previous and next slots hold the same
            // fragment, and hiding the unused slot would hide the incoming page.
            if (mCache[0] != mCache[2]) {
                setFragmentViewVisibility(mCache[2], View.GONE);
            }
        } else if (fraction < 0) {
            if (mCache[0] != mCache[2]) {
                setFragmentViewVisibility(mCache[0], View.GONE);
            }
            transition(mCache[2].getView(), mSubViewCache[2], mTransitionCache[2], 1 + fraction, width);
        }
        transition(mCache[1].getView(), mSubViewCache[1], mTransitionCache[1], fraction, width);
    }

    /**
     * Neighbors wrap around, so with two pages both neighbor slots hold the other page.
     */
    private void buildTransitionCache() {
        mCache[0] = activeFragmentAtPage(getPreviousPage());
        mCache[1] = activeFragmentAtPage(mCurrentPage);
        mCache[2] = activeFragmentAtPage(getNextPage());
        for (int c = 0; c < 3; c++) {
            ComplicationFragment fragment = mCache[c];
            Map<View, List<Transition>> map  = fragment.getViewTransitions();
            int size = map.size();
            int i = 0;
            mSubViewCache[c] = new View[size];
            mTransitionCache[c] = new Transition[size][];
            for (Map.Entry<View, List<Transition>> entry: map.entrySet()) {
                mSubViewCache[c][i] = entry.getKey();
                List<Transition> transitionList = entry.getValue();
                mTransitionCache[c][i] = transitionList.toArray(new Transition[transitionList.size()]);
                i++;
            }
        }
    }

    /**
     * Only the current page and the target are flattened; slot 2 shares slot 0's arrays, so either
     * sign of fraction animates the target.
     */
    private void buildForcedTransitionCache(int toPage) {
        mCache[0] = activeFragmentAtPage(toPage);
        mCache[1] = activeFragmentAtPage(mCurrentPage);
        mCache[2] = mCache[0]; // Previous and next both point at the target page
        for (int c = 0; c < 2; c++) {
            ComplicationFragment fragment = mCache[c];
            Map<View, List<Transition>> map  = fragment.getViewTransitions();
            int size = map.size();
            int i = 0;
            mSubViewCache[c] = new View[size];
            mTransitionCache[c] = new Transition[size][];
            for (Map.Entry<View, List<Transition>> entry: map.entrySet()) {
                mSubViewCache[c][i] = entry.getKey();
                List<Transition> transitionList = entry.getValue();
                mTransitionCache[c][i] = transitionList.toArray(new Transition[transitionList.size()]);
                i++;
            }
        }
        mSubViewCache[2] = mSubViewCache[0];
        mTransitionCache[2] = mTransitionCache[0];
    }

    /**
     * Drops references to fragments and views once a change ends; the next change rebuilds them.
     */
    private void disposeTransitionCache() {
        Arrays.fill(mCache, null);
        Arrays.fill(mSubViewCache, null);
        Arrays.fill(mTransitionCache, null);
    }

    private static void transition(View root, View[] views, Transition[][] transitionList, float fraction, int width) {
        // A view a full page or more away is hidden rather than moved.
        if (Math.abs(fraction) >= 1) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);
            // floor rounds toward negative infinity: width 333 with fraction 0.5 gives 166, and
            // with -0.5 gives -167.
            final int pixelOffset = (int) Math.floor(width * fraction);
            // Root (Fragment View container) out/in animation
            FadeTransition.STANDARD.onTransition(root, fraction, FadeTransition.STANDARD.getInterpolator().getInterpolation(fraction), pixelOffset);
            for (int i = 0; i < transitionList.length; i++) {
                final Transition[] transitions = transitionList[i];
                final View view = views[i];

                for (Transition transition : transitions) {
                    PositionInterpolator interpolator = transition.getInterpolator();
                    float interpolatedValue = interpolator.getInterpolation(fraction);
                    transition.onTransition(view, fraction, interpolatedValue, pixelOffset);
                }
            }
        }
    }

    private static void setFragmentViewVisibility(Fragment fragment, int visibility) {
        View view = fragment.getView();
        assert view != null;
        view.setVisibility(visibility);
    }

    /**
     * The direction comes from the fraction, which still holds its final value here;
     * finishCommitPage zeroes it afterwards.
     */
    private void commitPageChanged() {
        changePage(mChangingFraction);
        finishCommitPage();
    }

    private void commitForcedPageChanged(int page) {
        changeToPage(page);
        finishCommitPage();
    }

    /**
     * The fraction and caches are cleared before the views are reset around the new current page,
     * and listeners hear onEnd last.
     */
    private void finishCommitPage() {
        mChangingFraction = 0;
        disposeTransitionCache();
        resetTransition();
        fireEnd();
    }

    private void fireStart() {
        if (mListener != null) {
            mListener.onStart(this);
        }
    }

    /**
     * The incoming page is the next slot for negative fractions and the previous slot otherwise,
     * including at exactly 0.
     */
    private void fireChanging(float fraction) {
        if (mListener != null) {
            mListener.onChange(this, mCache[1], mCache[fraction < 0 ? 2 : 0], fraction);
        }
    }

    private void fireEnd() {
        if (mListener != null) {
            mListener.onEnd(this);
        }
    }


    /**
     * The entry keeps its settings index as its key, so the fragment lands in settings order among
     * the shown pages; it also stays in the inactive list, which is how dismissIfNotEnabled finds
     * it.
     */
    private int activateFragmentTemporarily(@IdRes int fragmentId) {
        int index = mInactiveFragments.indexOfValue(fragmentId);
        int order = mInactiveFragments.keyAt(index);
        mActiveFragments.put(order, fragmentId);
        final ComplicationFragment fragment = mAllFragments.get(fragmentId);
        fragment.setComplicationEnabled(true);
        // Example: with pages at settings indexes 0 and 2 and page 1 showing, inserting index 1
        // gives it page 1, and the shown fragment moves to page 2.
        int page =  mActiveFragments.indexOfKey(order);
        // The inserted fragment took the current index or one before it, pushing the shown
        // fragment up one page. This keeps mCurrentPage on the same fragment.
        if (mCurrentPage >= page) {
            mCurrentPage++;
        }
        return page;
    }

    /**
     * A negative direction means the next page came in and a positive one the previous; zero
     * leaves the page unchanged.
     */
    private void changePage(float direction) {
        if (direction != 0) {
            mCurrentPage = direction < 0 ? getNextPage() : getPreviousPage();
        }
    }

    private void changeToPage(int page) {
        mCurrentPage = page;
    }

    /**
     * Wraps around: with 3 pages, the next of page 2 is 0 and the previous of page 0 is 2.
     */
    private int getNextPage() {
        return mCurrentPage == mActiveFragments.size() - 1 ? 0 : mCurrentPage + 1;
    }

    private int getPreviousPage() {
        return mCurrentPage == 0 ? mActiveFragments.size() - 1 : mCurrentPage - 1;
    }

    private int activeFragmentCount() {
        return mActiveFragments.size();
    }

    /**
     * Linear search by value, returning -1 when the id is absent.
     */
    private int findPageWithId(@IdRes int fragmentId) {
        return mActiveFragments.indexOfValue(fragmentId);
    }

    private boolean hasNoActiveFragments() {
        return mActiveFragments.size() == 0;
    }

    @IdRes
    private int activeFragmentIdAtPage(int page) {
        return mActiveFragments.valueAt(page);
    }

    private int availableFragmentCount() {
        return  mAllFragments.size();
    }

    private ComplicationFragment activeFragmentAtPage(int page) {
        return availableFragmentWithId(activeFragmentIdAtPage(page));
    }

    private ComplicationFragment availableFragmentWithId(@IdRes int fragmentId) {
        return  mAllFragments.get(fragmentId);
    }

    private ComplicationFragment availableFragmentAt(int i) {
        return  mAllFragments.valueAt(i);
    }

    private static float clamp(float min, float max, float value) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * True for a null list or as soon as an entry has a null id; any other list, including an
     * empty one, is valid.
     */
    private static boolean isReceivedDataInvalid(List<ComplicationSettings> complications) {
        boolean result = true;
        if (complications != null) {
            for (int i = 0; i < complications.size(); i++) {
                ComplicationSettings setting = complications.get(i);
                final String complicationId = setting.getComplicationId();
                if (complicationId == null) {
                    return result;
                }
            }
            result = false;
        }
        return result;
    }
}
