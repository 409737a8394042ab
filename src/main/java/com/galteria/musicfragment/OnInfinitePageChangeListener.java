/*
 * Declares callbacks for the start, progress offset and settled positions of a page change.
 */
package com.galteria.musicfragment;

public interface OnInfinitePageChangeListener {
    public void onPageChangeStarted();
    public void onPageChanged(int fragmentPosition, int realPosition);
    public void onPageChanging(int fragmentPosition, float relativeOffset);
}
