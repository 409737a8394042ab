/*
 * Carries the phone's calendar events as a parcelable message payload and filters the stored copy
 * by time. grabScheduleFromPhone reads the one stored instance from the notifications store by
 * this class's full name. It then copies into a new instance only the events that overlap the
 * requested window. writeToParcel and CREATOR must agree on the layout: a count, then for each
 * event its start ms, end ms, title and description.
 */
package com.galteria.phone_state;

import android.content.ContentResolver;
import android.os.Parcel;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The phone's calendar events for the schedule complication and the calendar card. The store
 * holds one of these, under this class's name.
 */
public class CalendarComplicationData extends MessagePayload {

    /**
     * Kept in arrival order; getCalendarEvents returns this list itself, so a caller that adds to
     * it changes the payload.
     */
    private final ArrayList<CalendarEvent> mCalendarEvents = new ArrayList<>();

    public void addCalendarEvent(CalendarEvent event) {
        mCalendarEvents.add(event);
    }

    public List<CalendarEvent> getCalendarEvents() {
        return mCalendarEvents;
    }

    /**
     * The stored events that overlap [from, to), or null if the phone has sent none.
     */
    public static CalendarComplicationData grabScheduleFromPhone(ContentResolver cr, Date from, Date to) {
        CalendarComplicationData stored = (CalendarComplicationData)
                NotificationContract.Notifications.originalNotificationForId(cr, CalendarComplicationData.class.getName());
        if (stored == null) {
            return null;
        }
        // A new instance holds the matches, so filtering leaves the stored payload's list
        // untouched; the event objects themselves are shared.
        CalendarComplicationData schedule = new CalendarComplicationData();
        for (CalendarEvent event : stored.mCalendarEvents) {
            // Overlap test with exclusive ends: for a window 10:00–11:00, an event 9:00–10:00 is
            // dropped because its end is not after 10:00, while 9:30–10:15 is kept.
            if (event.endTime.after(from) && event.startTime.before(to)) {
                schedule.addCalendarEvent(event);
            }
        }
        return schedule;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCalendarEvents.size());
        for (CalendarEvent event : mCalendarEvents) {
            dest.writeLong(event.startTime.getTime());
            dest.writeLong(event.endTime.getTime());
            dest.writeString(event.title);
            dest.writeString(event.description);
        }
    }

    @Override
    public String toString() {
        return "CalendarComplicationData{events=" + mCalendarEvents.size() + "}";
    }

    public static final Creator<CalendarComplicationData> CREATOR = new Creator<CalendarComplicationData>() {
        @Override
        public CalendarComplicationData createFromParcel(Parcel source) {
            CalendarComplicationData data = new CalendarComplicationData();
            // Reads in the order writeToParcel wrote; Java evaluates the constructor arguments
            // left to right, so start, end, title and description line up. A count of zero or less
            // gives an empty payload.
            for (int i = source.readInt(); i > 0; i--) {
                data.addCalendarEvent(new CalendarEvent(new Date(source.readLong()), new Date(source.readLong()),
                        source.readString(), source.readString()));
            }
            return data;
        }

        @Override
        public CalendarComplicationData[] newArray(int size) {
            return new CalendarComplicationData[size];
        }
    };
}
