/*
 * Fans each list scroll event out to several scroll listeners, so one instance set on a list can
 * serve all of them. Listeners are called in list order: first those given to the constructor,
 * then those added later.
 */
package com.galteria.fragmentutils;

import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiOnScrollListener implements AbsListView.OnScrollListener {

    List<AbsListView.OnScrollListener> mOnScrollListeners = new ArrayList<>();

    public MultiOnScrollListener(AbsListView.OnScrollListener... onScrollListeners) {
        // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList to let
        // addOnScrollListener grow the list.
        mOnScrollListeners = new ArrayList<>(Arrays.asList(onScrollListeners));
    }

    public void addOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListeners.add(listener);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener onScrollListener : mOnScrollListeners) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (AbsListView.OnScrollListener onScrollListener : mOnScrollListeners) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
