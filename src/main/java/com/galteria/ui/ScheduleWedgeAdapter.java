/*
 * Turns the phone's calendar events into arcs for a wedge view. scheduleUpdated loads the events
 * for the next 12 hours on a background executor and hands them to the adapter on the main thread.
 * setSchedule sets them directly. Either path replaces mCalendarData and calls
 * notifyDataSetChanged. getArc then clamps each event to a 12-hour window that starts at the
 * current time, rounded down to 12 minutes. It trims 5 minutes off the event's end and turns both
 * ends into degrees relative to that window's start.
 */
package com.galteria.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.galteria.fragmentutils.Drawing;
import com.galteria.fragmentutils.WedgeAdapter;
import com.galteria.fragmentutils.WedgeView;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScheduleWedgeAdapter extends WedgeAdapter {

    private static final int FIX_ANGLE_REFERENCE = 90;
    Context mContext;

    public ScheduleWedgeAdapter(final Context context) {
        mContext = context;
    }

    List<CalendarEvent> mCalendarData = Collections.emptyList();

    public AsyncTask scheduleUpdated() {
        ALog.d("scheduleUpdated (is Retail Mode off?)");
        final AsyncTask<Void, Void, List<CalendarEvent>> scheduleTask = new AsyncTask<Void, Void, List<CalendarEvent>>() {
            // Held weakly so a pending task does not keep the adapter alive; each step checks it
            // for null again.
            WeakReference<ScheduleWedgeAdapter> weakReference = new WeakReference<ScheduleWedgeAdapter>(ScheduleWedgeAdapter.this);

            @Override
            protected List<CalendarEvent> doInBackground(Void... params) {
                ALog.d("retrieving phone schedule (is Retail Mode off?)");
                long timeNow = System.currentTimeMillis();
                // The query window runs 12 hours from now.
                long later = timeNow + TimeUnit.HOURS.toMillis(12L);
                ScheduleWedgeAdapter adapter = weakReference.get();
                if (adapter != null) {
                    CalendarComplicationData complicationData =
                            CalendarComplicationData.grabScheduleFromPhone(adapter.mContext.getContentResolver(), new Date(timeNow), new Date(later));
                    if (complicationData != null) {
                        return complicationData.getCalendarEvents();
                    }
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<CalendarEvent> events) {
                // Null means the adapter was gone or the query gave no data; the old events are
                // then kept.
                if (events == null || isCancelled()) {
                    return;
                }
                ALog.d("updating schedule (is Retail Mode off?)");
                ScheduleWedgeAdapter adapter = weakReference.get();
                if (adapter != null) {
                    adapter.mCalendarData = events;
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // The serial executor runs these loads one at a time, in the order they were started.
        return scheduleTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void setSchedule(final List<CalendarEvent> events) {
        mCalendarData = events;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // setSchedule accepts a null list, which has no arcs.
        return mCalendarData == null ? 0 : mCalendarData.size();
    }

    @Override
    public WedgeView.Arc getArc(int position) {
        if (mCalendarData == null) {
            ALog.w("Called getArc, but Calendar data is null.");
            return null;
        }
        CalendarEvent item = mCalendarData.get(position);
        long start, end;
        // Round the current minute down to a multiple of 12
        Calendar calToCompare = Calendar.getInstance();
        // Example: at 10:17 the minute becomes 12, so the window starts at 10:12; seconds and
        // milliseconds keep their current values.
        calToCompare.set(Calendar.MINUTE, (calToCompare.get(Calendar.MINUTE) / 12) * 12);
        long timeLimitStart = calToCompare.getTimeInMillis();
        // The window ends 11h48m after its start, at 22:00 in the example.
        long timeLimitEnd = timeLimitStart + TimeUnit.HOURS.toMillis(12L) - TimeUnit.MINUTES.toMillis(12L);

        start = Math.max(item.getStartTime().getTime(),
                timeLimitStart);
        end = Math
                .min(item.getEndTime().getTime(), timeLimitEnd);
        // An event wholly outside the window gives no arc.
        if (end < start) {
            return null;
        }

        float endAngle, startAngle;
        startAngle = getDegreeFromMillis(start);

        // An event clamped to a single instant still gets a 5-minute arc.
        if (end == start) {
            endAngle = getDegreeFromMillis(start + TimeUnit.MINUTES.toMillis(5L));
        } else {
            long minEndTimeAllowed = end
                    - TimeUnit.MINUTES.toMillis(5L);
            // An event shorter than 5 minutes after clamping, such as 10:12–10:15, gives no arc;
            // for 9:00–11:00 the span becomes 10:12–10:55.
            if (minEndTimeAllowed < start) {
                return null;
            } else {
                endAngle = getDegreeFromMillis(minEndTimeAllowed);
                // An arc that crosses the 0 degree point is extended past 360, so the end stays
                // above the start.
                if (endAngle < startAngle) {
                    endAngle += 360.0f;
                }
            }
        }

        // Angles are measured from the window start, with a further 90 degrees taken off.
        float referenceNow = getDegreeFromMillis(timeLimitStart) + FIX_ANGLE_REFERENCE;
        startAngle -= referenceNow;
        endAngle -= referenceNow;

        return new WedgeView.Arc(startAngle, endAngle);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The modulo folds a full turn back to 0.
     */
    private float getDegreeFromMillis(long millis) {
        float f = Drawing.getCircleFractionFromMillis(millis);
        return (f * 360f) % 360f;
    }

}
