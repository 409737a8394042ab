/*
 * Shows one app fragment at a time as a vertical stack of pages. The pages are the active apps,
 * ordered by their keys in mActiveFragments, and mCurrentPage indexes into that map.
 * collectFragments fills the fragment maps, and the page methods read them. A drag that starts in
 * a top or bottom hotspot sets mChangingFraction within [-1, 1], and applyTransition renders it on
 * the current and target fragments from a cache built when the change starts. On release the
 * fraction snaps back, completes by animation or commits directly. setCurrentApp animates to a
 * page on request and returns a Continuation that runs a callback once the switch is committed.
 */
package com.galteria.experiments.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galteria.clockfragment.ClockFragment;
import com.galteria.custom.CustomTextView;
import com.galteria.data.object.unit.ui.services.ServiceCategory;
import com.galteria.experiments.R;
import com.galteria.fragmentutils.FadeTransition;
import com.galteria.fragmentutils.OlioMath;
import com.galteria.fragmentutils.PositionInterpolator;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.TopLevelLooksFragment;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.Transitionable;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Transitionable so that outer screen transitions can move the whole pager as one view.
 */
public class ControlHubPager extends FrameLayout implements Transitionable {

	/**
	 * Marks ints that hold one of the hotspot states declared below; it declares no members.
	 */
	private @interface HotspotStatus {

	}

	private static final boolean DEBUG = false;
	private static final boolean DEBUG_TOUCH = false;
	/**
	 * Depth of the hotspot bands as a fraction of the view width; a width of 320 gives a depth of
	 * 25.6 px in isHotspotTouched.
	 */
	private static final float HOTSPOT_AREA = 0.08f;
	/**
	 * WaitingTouch means no down has been classified yet, and NoHotspotActive means the down
	 * landed outside both bands; up and cancel always reset to WaitingTouch.
	 */
	private static final int WaitingTouch = 0, TopHotspotActive = 1, BottomHotspotActive = 2, NoHotspotActive = 255;

	/**
	 * Every id that collectFragment looks up in the FragmentManager.
	 */
	private static final @IdRes
	int[] ALL_APP_FRAGMENT_IDS = {
			R.id.page_settings_id,
			R.id.page_clock_id,
			R.id.page_phone_id,
			R.id.page_navigation_id,
			R.id.page_music_id
	};

	/**
	 * Apps put into mActiveFragments at their default order when fragments are collected.
	 */
	private static final @IdRes
	int[] STARTING_ACTIVE_APP_FRAGMENT_IDS = {
			R.id.page_settings_id,
			R.id.page_clock_id,
			R.id.page_music_id
	};

	/**
	 * Fragment id to fragment, for every collected app whether or not it is active.
	 */
	private final SparseArray<TopLevelLooksFragment> mAllFragments = new SparseArray<>();
	/**
	 * Order key to app id. SparseIntArray keeps keys sorted, so the index of an entry is its page
	 * number; active orders {0, 1, 4} give page 0 settings, page 1 clock and page 2 music.
	 */
	private final SparseIntArray mActiveFragments = new SparseIntArray();
	/**
	 * Order key to app id for enabled apps; setAppSettings always puts settings at key 0 and clock
	 * at key 1.
	 */
	private final SparseIntArray mEnabledFragments = new SparseIntArray();

	/**
	 * Complication requested through setCurrentComplication, or control_hub_null when none;
	 * showDefaultComplication consumes it and onPause drops it.
	 */
	private @IdRes
	int mComplicationSwitchPendingId = R.id.control_hub_null;

	private @HotspotStatus
	int mActiveHotspot = WaitingTouch;
	/**
	 * Mirrors the last disallow request from a child, so this view's own intercept and touch logic
	 * also stand down until the gesture ends.
	 */
	private boolean mInterceptDisallowed;

	/**
	 * True while a drag or a forced switch is moving between pages.
	 */
	private boolean mTracking;
	/**
	 * Offset in page heights: negative moves toward the next page and positive toward the previous
	 * one; mStartFraction holds the value when a drag began.
	 */
	private float mChangingFraction, mStartFraction;
	private float mStartX, mStartY;
	private int mCurrentPage;
	/**
	 * Full-page duration for release animations, scaled by the distance still to go.
	 */
	private int mChangePageAnimationDuration;

	private ImageView mUpArrow, mDownArrow;
	private CustomTextView mTitle;
	private View mTitleCurtain;

	private ValueAnimator mChangePageAnimator;
	private ValueAnimator.AnimatorUpdateListener mFractionUpdater;
	private AnimatorListenerAdapter mAnimatorListener;

	/**
	 * Arrow alphas on the current page and on the target page, set by buildTransitionCache and
	 * blended by updateChangingArrowsState.
	 */
	private float mCacheFromAlphaUp, mCacheFromAlphaDown, mCacheToAlphaUp, mCacheToAlphaDown;

	/**
	 * Slot 0 holds the current page's fragment and slot 1 the target's; the arrays below hold each
	 * slot's sub views, root transition and per-view transition arrays.
	 */
	private TopLevelLooksFragment mCache[] = new TopLevelLooksFragment[2];
	private View mCacheSubViewCache[][] = new View[2][];
	private Transition[] mCacheRootTransition = new Transition[2];
	private Transition mCacheTransition[][][] = new Transition[2][][];

	/**
	 * Keeps the arrow images in step with the look assets.
	 */
	private AssetDependency mAssetDependency;

	public ControlHubPager(Context context) {
		super(context);
		init();
	}

