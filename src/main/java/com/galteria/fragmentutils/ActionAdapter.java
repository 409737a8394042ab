package com.galteria.fragmentutils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.annotation.IntDef;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.util.ALog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Three-page adapter with action lists left and right of a middle fragment. There are no pages
 * until setMiddleFragment receives a non-null fragment.
 */
public class ActionAdapter extends FragmentStatePagerAdapter
										implements StandardizedFragmentPagerAdapter {
	
	public static final int PAGE_LEFT = 0;
	public static final int PAGE_MIDDLE = 1;
	public static final int PAGE_RIGHT = 2;
	
	@IntDef({PAGE_LEFT, PAGE_MIDDLE, PAGE_RIGHT})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Page {}
	
	private StockViewPager mPager;
	private ActionListFragment mLeftActionListFragment;
	private Fragment mMiddleFragment;
	private ActionListFragment mRightActionListFragment;
	private StreamItem mCurrentNotification;

	/**
	 * Constructor for ActionAdapter.
	 *
	 * @param fm the associated fragment manager
	 * @param hostPager the associated {@link StockViewPager}
	 * @param factory the factory used for creating the {@link ActionListFragment}s for the left
	 *                and right screens.
	 */
	public ActionAdapter(FragmentManager fm, StockViewPager hostPager,
							ActionListFragmentFactory factory) {
		super(fm);
		mPager = hostPager;
		// A limit of 2 keeps all three pages alive from any position.
		mPager.setOffscreenPageLimit(2);
		mLeftActionListFragment = factory.create();
		mLeftActionListFragment.setPosition(PAGE_LEFT);
		mLeftActionListFragment.setActionAdapter(this);
		mRightActionListFragment = factory.create();
		mRightActionListFragment.setPosition(PAGE_RIGHT);
		mRightActionListFragment.setActionAdapter(this);
	}

	public void setMiddleFragment(Fragment fragment) {
		mMiddleFragment = fragment;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// 0 pages without a middle fragment, otherwise always 3.
		return mMiddleFragment == null ? 0 : 3;
	}

	public StockViewPager getPager() {
		return mPager;
	}

	@Override
	public int getItemPosition(final Object obj) {
		// POSITION_NONE for unknown objects, or when there is no middle fragment, makes the pager
		// drop that page. A replaced middle fragment is removed this way on
		// notifyDataSetChanged().
		int result = POSITION_NONE;
		if (obj != null && mMiddleFragment != null) {
			if (Objects.equals(obj, mLeftActionListFragment)) {
				result = PAGE_LEFT;
			} else if (Objects.equals(obj, mMiddleFragment)) {
				result = PAGE_MIDDLE;
			} else if (Objects.equals(obj, mRightActionListFragment)) {
				result = PAGE_RIGHT;
			}
		}
		return result;
	}

	@Override
	public Fragment getItem(final int position) {
		Fragment result = null;
		if (mMiddleFragment != null) {
			switch (position) {
				case PAGE_LEFT:
					result = mLeftActionListFragment;
					break;
				case PAGE_MIDDLE:
					result = mMiddleFragment;
					break;
				case PAGE_RIGHT:
					result = mRightActionListFragment;
					break;
			}
		}
		return result;
	}

	/**
	 * Enables or disables paging based on the passed-in flag.
	 *
	 * @param areActionsPresent a flag indicating if the paging should be enabled
	 */
	public void setAreActionsPresent(final boolean areActionsPresent) {
		mPager.setEnabled(areActionsPresent);
		// When paging is disabled, the pager snaps back to the middle page so it cannot stay on an
		// action page.
		if (!areActionsPresent && mMiddleFragment != null) {
			mPager.setCurrentItem(PAGE_MIDDLE);
		}
	}

	/**
	 * Updates the adapter with a new {@link StreamItem} and its associated actions.
	 *
	 * @param notification the update {@link StreamItem}
	 */
	public void updateCurrentNotification(final StreamItem notification) {
		mCurrentNotification = notification;
		if (notification == null) {
			ALog.d("Updating notification actions for notification: None");
			setAreActionsPresent(false);
			setActions(null, null);
		} else {
			ALog.d("Updating notification actions for notification: %s", notification.toString());
			List<Message> actions = notification.getActions();
			Message dismissAction = notification.getDismissAction();
			// Left gets the regular actions; right gets only the dismiss action. setActions() then
			// recomputes paging from these two lists.
			setAreActionsPresent((actions != null && !actions.isEmpty()) || dismissAction != null);
			setActions(actions,
					dismissAction == null ? null : Collections.singletonList(dismissAction));
		}
	}

	/**
	 * Returns the {@link StreamItem} associated with the actions currently in the adapter.
	 */
	public StreamItem getNotification() {
		return mCurrentNotification;
	}

	/**
	 * Sets the actions that should be displayed on the two pager fragments.
	 *
	 * @param actionsLeft is a list of actions that will be displayed on the left. Null list or
	 *                     empty list means no action button will be present on the left.
	 *
	 * @param actionsRight is a list of actions that will be displayed on the right. Null list or
	 *                      empty list means no action button will be present on the right.
	 */
	public void setActions(List<Message> actionsLeft,
								List<Message> actionsRight) {
		setLeftActions(actionsLeft);
		setRightActions(actionsRight);
		// Paging is enabled when either side shows at least one action.
		setAreActionsPresent(!mLeftActionListFragment.mMessageList.isEmpty() ||
						!mRightActionListFragment.mMessageList.isEmpty());
		notifyDataSetChanged();
	}

	/**
	 * Shows the left actions for the notification.  If the passed-in list is null or holds no
	 * titled action, then mLeftActionListFragment will display "no actions" message.
	 *
	 * @param actionsLeft the actions that should be inflated and displayed
	 */
	public void setLeftActions(List<Message> actionsLeft) {
		mLeftActionListFragment.updateActions(actionsLeft);
		mLeftActionListFragment.showNoActionsText(mLeftActionListFragment.mMessageList.isEmpty());
	}

	/**
	 * Shows the right actions for the notification.  If the passed-in list is null or holds no
	 * titled action, then mRightActionListFragment will display "no actions" message.
	 *
	 * @param actionsRight the actions that should be inflated and displayed
	 */
	public void setRightActions(List<Message> actionsRight) {
		mRightActionListFragment.updateActions(actionsRight);
		mRightActionListFragment.showNoActionsText(mRightActionListFragment.mMessageList.isEmpty());
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mLeftActionListFragment.setOnClickListener(listener);
		mRightActionListFragment.setOnClickListener(listener);
	}

	/**
	 * With three views on screen, slot 0 draws the middle page's child index, slot 1 the left
	 * page's and slot 2 the right page's. Any other count returns the position unchanged.
	 */
	public int getItemDrawOrder(int numViewsOnScreen, @Page int position) {
		if (numViewsOnScreen == 3) {
			switch (position) {
				case PAGE_LEFT:
					position = mPager.indexOfChild(mMiddleFragment.getView());
					break;
				case PAGE_MIDDLE:
					position = mPager.indexOfChild(mLeftActionListFragment.getView());
					break;
				case PAGE_RIGHT:
					position = mPager.indexOfChild(mRightActionListFragment.getView());
					break;
			}
		}
		return position;
	}

	/**
	 * Custom {@link ActionListFragment}s will be created via the use of this factory.
	 */
	public interface ActionListFragmentFactory {
		ActionListFragment create();
	}

}
