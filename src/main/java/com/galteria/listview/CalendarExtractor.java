/*
 * Builds the detail rows for the calendar card: extract ignores the item's contents and instead
 * loads the calendar data stored under a fixed notification key. It sorts that data's events by
 * start time and drops the leading run of events that have already ended. Each remaining event
 * becomes a Title row, followed by a Description row when it has text. The schedule icon is cached
 * from imageReceived, so rows built before that image arrives carry a null icon.
 */
package com.galteria.listview;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;

import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalendarExtractor implements DetailContentsAdapter.Extractor {
    /**
     * canExtract accepts an item only when its notification id equals this exact string.
     */
    public static final String CALENDAR_CARD_NOTIFICATION_ID = "com.oliodevices.CalendarDetector:CARD_NOTIFICATION_ID";

    private final ContentResolver mContentResolver;

    private Drawable mIcon;


    public CalendarExtractor(ContentResolver cr) {
        mContentResolver = cr;
    }

    @Override
    public boolean canExtract(StreamItem item) {
        return CALENDAR_CARD_NOTIFICATION_ID.equals(item.getNotificationId());
    }

    @Override
    public List<DetailContentsAdapter.Entry> extract(StreamItem item) {
        CalendarComplicationData calendarData = (CalendarComplicationData)
                NotificationContract.Notifications.originalNotificationForId(
                        mContentResolver, "com.galteria.phone_state.CalendarComplicationData");

        List<DetailContentsAdapter.Entry> entries;
        if (null == calendarData) {
            entries = Collections.emptyList();
        } else {
            // Sorting a copy leaves the list held by the calendar data in its original order.
            List<CalendarEvent> events = new ArrayList<>(calendarData.getCalendarEvents());
            Collections.sort(events, new Comparator<CalendarEvent>() {
                @Override
                public int compare(CalendarEvent lhs, CalendarEvent rhs) {
                    return Long.compare(lhs.startTime.getTime(), rhs.startTime.getTime());
                }
            });
            int start;
            // Find the current event and skip the ones that have already
            // finished.
            long now = System.currentTimeMillis();
            // Stops at the first event in start order whose end time is after now; for example,
            // with end times of 10:00 and 11:00 and a current time of 10:30, start becomes 1. Only
            // that leading run is skipped, so an ended event that follows one still running is
            // kept.
            for (start = 0; start < events.size(); ++start) {
                CalendarEvent event = events.get(start);
                if (event.endTime.getTime() > now) {
                    break;
                }
            }

            // Sized for the worst case, since each event adds one Title and at most one
            // Description.
            entries = new ArrayList<>(events.size() * 2);
            for (int pos = start; pos < events.size(); ++pos) {
                CalendarEvent event = events.get(pos);
                CharSequence title = event.title;
                long startTime = event.startTime.getTime();
                long endTime = event.endTime.getTime();
                CharSequence relativeTime = new TimeAheadGenerator(startTime, endTime);
                DetailContentsAdapter.Title titleEntry = new DetailContentsAdapter.Title(
                        mIcon, title, null, relativeTime);
                entries.add(titleEntry);
                if (null != event.description && !event.description.isEmpty()) {
                    entries.add(new DetailContentsAdapter.Description(event.description));
                }
            }
        }

        return entries;
    }

    @Override
    public void imageReceived(String key, Drawable image) {
        // Only this key updates the icon; images delivered under any other key are ignored.
        if ("icon_notification_schedule.png".equals(key)) {
            mIcon = image;
        }
    }

}