	public ControlHubPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ControlHubPager(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Drops any pending complication switch, so a request from before the pause is not treated as
	 * pending by showDefaultComplication.
	 */
	public void onPause() {
		mComplicationSwitchPendingId = R.id.control_hub_null;
	}

	/**
	 * The arrow, title and curtain views are looked up here, so the arrow and title methods depend
	 * on the view being attached first.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setDrawingCacheEnabled(DEBUG);
		mUpArrow = (ImageView) findViewById(R.id.up_arrow);
		mDownArrow = (ImageView) findViewById(R.id.down_arrow);
		mTitle = (CustomTextView) findViewById(R.id.title);
		mTitleCurtain = findViewById(R.id.curtain);
	}

	/**
	 * Rebuilds the enabled map from the categories, then keeps active every app that stays enabled
	 * and was active, plus music. If the shown app survives, the new map is swapped in at once.
	 * Otherwise the pager switches to a replacement first and swaps the map when the switch
	 * commits.
	 */
	@MainThread
	public void setAppSettings(ArrayList<ServiceCategory> categories) {
		ALog.d("ControlHub=CATEGORIES_SET");

		int i, size;
		// Collect all enabled
		ALog.d("ControlHub=CATEGORIES_SET, Step=FINDING_ENABLED");
		mEnabledFragments.clear();
		mEnabledFragments.put(0, R.id.page_settings_id);
		mEnabledFragments.put(1, R.id.page_clock_id);
		// Both default orders are 0 and 1, so enabledIndex is 2 and each enabled category is keyed
		// at 2 plus its list position, not at its default order; [music enabled, navigation
		// disabled] puts music at key 2.
		int enabledIndex = Math.max(defaultOrderFor(R.id.page_settings_id),
				defaultOrderFor(R.id.page_clock_id)) + 1;
		for (i = 0, size = categories.size(); i < size; ++i) {
			final ServiceCategory category = categories.get(i);
			final int id = appIdForCategoryName(category.getCategoryId());
			if (category.isEnabled()) {
				mEnabledFragments.put(enabledIndex + i, id);
			}
		}

		// Keep the previously active apps that are still enabled
		ALog.d("ControlHub=CATEGORIES_SET, Step=FINDING_ACTIVE");
		final int[] previouslyActive = new int[mActiveFragments.size()];
		{
			for (i = 0; i < mActiveFragments.size(); ++i) {
				final int id = mActiveFragments.valueAt(i);
				previouslyActive[i] = id;
			}
			// Sorted so that the binarySearch below can test membership.
			Arrays.sort(previouslyActive);
		}
		final SparseIntArray newActiveFragments = new SparseIntArray();
		for (i = 0; i < mEnabledFragments.size(); ++i) {
			final int order = mEnabledFragments.keyAt(i);
			final int id = mEnabledFragments.valueAt(i);
			// No event makes music active, so an enabled music page is active again.
			if (Arrays.binarySearch(previouslyActive, id) >= 0 || id == R.id.page_music_id) {
				newActiveFragments.put(order, id);
			}
		}
		// Fix the current page
		final int currentId = activeFragmentIdAtPage(mCurrentPage);
		// Index of the shown app in the new map, or -1 when it is no longer active.
		final int newPage = newActiveFragments.indexOfValue(currentId);
		if (newPage >= 0) {
			ALog.d("ControlHub=CATEGORIES_SET, Step=CURRENT_APP_PRESENT_FIXING_PAGE");
			mActiveFragments.clear();
			for (i = 0; i < newActiveFragments.size(); ++i) {
				final int order = newActiveFragments.keyAt(i);
				final int id = newActiveFragments.valueAt(i);
				mActiveFragments.put(order, id);
			}
			mCurrentPage = newPage;
		} else {
			// Same page number wrapped to the new count: page 3 with two new active apps gives
			// index 1.
			final int newCurrentId =
					newActiveFragments.valueAt(mCurrentPage % newActiveFragments.size());
			ALog.d("ControlHub=CATEGORIES_SET, Step=CURRENT_APP_NOT_PRESENT_SWITCHING_PAGE");
			// setCurrentApp looks the replacement up in the old active map; if it is absent there,
			// the continuation has already fired and the swap below runs at once.
			final Continuation continuation = setCurrentApp(newCurrentId);
			continuation.andThen(new Runnable() {
				@Override
				public void run() {
					mActiveFragments.clear();
					for (int i = 0; i < newActiveFragments.size(); ++i) {
						final int order = newActiveFragments.keyAt(i);
						final int id = newActiveFragments.valueAt(i);
						mActiveFragments.put(order, id);
					}
					// The page is looked up after the swap, because the old and new maps can index
					// the replacement differently.
					mCurrentPage = findPageWithId(newCurrentId);
				}
			});
		}
	}

	@MainThread
	public boolean isComplicationActive(@IdRes int complicationId) {
		// Delegates to the clock fragment, which must have been collected under page_clock_id.
		return this.<ClockFragment>app(ClockFragment.class, R.id.page_clock_id)
				.isComplicationActive(complicationId);
	}

	@MainThread
	public void setCurrentComplication(final @IdRes int id) {
		// Recorded before switching so that showDefaultComplication, if it runs meanwhile, sees
		// the request as pending.
		mComplicationSwitchPendingId = id;

		// The complication is set only after the clock page is current, which may be at once or
		// after the switch animation.
		setCurrentApp(R.id.page_clock_id).andThen(new Runnable() {
			@Override
			public void run() {
				app(ClockFragment.class, R.id.page_clock_id).setCurrentComplication(id, false);
			}
		});
	}

	@MainThread
	public void setCurrentComplicationPage(final int page) {
		setCurrentApp(R.id.page_clock_id).andThen(new Runnable() {
			@Override
			public void run() {
				app(ClockFragment.class, R.id.page_clock_id).setCurrentPage(page);
			}
		});
	}

	public void showDefaultComplication() {
		// Three cases: a pending request is consumed without switching, an active empty
		// complication is selected, or the clock goes to its first complication page.
		if (mComplicationSwitchPendingId != R.id.control_hub_null) {
			// A requested complication switch is still pending
			ALog.d("Action=SWITCH_COMPLICATION, To=0x%X", mComplicationSwitchPendingId);
			mComplicationSwitchPendingId = R.id.control_hub_null;
		} else if (isComplicationActive(R.id.complication_empty_id)) {
			ALog.d("Action=SWITCH_COMPLICATION, To=EMPTY");
			setCurrentComplication(R.id.complication_empty_id);
		} else {
			ALog.d("Action=SWITCH_COMPLICATION, To=FIRST_COMPLICATION");
			setCurrentComplicationPage(0);
		}
	}

	@MainThread
	public Continuation setCurrentApp(@IdRes final int id) {
		Continuation result;
		if (!isAppEnabled(id)) {
			result = new Continuation(true);
		} else {
			final int page = findPageWithId(id);
			if (page >= 0 && mCurrentPage != page) {
				// A higher page is the next page, which is the negative direction, matching the
				// sign used for drags.
				final float direction = mCurrentPage < page ? -1f : 1f;
				if (mChangePageAnimator != null) {
					mChangePageAnimator.cancel();
				}
				result = new Continuation(false);
				// No duration is set here, so ValueAnimator's default applies; the shared
				// mFractionUpdater drives the transitions.
				mChangePageAnimator = ValueAnimator.ofFloat(0, direction);
				mChangePageAnimator.addUpdateListener(mFractionUpdater);
				final Continuation continuation = result;
				mChangePageAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Animator calls onAnimationEnd after a cancel too, so a cancelled forced
						// switch still commits its target page and fires its continuation.
						onEndForcedChangingPage(page);
						continuation.fire();
					}
				});
				onStartForcedChangingPage(page);
				mChangePageAnimator.start();
			} else {
				result = new Continuation(true);
			}
		}

		return result;
	}

	public boolean isAppCurrent(@IdRes int id) {
		return id == activeFragmentIdAtPage(mCurrentPage);
	}

	// Enabled & Active are 2 different concept
	public boolean isAppEnabled(@IdRes int id) {
		// Settings and clock count as enabled even before setAppSettings has filled the enabled
		// map.
		return id == R.id.page_settings_id || id == R.id.page_clock_id ||
				mEnabledFragments.indexOfValue(id) >= 0;
	}

	public <T extends TopLevelLooksFragment> T app(Class<T> type, @IdRes int id) {
		// The id must have been collected, since the log line reads the fragment's title;
		// Class.cast throws ClassCastException when the type does not match.
		final TopLevelLooksFragment fragment = availableFragmentWithId(id);
		ALog.d("ControlHub=GET, Type='%s', Id=0x%X, Result='%s'",
				type.getSimpleName(), id, fragment.getTitle());
		return type.cast(fragment);
	}

	public String resolveAutoMode() {
		final TopLevelLooksFragment fragment = mAllFragments.get(R.id.page_clock_id);
		// Falls back to "Day" when no clock fragment was collected or it is not a ClockFragment.
		if (fragment instanceof ClockFragment) {
			return ((ClockFragment) fragment).resolveAutoMode();
		}
		return "Day";
	}

	@MainThread
	public void collectFragments(FragmentManager manager) {
		ALog.d("ControlHub=COLLECTION, Status=START");

		final ViewStub stub = ((ViewStub) findViewById(R.id.contents_stub));
		// ViewStub.inflate throws when the stub has already been replaced, so this method can only
		// succeed once per view.
		stub.inflate();

		mAllFragments.clear();
		mActiveFragments.clear();
		ALog.d("ControlHub=COLLECTION, Status=COLLECTING");
		// The enabled map is not cleared first, so entries from setAppSettings stay alongside the
		// defaults put here.
		collectFragment(manager, mAllFragments, mEnabledFragments, mActiveFragments);

		// Hides every fragment and then shows the current one with its transitions reset.
		resetTransition();
		updateEndingArrowsState();
		ALog.d("ControlHub=COLLECTION, Status=END, Available=%d, Active=%d", availableFragmentCount(),
				mActiveFragments.size());
	}

	@MainThread
	public void setAppActive(@IdRes final int id, boolean value) {
		// The shown app is read before the maps change, so it can be found again afterwards.
		final int previousId = activeFragmentIdAtPage(mCurrentPage % mActiveFragments.size());
		final TopLevelLooksFragment previousCurrent = availableFragmentWithId(previousId);
		// An app that is not enabled has order -1, where no app is active.
		final int order = orderOfApp(id);
		// control_hub_null when no app is active at that order.
		int activeIdAtOrder = mActiveFragments.get(order, R.id.control_hub_null);
		if (value) {
			if (activeIdAtOrder != id) {
				if (!isAppEnabled(id)) {
					ALog.d("ControlHub=CHANGE_STATE, Id=0x%X, State=IGNORING, Reason=NOT_ENABLED", id);
					return;
				}
				ALog.d("ControlHub=CHANGE_STATE, Id=0x%X, State=ACTIVE, Previous=NOT_ACTIVE", id);
				mActiveFragments.put(order, id);
			}
		} else {
			// Nothing to do if the app isn't active
			if (activeIdAtOrder != id) {
				ALog.d("ControlHub=CHANGE_STATE, Id=0x%X, State=IGNORING, Reason=NO_STATE_CHANGE", id);
				return;
			}
			ALog.d("ControlHub=CHANGE_STATE, Id=0x%X, State=NOT_ACTIVE, Previous=ACTIVE", id);
			mActiveFragments.delete(order);
		}
		// The wearer stays on the app shown while it is still active, else on the same page number
		// wrapped to the new count. Hide the old one and show the new one.
		final int previousPage = findPageWithId(previousId);
		// Pages [settings, clock, music] on page 2: deactivating music gives previousPage -1 and 2
		// % 2 = 0, so settings is shown.
		mCurrentPage = previousPage >= 0 ? previousPage : mCurrentPage % mActiveFragments.size();
		TopLevelLooksFragment newCurrent = activeFragmentAtPage(mCurrentPage);
		if (previousCurrent != newCurrent) {
			setFragmentViewVisibility(previousCurrent, View.GONE);
		}
		setFragmentViewVisibility(newCurrent, View.VISIBLE);
		// Brings the new current fragment to its resting state, since the page may have changed
		// without any drag.
		resetTransitionFor(newCurrent);
		updateEndingArrowsState();
		ALog.d("ControlHub=CHANGE_STATE, Available=%d, Enabled=%d, Active=%d",
				availableFragmentCount(), mEnabledFragments.size(), mActiveFragments.size());
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// Recorded before passing the request to the parent, so the intercept and touch logic also
		// step aside.
		mInterceptDisallowed = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Reset at the end of every gesture before children see it, so the next gesture starts
		// with no hotspot and no disallow.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mInterceptDisallowed = false;
				mActiveHotspot = WaitingTouch;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final boolean result;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Returns true only when a drag was in progress, which steals the end of the
				// gesture from the children.
				result = mTracking;
				mTracking = false;
				mInterceptDisallowed = false;
				mActiveHotspot = WaitingTouch;
				break;
			default:
				// Children keep the gesture when they asked for it, when there are fewer than two
				// pages or while a page animation runs.
				if (mInterceptDisallowed) {
					result = false;
				} else if (activeFragmentCount() < 2) {
					result = false;
				} else {
					if (mChangePageAnimator != null && mChangePageAnimator.isRunning()) {
						result = false;
					} else {
						switch (ev.getActionMasked()) {
							case MotionEvent.ACTION_DOWN: {
								mStartX = ev.getX();
								mStartY = ev.getY();
								mActiveHotspot = isHotspotTouched(mStartX, mStartY,
										getWidth(), getHeight(), HOTSPOT_AREA);
								// Intercepting the down sends the rest of the gesture to
								// onTouchEvent.
								if (mActiveHotspot != NoHotspotActive) {
									mStartFraction = mChangingFraction;
									result = true;
								} else {
									result = false;
								}
								break;
							}
							case MotionEvent.ACTION_MOVE: {
								if (!mTracking) {
									// The hotspot and the start point are taken from the oldest
									// sample batched into this move.
									if ((mActiveHotspot == WaitingTouch || mActiveHotspot == NoHotspotActive) &&
											ev.getHistorySize() > 0) {
										// If we are not tracking and we haven't received a hotspot
										// that is meaningful to us, we still look into history
										final int historicHotspot = isHotspotTouched(ev.getHistoricalX(0),
												ev.getHistoricalY(0), getWidth(), getHeight(), HOTSPOT_AREA);
										final float startY = ev.getHistoricalY(0);
										// The oldest sample must be still or moving down from the
										// top band with a previous page, or still or moving up
										// from the bottom band with a next page, before it becomes
										// the start point.
										if ((startY <= ev.getY() && historicHotspot == TopHotspotActive &&
												hasPrevious()) || (startY >= ev.getY() &&
												historicHotspot == BottomHotspotActive && hasNext())) {
											mActiveHotspot = historicHotspot;
											mStartX = ev.getHistoricalX(0);
											mStartY = startY;
											mStartFraction = mChangingFraction;
										} else {
											result = false;
											break;
										}
									}

									// Succeeds only once the move has a vertical direction that
									// matches the hotspot.
									if (checkStartTrack(ev)) {
										result = true;
									} else {
										result = false;
									}
								} else {
									// If we are tracking we intercept, of course
									result = true;
								}
								break;
							}
							// While we may never go here, for completeness
							default: {
								result = false;
								break;
							}
						}
					}
				}
				break;
		}
		return result;
	}

	/**
	 * Ignores events while a child holds the gesture or a page animation runs. With fewer than two
	 * pages it ends any drag still in progress.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean result;
		if (mInterceptDisallowed || (mChangePageAnimator != null && mChangePageAnimator.isRunning())) {
			result = false;
		} else {
			if (activeFragmentCount() < 2) {
				if (mTracking) {
					onEndChangingPage();
					mTracking = false;
				}
				result = false;
			} else {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						mStartX = event.getX();
						mStartY = event.getY();

						if (mActiveHotspot != NoHotspotActive) {
							// Flash the arrows to indicate user feedback
							updateStartingArrowsState();
						}

						// Returning true on the down keeps the following moves coming here.
						result = true;
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						if (mTracking || checkStartTrack(event)) {
							final float y = event.getY();
							final float deltaY = y - mStartY;
							final float height = getHeight();

							// Clamp the fraction to [-1, 1]
							final float fraction = clamp(-1f, 1f, (height * mStartFraction + deltaY) / height);
							onChangingPage(fraction);

							result = true;
						} else {
							// Still consumed while the direction is undecided, so later moves can
							// start the drag.
							result = true;
						}
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						mActiveHotspot = WaitingTouch;
						if (mTracking) {
							// Settles the drag by snapping back, completing by animation or
							// committing at once.
							onEndChangingPage();
							mTracking = false;

							mInterceptDisallowed = false;
							// Gives the parent back its interception once this drag has ended.
							getParent().requestDisallowInterceptTouchEvent(false);
						} else {
							// A touch that never became a drag only restores the resting arrow
							// state.
							updateEndingArrowsState();
						}
						result = true;
						break;
					}
					default:
						result = super.onTouchEvent(event);
						break;
				}
			}
		}
		return result;
	}

	@Override
	public Map<View, List<Transition>> getViewTransitions() {
		ArrayMap<View, List<Transition>> result = new ArrayMap<>();
		// The pager scales and fades as one during outer screen transitions.
		result.put(this, Transition.createList(ScaleTransition.STANDARD, FadeTransition.STANDARD));
		return result;
	}

	@Override
	public AnimatorSet getViewPostTransitionAnimatorSet() {
		return null;
	}

	@Override
	public View getView() {
		return this;
	}

	private void init() {
		// The short system animation time serves as the full-page duration.
		mChangePageAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		mFractionUpdater = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final float value = ((float) animation.getAnimatedValue());
				// Both drag-release and forced animations feed their value through here, so they
				// render like a drag.
				onChangingPage(value);
				ControlHubPager.this.applyTransition();
			}
		};
		mAnimatorListener = new AnimatorListenerAdapter() {
			// Per-listener flag, reset on each start, so only a release animation that finished
			// uncancelled commits the page.
			boolean cancel;

			@Override
			public void onAnimationStart(Animator animation) {
				cancel = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancel) {
					ControlHubPager.this.commitPageChanged();
				}
				// Cleared even on cancel, so later checks do not see a finished animator as
				// running.
				mChangePageAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancel = true;
			}
		};

		// Skipped in the layout editor, where the asset request below cannot run because the
		// context is cast to LooksContext.
		if (!isInEditMode()) {
			createAssetDependency();
		}
	}

	private void createAssetDependency() {
		// Replaces the matching arrow drawable whenever either arrow asset is delivered; other
		// asset names are ignored.
		LookAsset.OnUpdate update = new LookAsset.OnUpdate() {
			@Override
			public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag,
								int imageHash) {
				switch (asset.name) {
					case "navigation_arrow_up.png":
						mUpArrow.setImageDrawable(asset.asBitmapDrawable(getResources()));
						break;
					case "navigation_arrow_down.png":
						mDownArrow.setImageDrawable(asset.asBitmapDrawable(getResources()));
						break;
				}
			}
		};
		mAssetDependency = new AssetDependency(update,
				"navigation_arrow_up.png", "navigation_arrow_down.png");

		// The context must implement LooksContext or the cast throws ClassCastException.
		mAssetDependency.requestAll((LooksContext) getContext());
	}

	/**
	 * Settings and clock keep their fixed order; every other app uses its key in the enabled map,
	 * or -1 when it is not enabled.
	 */
	private int orderOfApp(@IdRes int id) {
		final int order;
		switch (id) {
			case R.id.page_settings_id:
			case R.id.page_clock_id:
				order = defaultOrderFor(id);
				break;
			default:
				final int index = mEnabledFragments.indexOfValue(id);
				order = index >= 0 ? mEnabledFragments.keyAt(index) : -1;
				break;
		}
		return order;
	}

	private boolean checkStartTrack(MotionEvent event) {
		final boolean result;
		final float y = event.getY();
		// A downward drag needs the top hotspot and a previous page. An upward drag needs the
		// bottom hotspot and a next page; a move with no vertical part is neither. On success the
		// start point moves to here, so the fraction starts at zero.
		if (y == mStartY || (y > mStartY && (mActiveHotspot != TopHotspotActive || !hasPrevious())) ||
				(y < mStartY && (mActiveHotspot != BottomHotspotActive || !hasNext()))) {
			result = false;
		} else {
			// From here on the view is tracking, and later moves go straight to the fraction
			// computation.
			mTracking = true;
			mStartX = event.getX();
			mStartY = y;
			onStartChangingPage();
			result = true;
		}
		return result;
	}

	/**
	 * Disables the view for the duration of a forced switch and builds the cache for a target page
	 * that need not be a neighbour.
	 */
	private void onStartForcedChangingPage(int page) {
		mTracking = true;
		getParent().requestDisallowInterceptTouchEvent(true);
		setEnabled(false);
		buildTransitionCache(page);
		applyTransition();

		// Flash the arrows to indicate user feedback
		updateStartingArrowsState();
	}

	private void onEndForcedChangingPage(int page) {
		mTracking = false;
		getParent().requestDisallowInterceptTouchEvent(false);
		setEnabled(true);
		// Commits the exact target page rather than deriving it from the sign of the fraction.
		commitForcedPageChanged(page);
		mChangePageAnimator = null;
	}

	private void onChangingPage(float fraction) {
		mChangingFraction = fraction;
		applyTransition();
		updateChangingArrowsState(fraction);
	}

	/**
	 * Cancels a leftover release animation so that it cannot commit over the new drag; the top
	 * hotspot targets the previous page and the bottom one the next.
	 */
	private void onStartChangingPage() {
		getParent().requestDisallowInterceptTouchEvent(true);
		if (mChangePageAnimator != null) {
			mChangePageAnimator.cancel();
			mChangePageAnimator = null;
		}
		buildTransitionCache(mActiveHotspot == TopHotspotActive ?
				getPreviousPage() : getNextPage());
		applyTransition();
		// Flash the arrows to indicate user feedback
		updateStartingArrowsState();
	}

	/**
	 * At zero or at full travel it commits at once. Otherwise it animates the rest of the way,
	 * with a duration scaled by the distance left.
	 */
	private void onEndChangingPage() {
		mActiveHotspot = WaitingTouch;
		getParent().requestDisallowInterceptTouchEvent(false);
		// No movement, just commit the current state
		if (mChangingFraction == 0) {
			commitPageChanged();
		} else {
			final float absoluteFraction = Math.abs(mChangingFraction);
			if (absoluteFraction >= 1) {
				commitPageChanged();
			} else {
				// If it's a tiny movement we just revert to zero value, otherwise we pass through
				// the full value
				if (absoluteFraction < 0.05f) {
					mChangePageAnimator = ValueAnimator.ofFloat(mChangingFraction, 0);
					mChangePageAnimator.setDuration((long) (mChangePageAnimationDuration * absoluteFraction));
				} else {
					mChangePageAnimator = ValueAnimator.ofFloat(mChangingFraction,
							mChangingFraction < 0 ? -1.0f : 1.0f);
					mChangePageAnimator.setDuration(
							(long) ((1.0f - absoluteFraction) * mChangePageAnimationDuration));
				}
				mChangePageAnimator.addUpdateListener(mFractionUpdater);
				// The shared listener commits on a natural end; after a snap-back, changePage sees
				// zero and the page stays the same.
				mChangePageAnimator.addListener(mAnimatorListener);
				mChangePageAnimator.start();
			}
		}
	}

	/**
	 * Hides every collected fragment, then shows only the current page's fragment at rest.
	 */
	private void resetTransition() {
		for (int i = 0, size = availableFragmentCount(); i < size; ++i) {
			setFragmentViewVisibility(availableFragmentAt(i), View.GONE);
		}
		final TopLevelLooksFragment fragment = activeFragmentAtPage(mCurrentPage);
		resetTransitionFor(fragment);
	}

	/**
	 * Puts the root fade and every sub-view transition at fraction 0 with no translation.
	 */
	private static void resetTransitionFor(TopLevelLooksFragment fragment) {
		setFragmentViewVisibility(fragment, View.VISIBLE);
		//noinspection ConstantConditions
		FadeTransition.STANDARD.onTransition(fragment.getView(),
				0f, FadeTransition.STANDARD.getInterpolator().getInterpolation(0), 0);
		Map<View, List<Transition>> map = fragment.getViewTransitions();

		for (Map.Entry<View, List<Transition>> entry : map.entrySet()) {
			View view = entry.getKey();
			@SuppressWarnings("UnnecessaryLocalVariable") float fraction = 0;
			List<Transition> transitions = entry.getValue();
			for (Transition transition : transitions) {
				final PositionInterpolator interpolator = transition.getInterpolator();
				final float interpolatedValue = interpolator.getInterpolation(fraction);
				transition.onTransition(view, fraction, interpolatedValue, 0);
			}
		}
	}

	/**
	 * The target slot sits one page away from the current one: fraction 0.3 places it at -0.7,
	 * above the screen, and -0.3 places it at 0.7, below. At zero only the current page is drawn.
	 */
	private void applyTransition() {
		final int height = getHeight();
		if (mChangingFraction > 0) {
			transition(mCache[1].getView(), mCacheSubViewCache[1],
					mCacheRootTransition[1], mCacheTransition[1], -1.0f + mChangingFraction, height);
		} else if (mChangingFraction < 0) {
			transition(mCache[1].getView(), mCacheSubViewCache[1],
					mCacheRootTransition[1], mCacheTransition[1], 1.0f + mChangingFraction, height);
		}

		transition(mCache[0].getView(), mCacheSubViewCache[0],
				mCacheRootTransition[0], mCacheTransition[0], mChangingFraction, height);
	}

	private void buildTransitionCache(int toPage) {
		mCache[0] = activeFragmentAtPage(mCurrentPage);
		mCache[1] = activeFragmentAtPage(toPage);
		mCacheRootTransition[0] = FadeTransition.STANDARD;
		// A clock target fades normally, while other targets use HIDE_UNTIL_END.
		mCacheRootTransition[1] = mCache[1].getId() == R.id.page_clock_id ?
				FadeTransition.STANDARD : FadeTransition.HIDE_UNTIL_END;

		for (int i = 0; i < 2; ++i) {
			final TopLevelLooksFragment fragment = mCache[i];
			final Map<View, List<Transition>> map = fragment.getViewTransitions();
			final int mapSize = map.size();
			int index = 0;
			mCacheSubViewCache[i] = new View[mapSize];
			mCacheTransition[i] = new Transition[mapSize][];
			// Entry order is fixed here, so the sub-view and transition arrays share indices.
			for (Map.Entry<View, List<Transition>> entry : map.entrySet()) {
				mCacheSubViewCache[i][index] = entry.getKey();
				final List<Transition> transitionList = entry.getValue();
				mCacheTransition[i][index] = transitionList.toArray(new Transition[transitionList.size()]);
				++index;
			}
		}
		// Arrows animation pre-computation
		final int maxIndex = activeFragmentCount() - 1;
		mCacheFromAlphaUp = mCurrentPage > 0 ? 1.0f : 0.0f;
		mCacheFromAlphaDown = mCurrentPage < maxIndex ? 1.0f : 0.0f;
		mCacheToAlphaUp = toPage > 0 ? 1.0f : 0.0f;
		mCacheToAlphaDown = toPage < maxIndex ? 1.0f : 0.0f;

		// The description curtain
		final String description = mCache[1].getTitle();
		// The target's title is revealed under the curtain; both start fully transparent and
		// follow the fraction in updateChangingArrowsState.
		final boolean shouldRevealDescription = description != null && !description.isEmpty();
		if (!shouldRevealDescription) {
			mTitleCurtain.setVisibility(View.GONE);
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setText(description);
			mTitleCurtain.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.VISIBLE);

			mTitleCurtain.setAlpha(0f);
			mTitle.setAlpha(0f);
		}
	}

	private void disposeTransitionCache() {
		Arrays.fill(mCache, null);
		Arrays.fill(mCacheSubViewCache, null);
		Arrays.fill(mCacheTransition, null);
	}

	private void updateStartingArrowsState() {
		// Each arrow shows only when a neighbouring page exists in its direction.
		float alphaUp = mCurrentPage > 0 ? 1f : 0f;
		float alphaDown = mCurrentPage < activeFragmentCount() - 1 ? 1f : 0f;

		mUpArrow.animate().alpha(alphaUp).start();
		mDownArrow.animate().alpha(alphaDown).start();
	}

	private void updateChangingArrowsState(float fraction) {
		// Stops running arrow animations so the alphas set below are not overwritten.
		mUpArrow.clearAnimation();
		mDownArrow.clearAnimation();

		final float absoluteFraction = Math.abs(fraction);
		final float alphaTween = 1.0f - absoluteFraction;

		mTitleCurtain.setAlpha(absoluteFraction);
		mTitle.setAlpha(absoluteFraction);

		// Blends from the start alpha at fraction 0 to the target alpha at full travel; from 0, to
		// 1 and fraction 0.25 give 1 - 1 × 0.75 = 0.25.
		final float alphaUp = mCacheToAlphaUp - (mCacheToAlphaUp - mCacheFromAlphaUp) * alphaTween;
		final float alphaDown = mCacheToAlphaDown - (mCacheToAlphaDown - mCacheFromAlphaDown) * alphaTween;

		mUpArrow.setAlpha(alphaUp);
		mDownArrow.setAlpha(alphaDown);
	}

	private void updateEndingArrowsState() {
		// The clock page hides both arrows and leaves the title as it is.
		if (isAppCurrent(R.id.page_clock_id)) {
			mUpArrow.animate().alpha(0).start();
			mDownArrow.animate().alpha(0).start();
		} else {
			float alphaUp = mCurrentPage > 0 ? 1f : 0f;
			float alphaDown = mCurrentPage < activeFragmentCount() - 1 ? 1f : 0f;

			mTitle.animate().alpha(0).start();
			// The curtain fades out one short animation time after the title.
			mTitleCurtain.animate().alpha(0).
					setStartDelay(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
			mUpArrow.animate().alpha(alphaUp).start();
			mDownArrow.animate().alpha(alphaDown).start();
		}
	}

	private static void transition(View root, View[] views, Transition rootTransitionOverride,
								   Transition[][] transitionList, float value, int height) {
		// A page a full height or more away is hidden instead of transformed.
		if (Math.abs(value) >= 1.0f) {
			root.setVisibility(GONE);
		} else {
			root.setVisibility(VISIBLE);
			// Height 320 and value -0.25 give a translation of -80 px, which every transition of
			// this page shares.
			final int appliedTranslation = (int) Math.floor(height * value);
			rootTransitionOverride.onTransition(root, value,
					rootTransitionOverride.getInterpolator().getInterpolation(value), appliedTranslation);

			for (int i = 0, t = transitionList.length; i < t; ++i) {
				final Transition[] transitions = transitionList[i];
				final View view = views[i];
				for (Transition transition : transitions) {
					final PositionInterpolator interpolator = transition.getInterpolator();
					final float interpolatedValue = interpolator.getInterpolation(value);
					transition.onTransition(view, value, interpolatedValue, appliedTranslation);
				}
			}
		}
	}

	/**
	 * Requires the fragment to have a view.
	 */
	private static void setFragmentViewVisibility(TopLevelLooksFragment fragment, int visibility) {
		final View v = fragment.getView();
		assert v != null;
		v.setVisibility(visibility);
	}

	private void commitPageChanged() {
		final int previousPage = mCurrentPage;
		// Moves one page in the direction given by the fraction's sign; a fraction of zero keeps
		// the page.
		changePage(mChangingFraction);
		finishCommitPage(mCurrentPage, previousPage);
	}

	private void commitForcedPageChanged(int page) {
		final int previousPage = mCurrentPage;
		changeToPage(page);
		finishCommitPage(mCurrentPage, previousPage);
	}

	/**
	 * onExit runs only when the page changed, but onEnter runs on every commit, including a
	 * snap-back to the same page.
	 */
	private void finishCommitPage(int page, int lastPage) {
		mChangingFraction = 0;
		disposeTransitionCache();
		resetTransition();
		updateEndingArrowsState();

		if (page != lastPage) {
			TopLevelLooksFragment previousFragment = activeFragmentAtPage(lastPage);
			previousFragment.onExit();
		}

		TopLevelLooksFragment fragment = activeFragmentAtPage(page);
		fragment.onEnter();
	}

	private void changePage(float value) {
		if (value == 0) {
			return;
		}

		// getNextPage and getPreviousPage wrap around, but drags never reach the wrap because
		// hasNext and hasPrevious block them at the ends.
		mCurrentPage = value < 0 ? getNextPage() : getPreviousPage();
	}

	private void changeToPage(int page) {
		mCurrentPage = page;
	}

	private boolean hasNext() {
		// False on the last page, so a drag from the bottom hotspot cannot wrap to the first page.
		return mCurrentPage != mActiveFragments.size() - 1;
	}

	private int getNextPage() {
		return mCurrentPage == mActiveFragments.size() - 1 ? 0 : mCurrentPage + 1;
	}

	private boolean hasPrevious() {
		return mCurrentPage != 0;
	}

	private int getPreviousPage() {
		return mCurrentPage == 0 ? mActiveFragments.size() - 1 : mCurrentPage - 1;
	}

	private int activeFragmentCount() {
		return mActiveFragments.size();
	}

	private int findPageWithId(@IdRes int id) {
		// -1 when the app is not active.
		return mActiveFragments.indexOfValue(id);
	}

	private @IdRes
	int activeFragmentIdAtPage(int page) {
		// Before collectFragments there is no page: no app is current.
		return page < mActiveFragments.size() ? mActiveFragments.valueAt(page) : 0;
	}

	private int availableFragmentCount() {
		return mAllFragments.size();
	}

	private TopLevelLooksFragment activeFragmentAtPage(int page) {
		return availableFragmentWithId(activeFragmentIdAtPage(page));
	}

	private TopLevelLooksFragment availableFragmentWithId(@IdRes int id) {
		return mAllFragments.get(id);
	}

	private TopLevelLooksFragment availableFragmentAt(int pos) {
		return mAllFragments.valueAt(pos);
	}

	private static float clamp(float min, float max, float value) {
		// Arguments are min, max, value, in that order.
		return Math.max(min, Math.min(value, max));
	}

	private static @HotspotStatus
	int isHotspotTouched(float x, float y, float w, float h, float percentage) {
		int result = NoHotspotActive;
		final float d = w * percentage;
		final float radius = w / 2.0f;
		final float innerRadius = radius - d;
		if (y < 36.0f + d) {
			result = TopHotspotActive;
		} else if (y > h - 36.0f) {
			final float radialDistance = OlioMath.squaredDistance(radius, radius, x, y);
			if (radialDistance > innerRadius * innerRadius) {
				result = BottomHotspotActive;
			}
		}
		return result;
	}

	private static @IdRes
	int appIdForCategoryName(@NonNull String categoryName) {
		switch (categoryName) {
			case "current_calls":
				return R.id.page_phone_id;
			case "navigation":
				return R.id.page_navigation_id;
			case "music":
				return R.id.page_music_id;
			default:
				return R.id.control_hub_null;
		}
	}

	/**
	 * Fixed page order of the apps; an unknown id is logged as an error and gets -1.
	 */
	private static int defaultOrderFor(@IdRes int id) {
		final int order;
		switch (id) {
			case R.id.page_settings_id:
				order = 0;
				break;
			case R.id.page_clock_id:
				order = 1;
				break;
			case R.id.page_phone_id:
				order = 2;
				break;
			case R.id.page_navigation_id:
				order = 3;
				break;
			case R.id.page_music_id:
				order = 4;
				break;
			default:
				ALog.e("ControlHub=GET_PAGE_FOR_FRAGMENT, Id=0x%X, Result=ERROR, Reason=PAGE_NOT_FOUND",
						id);
				order = -1;
				break;
		}
		return order;
	}

	private static void collectFragment(FragmentManager manager, SparseArray<TopLevelLooksFragment> available,
										SparseIntArray enabled, SparseIntArray active) {
		// Runs pending fragment transactions first, so fragments added just before are found by
		// id.
		manager.executePendingTransactions();
		for (int id : ALL_APP_FRAGMENT_IDS) {
			final Fragment fragment = manager.findFragmentById(id);
			// Each fragment found is stored, hidden and marked enabled at its default order.
			if (fragment instanceof TopLevelLooksFragment) {
				available.put(id, (TopLevelLooksFragment) fragment);
				setFragmentViewVisibility((TopLevelLooksFragment) fragment, View.GONE);
				enabled.put(defaultOrderFor(id), id);
			}
		}
		// The starting active apps are put whether or not their fragments were found.
		for (int id : STARTING_ACTIVE_APP_FRAGMENT_IDS) {
			int order = defaultOrderFor(id);
			active.put(order, id);
		}
	}

	private static void dumpFragmentState(String tag, SparseArray<TopLevelLooksFragment> all,
										  SparseIntArray enable, SparseIntArray active) {
		final String[] states = new String[all.size()];
		for (int i = 0, size = states.length; i < size; ++i) {
			final int id = all.keyAt(i);
			final TopLevelLooksFragment fragment = all.valueAt(i);
			// The printed page is the app's index in the enabled map, not its order key.
			final int order = enable.indexOfValue(id);
			final int activeOrder = active.indexOfValue(id);
			final String result = String.format(Locale.getDefault(),
					"{id:0x%X, title:'%s', page:%d, enabled:%s, active:%s, visible:%s}",
					id, fragment.getTitle(), order, order >= 0, activeOrder >= 0,
					isFragmentViewVisible(fragment));
			states[i] = result;
		}
		ALog.d("ControlHub=%s, Result=[%s]", tag, TextUtils.join(", ", states));
	}

	private static boolean isFragmentViewVisible(Fragment fragment) {
		final View v = fragment.getView();
		// False when the fragment has no view yet.
		return v != null && v.getVisibility() == VISIBLE;
	}

	/**
	 * Holds one callback slot: a later andThen replaces the earlier action, and fire runs
	 * whichever action is stored at that moment.
	 */
	public static class Continuation {

		private boolean fired;
		/**
		 * A no-op default, so firing before any andThen does nothing.
		 */
		private Runnable action = new Runnable() {
			@Override
			public void run() {
				// noop
			}
		};

		Continuation(boolean fired) {
			this.fired = fired;
		}

		// Runs the action now if already fired, otherwise once fired
		public void andThen(Runnable action) {
			this.action = action;
			if (fired) {
				action.run();
			}
		}

		void fire() {
			fired = true;
			action.run();
		}
	}
}
