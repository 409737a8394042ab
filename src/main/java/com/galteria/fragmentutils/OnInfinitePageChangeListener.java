/*
 * Callbacks for a page change starting, in progress, and completed.
 */
package com.galteria.fragmentutils;

public interface OnInfinitePageChangeListener {

    void onPageChangeStarted();

    void onPageChanged(int oldPosition, int newPosition);

    void onPageChanging(int position, float positionOffset);
}
