/*
 * A CharSequence that shows how far off a time span's start is: before mStart it shows the
 * remaining time in minutes, hours or days, while the span runs it shows "Now", and once mEnd has
 * passed it is empty. update() recomputes the text at most once every five minutes, and the
 * CharSequence methods read the last computed string.
 */
package com.galteria.listview;

import android.support.annotation.NonNull;

public class TimeAheadGenerator implements CharSequence {
    // Milliseconds to minutes factor
    private static final float TO_MINUTES = 1.6666667e-05F;
    private static final int AN_HOUR = 60;
    private static final int A_DAY = AN_HOUR * 24;

    private static final int UPDATE_DELAY = 1000 * 60 * 5;
    private final long mStart;
    private final long mEnd;
    private long mNextUpdate;
    private String mCurrentData;

    public TimeAheadGenerator(long start, long end) {
        mStart = start;
        mEnd = end;
        mCurrentData = "";

        update();
    }

    public void update() {
        if (mNextUpdate <= System.currentTimeMillis()) {
            // Once the start has passed, the text only says whether the span is still running.
            if (mStart < System.currentTimeMillis()) {
                if (mEnd > System.currentTimeMillis()) {
                    mCurrentData = "Now";
                } else {
                    mCurrentData = "";
                }
                mNextUpdate = System.currentTimeMillis() + UPDATE_DELAY;
            } else {
                // Example: a start 90 minutes ahead gives "1h" through integer division, and one
                // less than 30 seconds ahead rounds to 0 and shows "Now".
                final int timeAgoMinutes = Math.abs(Math.round((mStart - System.currentTimeMillis()) * TO_MINUTES));
                if (timeAgoMinutes < 1) {
                    mCurrentData = "Now";
                } else if (timeAgoMinutes < AN_HOUR) {
                    mCurrentData = String.format("%dm", timeAgoMinutes);
                } else if (timeAgoMinutes < A_DAY) { // Less than a day
                    mCurrentData = String.format("%dh", timeAgoMinutes / AN_HOUR);
                } else {
                    mCurrentData = String.format("%dd", timeAgoMinutes / A_DAY);
                }
                mNextUpdate = System.currentTimeMillis() + UPDATE_DELAY;
            }
        }
    }

    @Override
    public int length() {
        return mCurrentData.length();
    }

    @Override
    public char charAt(int index) {
        return mCurrentData.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return mCurrentData.subSequence(start, end);
    }

    @NonNull
    @Override
    public String toString() {
        return mCurrentData;
    }
}
