/*
 * Stand-in for com.android.support:support-v13's FragmentStatePagerAdapter, which no reachable
 * registry serves. Written for this project from its callers: a PagerAdapter whose pages are
 * framework fragments, added to the FragmentManager while shown and removed when destroyed.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapterBase {

    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment != null) {
            return fragment;
        }
        fragment = getItem(position);
        if (fragment != mPrimary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        mFragments.put(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int index = mFragments.indexOfValue((Fragment) object);
        if (index >= 0) {
            mFragments.removeAt(index);
        }
        transaction().remove((Fragment) object);
    }
}
