/*
 * Holds one calendar event's start, end, title and description in public final fields. The getters
 * return the same Date objects, which callers can still change.
 */
package com.galteria.phone_state;

import java.util.Date;

/**
 * An event of the phone's calendar.
 */
public class CalendarEvent {

    public final Date startTime;
    public final Date endTime;
    public final String title;
    public final String description;

    public CalendarEvent(Date startTime, Date endTime, String title, String description) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.description = description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
