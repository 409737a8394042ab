/*
 * Shows a schedule complication: a rotating wedge that draws calendar events, plus a date line and
 * a month line. Calendar refreshes start in onCreateView, in onResume and whenever the observed
 * calendar notification data changes. Each new refresh cancels the one before it through the
 * shared mUpdateScheduleTask reference. The wedge angle comes from the clock fragment's time zone
 * plus the hour skew. Look changes reset the fonts, and look assets fill in the wedge layers. In
 * retail mode an hourly timer sends a fixed sample day of events to the watch.
 */
package com.galteria.clockfragment.complications;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteria.clockfragment.ClockFragment;
import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.Drawing;
import com.galteria.fragmentutils.FadeTransition;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.fragmentutils.WedgeView;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.looks.LooksContract;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;
import com.galteria.phone_state.NotificationsTableDataObserver;
import com.galteria.server.RequestManager;
import com.galteria.ui.ScheduleWedgeAdapter;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ScheduleComplication extends ComplicationFragment {

    private WedgeView mWedgeView;
    private CustomTextView mDateText;
    private CustomTextView mMonthText;
    /**
     * Last date shown; setDate compares against it to skip redundant text updates, and onResume
     * redraws the labels from it.
     */
    private Clock.Date mDate = new Clock.Date();

    private String[] mDayNames;
    private String[] mMonthNames;
    /**
     * Hour offset added to the wedge angle; each hour adds one twelfth of a turn.
     */
    private float mHourSkew;
    private ScheduleWedgeAdapter mScheduleWedgeAdapter;
    private NotificationsTableDataObserver mDataObserver;

    private static final String RETAIL_MODE_DATA_TIMER_TAG = "RetailModeData-Schedule";
    private RecoveryTimer mRetailModeDataTimer;
    /**
     * Holds only a weak reference to the latest schedule refresh task, so it can be cancelled
     * while running without this fragment keeping it reachable.
     */
    WeakReference<AsyncTask> mUpdateScheduleTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.complication_schedule, container, false);
        mWedgeView = (WedgeView) view.findViewById(R.id.wedge_view);
        mDateText = (CustomTextView) view.findViewById(R.id.date_text);
        mDateText.setSpacing(5.0f);
        mMonthText = (CustomTextView) view.findViewById(R.id.month_text);
        mMonthText.setSpacing(5.0f);
        mScheduleWedgeAdapter = new ScheduleWedgeAdapter(getActivity());
        mWedgeView.setAdapter(mScheduleWedgeAdapter);
        // Cancels any refresh still running before starting a new one, so only the latest refresh
        // is active.
        if (mUpdateScheduleTask != null) {
            AsyncTask task = mUpdateScheduleTask.get();
            if(task != null)
                task.cancel(true);
        }
        mUpdateScheduleTask = new WeakReference<>(mScheduleWedgeAdapter.scheduleUpdated());
        mDayNames = getResources().getStringArray(R.array.weekday_names_small);
        mMonthNames = getResources().getStringArray(R.array.month_names);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initDataObserver();
        if (mUpdateScheduleTask != null) {
            AsyncTask task = mUpdateScheduleTask.get();
            if(task != null)
                task.cancel(true);
        }
        mUpdateScheduleTask = new WeakReference<>(mScheduleWedgeAdapter.scheduleUpdated());
        // mDate is created with the field, so this redraws whatever date setDate stored, including
        // one set before the view existed.
        if (mDate != null) {
            mDateText.setText(String.format("%s %d%s", mDayNames[mDate.weekDay], mDate.day,
                    getDayOfMonthSuffix(mDate.day)));
            mMonthText.setText(mMonthNames[mDate.month]);
        }

        updateTimeRotation(false);
    }

    private void initDataObserver() {
        // Creates and registers the observer only once per resume, because onPause unregisters it
        // and sets it back to null.
        if (mDataObserver == null) {
            mDataObserver =
                    new NotificationsTableDataObserver(CalendarComplicationData.class,
                            getActivity().getContentResolver()) {
                @Override
                public void updated(MessagePayload payload) {
                    // Same cancel-then-restart pattern as onCreateView and onResume, run on every
                    // change to the observed calendar data.
                    if (mUpdateScheduleTask != null) {
                        AsyncTask task = mUpdateScheduleTask.get();
                        if(task != null)
                            task.cancel(true);
                    }
                    mUpdateScheduleTask = new WeakReference<>(mScheduleWedgeAdapter.scheduleUpdated());
                }
            };
            mDataObserver.register();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the field to null lets initDataObserver build and register a fresh observer on
        // the next resume.
        if (mDataObserver != null) {
            mDataObserver.unregister();
            mDataObserver = null;
        }
    }

    @Override
    public String getTitle() {
        return "Schedule";
    }

    @Override
    public boolean shouldDisplayClock() {
        return true;
    }

    @Override
    public boolean shouldDisplayIndices() {
        return true;
    }

    @Override
    public void updateDate(@NonNull Clock.Date date) {
        setDate(date);
    }

    @Override
    public void setHourSkew(float hourSkew, float fraction, boolean enableSkewAnimation) {
        mHourSkew = hourSkew;

        updateTimeRotation(enableSkewAnimation);
    }

    @Override
    public void setClockFragment(ClockFragment clockFragment) {
        super.setClockFragment(clockFragment);

        updateTimeRotation(false);
    }

    public void setDate(@NonNull Clock.Date date) {
        // Skips the copy and relabelling when the date has not changed; the copy goes into mDate
        // rather than keeping the caller's object.
        if (!date.equals(mDate)) {
            date.copyTo(mDate);
            // The label views and the name arrays are only set in onCreateView, so a date set
            // earlier is only stored here and then shown in onResume.
            if (mDateText != null) {
                mDateText.setText(String.format("%s %d%s", mDayNames[mDate.weekDay], mDate.day,
                        getDayOfMonthSuffix(mDate.day)));
            }
            if (mMonthText != null) {
                mMonthText.setText(mMonthNames[mDate.month]);
            }
        }
    }

    @Override
    public void onLooksChanged(LooksContext lookContext, boolean lookChanged,
            boolean renderingModeChanged, boolean formatChanged) {
        setLooksForFonts(lookContext);
    }

    /**
     * Sets the date/month font from the current look
     * @param lookContext the current look context
     */
    private void setLooksForFonts(LooksContext lookContext) {
        // Reads the look's "schedule" attribute values; if they are missing, an error is logged
        // and the fonts stay unchanged.
        ContentValues text = lookContext.getCurrentLookValueForAttr("schedule");
        if (text == null) {
            ALog.e("Look data for: %s is null: %s", "schedule", LooksContract.Looks.CONTENT_URI);
        } else {
            String typeFace = text.getAsString("typeFace");
            int textSize = text.getAsInteger("textSize");

            // A text size of -1, a missing typeface or views not yet inflated leave both labels
            // untouched; otherwise both get the same pixel size and font.
            if (typeFace == null || textSize == -1 || mDateText == null || mMonthText == null) {
                return;
            }
            mDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mDateText.setFontName(typeFace);
            // Sets each label's current text back on it after the size and font change.
            mDateText.setText(mDateText.getText());
            mMonthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mMonthText.setFontName(typeFace);
            mMonthText.setText(mMonthText.getText());
        }
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> data = new HashMap<>();

        // The wedge scales, while the date and month labels below share a single horizontal
        // translate list instance.
        data.put(mWedgeView, Transition.createList(ScaleTransition.STANDARD));

        List<Transition> transitions = Transition.createList((TranslateTransition.STANDARD_HORIZONTAL));
        data.put(mDateText, transitions);
        data.put(mMonthText, transitions);

        return data;
    }

    public Map<View, List<Transition>> getVerticalViewTransitions() {
        Map<View, List<Transition>> data = new HashMap<>();

        // For vertical transitions, each of the three views gets its own fade list instead.
        data.put(mWedgeView, Transition.createList(FadeTransition.STANDARD));
        data.put(mDateText, Transition.createList(FadeTransition.STANDARD));
        data.put(mMonthText, Transition.createList(FadeTransition.STANDARD));

        return data;
    }

    private String getDayOfMonthSuffix(final int n) {
        // Handles 11, 12 and 13 before the last-digit switch: 12 gives "th", while 22 falls
        // through to n % 10 = 2 and gives "nd".
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
            return "th";
        }
    }

    private void updateTimeRotation(boolean enableSkewAnimation) {
        ClockFragment clockFragment = getClockFragment();
        // Does nothing until a clock fragment is set, because its time zone is needed;
        // setClockFragment calls this again once one is.
        if (clockFragment != null) {
            float fract = Drawing.getCircleFractionFromMillis(clockFragment.getTimeZone(),
                    System.currentTimeMillis());

            // Adds the skew as a fraction of a 12-hour dial, for example a skew of 3 adds 0.25 and
            // so 90 degrees.
            fract += mHourSkew / 12.0f;

            // Turns the circle fraction into degrees, so a fraction of 0.5 gives 180 degrees.
            float rotation = fract * 360.0f;

            // With animation the view moves from its current rotation to the new one; otherwise it
            // jumps there directly.
            if (enableSkewAnimation) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mWedgeView, "rotation", rotation);
                animator.start();
            } else {
                mWedgeView.setRotation(rotation);
            }
        }
    }

    @Override
    public void onAssetUpdated(LooksContext lookContext, LookAsset asset) {
        // Each of the three asset names from getAssetNames fills one wedge layer; any other asset
        // name is ignored.
        switch (asset.name) {
            case "schedule_active.png":
                mWedgeView.setActiveLayer(asset.asBitmap());
                break;
            case "schedule_inactive.png":
                mWedgeView.setInactiveLayer(asset.asBitmap());
                break;
            case "schedule_mask.png":
                mWedgeView.setMask(asset.asBitmap());
                break;
            default:
                break;

        }

        // Rebuilds the wedge buffer only once the base class reports the assets loaded, so a
        // partly loaded set of layers is not drawn.
        if (areAssetsLoaded()) {
            mWedgeView.updateBuffer();
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[] {
            "schedule_active.png", "schedule_inactive.png", "schedule_mask.png"
        };
    }

    @Override
    public void setRetailMode(boolean enable) {
        super.setRetailMode(enable);
        ALog.d("setRetailMode %s", enable ? "ON" : "OFF");
        // Turn on or off filling in retail mode data
        if (enable) {
            // On
            if (mRetailModeDataTimer != null) {
                mRetailModeDataTimer.dispose();
            }

            mRetailModeDataTimer = new RecoveryTimer(RETAIL_MODE_DATA_TIMER_TAG);
            // The handler is bound to the main looper, so the timer's runnable runs on the main
            // thread.
            mRetailModeDataTimer.init(getActivity(), new Handler(Looper.getMainLooper()));
            // Update Calendar data once every hour to keep it within range of device "current
            // time".
            mRetailModeDataTimer.setRepeating(System.currentTimeMillis(),
                                              TimeUnit.HOURS.toMillis(1), new Runnable() {
                @Override
                public void run() {
                    populateRetailModeData();
                }
            });
        } else {
            // Off
            if (mRetailModeDataTimer != null) {
                // Disposing of the timer and clearing the field stops the sample data; a later
                // enable builds a new timer.
                mRetailModeDataTimer.dispose();
                mRetailModeDataTimer = null;
            }
        }
    }

    private int randomCalendarDuration() {
        int minutes;
        switch ((int)(Math.random() * 10.0) % 4) {
        case 0:
            minutes = 15;
            break;
        case 1:
            minutes = 30;
            break;
        case 2:
            minutes = 120;
            break;
        default:
            minutes = 60;
            break;
        }
        return minutes;
    }

    private void populateRetailModeData() {
        // Calendar
        ALog.d("Populating retail schedule data.");
        // Builds four sample events for today at fixed local times and sends them to the "watch"
        // destination through the request manager.
        CalendarComplicationData calendarData = new CalendarComplicationData();

        // Both calendars start from the current instant, so only the fields set below change and
        // the events fall on today's date.
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 11);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, 12);
        endTime.set(Calendar.MINUTE, 00);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        CalendarEvent calendarEvent =
                new CalendarEvent(startTime.getTime(), endTime.getTime(),
                                  "Product Brainstorm", "Meeting Room B, Corporate Office");
        calendarData.addCalendarEvent(calendarEvent);

        // Sample custom event
        startTime.set(Calendar.HOUR_OF_DAY, 13);
        endTime.set(Calendar.HOUR_OF_DAY, 13);
        endTime.set(Calendar.MINUTE, 30);
        calendarEvent =
                new CalendarEvent(startTime.getTime(), endTime.getTime(),
                                  "Lunch w/ Maya", "Tartine Bakery\n600 Guerrero Street, San Francisco, CA 94110");
        calendarData.addCalendarEvent(calendarEvent);

        // Sample custom event
        startTime.set(Calendar.HOUR_OF_DAY, 17);
        endTime.set(Calendar.HOUR_OF_DAY, 19);
        calendarEvent =
                new CalendarEvent(startTime.getTime(), endTime.getTime(),
                                  "Sam's Birthday", "Meet Sam for dinner at NOPA Restaurant.\n560 Divisadero Street, San Francisco, CA 94117");
        calendarData.addCalendarEvent(calendarEvent);

        // Sample custom event
        startTime.set(Calendar.HOUR_OF_DAY, 21);
        endTime.set(Calendar.HOUR_OF_DAY, 21);
        calendarEvent =
                new CalendarEvent(startTime.getTime(), endTime.getTime(),
                                  "Yoga class", "Yoga class @ Bikram Yoga Studio.");
        calendarData.addCalendarEvent(calendarEvent);

        // The event payload is sent through the request manager and is not applied to the adapter
        // here; the view refreshes through the data observer.
        RequestManager.enqueueRequest(getActivity(),
                new MessageBuilder().setDestination("watch").setPayload(calendarData).build());
    }
}
