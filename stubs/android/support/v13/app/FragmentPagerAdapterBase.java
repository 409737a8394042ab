/*
 * Part of the stand-ins for com.android.support:support-v13's pager adapters (not served by any
 * reachable registry): what FragmentPagerAdapter and FragmentStatePagerAdapter share, a
 * PagerAdapter whose pages are framework fragments changed in one transaction per update.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * This base and both adapters here keep PagerAdapter's saveState and restoreState, which save
 * nothing; the library's FragmentStatePagerAdapter saves and restores its fragments' states.
 */
abstract class FragmentPagerAdapterBase extends PagerAdapter {

    final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;
    Fragment mPrimary;

    FragmentPagerAdapterBase(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mPrimary) {
            if (mPrimary != null) {
                mPrimary.setMenuVisibility(false);
                mPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
