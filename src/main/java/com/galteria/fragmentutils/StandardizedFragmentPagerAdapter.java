/*
 * Minimal adapter contract: a fragment for each position and the page count.
 */
package com.galteria.fragmentutils;

import android.app.Fragment;

public interface StandardizedFragmentPagerAdapter {

    Fragment getItem(int position);

    int getCount();
}
