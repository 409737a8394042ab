/*
 * Turns any StreamItem into two detail entries: a title row with the category icon, the sender and
 * a relative timestamp, followed by the message text. The timestamp is a TimestampGenerator, a
 * CharSequence computed from the creation date whose text update() refreshes at most once every
 * five minutes, so a title row can hold it as text while its value changes over time.
 */
package com.galteria.listview;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SimpleTextExtractor implements DetailContentsAdapter.Extractor {
    private final Map<String, Drawable> mIconMap;
    // Milliseconds to minutes factor
    private static final float TO_MINUTES = 1.6666667e-05F;
    private static final int AN_HOUR = 60;
    private static final int A_DAY = AN_HOUR * 24;

    public static class TimestampGenerator implements CharSequence {
        /**
         * Five minutes in milliseconds (300,000); update() calls within this window after the last
         * recompute leave the text unchanged.
         */
        private static final int UPDATE_DELAY = 1000 * 60 * 5;
        private final long mTimestamp;
        private long mNextUpdate;
        private String mCurrentData;

        public TimestampGenerator(Date date) {
            mTimestamp = date.getTime();
            mCurrentData = "";
            update();
        }

        public void update() {
            // mNextUpdate starts at 0, so the call from the constructor always computes the text.
            if (mNextUpdate <= System.currentTimeMillis()) {
                // With no Math.abs, a future date gives negative minutes, which fall below 1 and
                // show "Now"; otherwise 45 minutes shows "45m" and 200 minutes shows "3h".
                final int timeAgoMinutes = Math.round((System.currentTimeMillis() - mTimestamp) * TO_MINUTES);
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

    public SimpleTextExtractor(Map<String, Drawable> iconMap) {
        mIconMap = iconMap;
    }

    @Override
    public boolean canExtract(StreamItem notification) {
        // This extractor accepts every item.
        return true;
    }

    @Override
    public List<DetailContentsAdapter.Entry> extract(StreamItem notification) {
        final String message = notification.getDetailText();
        final String sender = notification.getDetailTitle();
        final Date date = notification.getDateCreated();
        final NotificationFilters.Category category = notification.getNotificationCategory();
        final Drawable icon = DetailContentsAdapter.getIcon(mIconMap, category);

        final ArrayList<DetailContentsAdapter.Entry> result = new ArrayList<>(2);
        // The title's third argument is null, and each extraction creates a fresh generator that
        // computes its text at once.
        result.add(new DetailContentsAdapter.Title(icon, sender, null, new TimestampGenerator(date)));
        result.add(new DetailContentsAdapter.Description(message));
        return result;
    }

    @Override
    public void imageReceived(String attachmentId, Drawable image) {
        // Nothing to do here
    }
}
