package com.galteria.fragmentutils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.alarm.Alarm;
import com.galteria.data.object.alarm.AlarmModel;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the Alarm Ring using the helper class.
 * <p/>
 * It keeps storing, starting and stopping of the alarm in one place, so all the alarm code
 * is found in here and used by all others.
 */
public class ClockAlarmManager {

    /**
     * The only stream id that we would ever add to the later stream.
     */
    private static final String STREAM_ID = "com.galteria.complications.alarm.";

    /**
     * log Tag
     */
    private static final String TAG = "ClockAlarmManager";

    private static final long ALARM_WAKE_LOCK_TIME_IN_MS = 30000;

    /**
     * a value to identify an alarm that is repeating weekly
     * and thus is not fired once at a certain time
     */
    private static final long NO_ONCE_ALARM_DEFINED = -1;

    /**
     * the current model of the last alarm that is saved in the database and it should represent the last alarm
     */
    private AlarmModel mAlarmModel;

    /**
     * whether the alarm should vibrate or not, this is for the client to know about any updates
     */
    private boolean mVibrating = false;

    private ContentResolver mContentResolver;

    private Context mContext;
    private VibratorHelper mVibratorHelper;

    /**
     * should listen to the time change events
     */
    private BroadcastReceiver mBroadcastReceiver;
    private HandlerThread mHandlerThread;


    private Calendar mLastAlarmCalendar;
    private RecoveryTimer mRecoveryTimer;

    private WeakReference<ClockAlarmManagerListener> mListener;

    /**
     * @param context         the context to be used for all the messages and others
     * @param contentResolver the content resolver to be used for all alarms loading and saving
     */
    public ClockAlarmManager(Context context, ContentResolver contentResolver) {
        ALog.d(TAG);

        this.mContext = context;
        this.mContentResolver = contentResolver;
        // Runs on the background handler thread passed to registerReceiver below, so onTimeUpdated
        // and startAlarm are then called off the main thread; both are synchronized with the main
        // thread's enable, disable and ring.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter only registers these three actions; each one means the computed next
                // ring time may have moved.
                if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)
                        || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                        || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    onTimeUpdated();
                }
            }
        };
        IntentFilter timeIntentFilter = new IntentFilter();
        timeIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        // Time broadcasts are delivered on this dedicated thread. It must be started before
        // getLooper, which returns null for a thread that is not alive.
        mHandlerThread = new HandlerThread("BroadCastReceive-background-thread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        Handler handler = new Handler(looper);
        mContext.registerReceiver(mBroadcastReceiver, timeIntentFilter, null, handler);
        // The timer is given a main-looper handler, while time-change rescheduling comes from the
        // receiver thread.
        mRecoveryTimer = new RecoveryTimer("ClockAlarmManager");
        mRecoveryTimer.init(mContext, new Handler(Looper.getMainLooper()));
        mVibratorHelper = new VibratorHelper(mContext);

        // The model must be loaded before setAlarm, which reads mAlarmModel without a null check.
        loadCurrentAlarmModelFromDatabase();
        setAlarm();
    }

    /**
     * called by the broadcast receiver when the date, time or timezone changes
     * to reschedule an enabled alarm
     */
    private synchronized void onTimeUpdated() {
        ALog.d("onTimeUpdated");
        if (isAlarmEnabled()) {
            startAlarm();
        }
    }


    /**
     * this should be called to load an alarm model from the client to save
     *
     * @param alarmModel the alarm model to set
     */
    public void setAlarmModel(AlarmModel alarmModel) {
        ALog.d("setAlarmModel");
        // This only stores and persists the model. No timer or later-stream entry changes until
        // enableAlarm, disableAlarm or a time change.
        this.mAlarmModel = alarmModel;
        saveCurrentAlarmModelToDatabase();
    }

    /**
     * this should enable the current alarm and start setting it
     */
    public synchronized void enableAlarm() {
        ALog.d("enableAlarm");
        // Requires a loaded model; mAlarmModel is dereferenced directly.
        mAlarmModel.setEnabled(true);
        saveCurrentAlarmModelToDatabase();
        startAlarm();
    }

    /**
     * this should disable the current alarm
     */
    public synchronized void disableAlarm() {
        ALog.d("disableAlarm");
        mAlarmModel.setEnabled(false);
        // Clearing the once time keeps setAlarm from treating an old stored time as an expired
        // one-time alarm on the next start.
        mAlarmModel.setTimeInMilliseconds(NO_ONCE_ALARM_DEFINED);
        saveCurrentAlarmModelToDatabase();
        // Cancelling the timer and deleting the stream item means nothing rings and the watch
        // stops showing the alarm.
        mRecoveryTimer.cancel();
        removeAlarmFromLaterStream();
    }

    /**
     * Stops only the current ring; the schedule and the enabled state are untouched.
     */
    public void stopAlarmVibration(){
        mVibratorHelper.cancel();
        mVibrating = false;
    }
    /**
     * schedules the loaded alarm model if it is enabled, disabling a one-time alarm that is already in the past
     */
    private void setAlarm() {

        ALog.d("setAlarm");
        if (mAlarmModel.isEnabled()) {

            ALog.d("model is enabled");

            // A value other than -1 is the absolute fire time of a one-time alarm. If it has
            // already passed, for example because the device was off, the alarm is disabled rather
            // than moved to the next day.
            if (mAlarmModel.getTimeInMilliseconds() != NO_ONCE_ALARM_DEFINED) {

                ALog.d("a repeating alarm appears to exist");
                if (System.currentTimeMillis() > mAlarmModel.getTimeInMilliseconds()) {
                    ALog.d("this appears to be an old alarm");
                    /* too old of an alarm -- disable it */
                    disableAlarm();
                    return;
                }
            }
            /* we can still schedule the alarm */
            startAlarm();

        }
    }

    /**
     * once the alarm has fired, schedules the next occurrence of a weekly repeating alarm
     * or disables a one-time alarm
     */
    private void activateNextAlarm() {

        // After a ring, a weekly alarm is scheduled for its next repeat day. A one-time alarm is
        // disabled, which also clears its stored time and removes the stream item.
        if (mAlarmModel.isEnabled() && mAlarmModel.isRepeatingWeekly()) {
            startAlarm();
        } else {
            disableAlarm();
        }

    }

    /**
     * start the alarm life cycle and plan it
     */
    private synchronized void startAlarm() {

        ALog.d("startAlarm");
        // Any pending timer is cancelled first, so at most one ring is ever scheduled.
        mRecoveryTimer.cancel();
        Calendar nextAlarmCalendar = ClockAlarmUtils.getNextAlarmCalendar(mAlarmModel);

        addAlarmToLaterStream(nextAlarmCalendar);

        // A one-time alarm records its absolute fire time so setAlarm can detect it as past. A
        // weekly alarm stores -1 because its next time is always recomputed from the repeat days.
        if (!mAlarmModel.isRepeatingWeekly()) {
            /* then just one time and keep recording */
            mAlarmModel.setTimeInMilliseconds(nextAlarmCalendar.getTimeInMillis());
        }
        /* weekly repeating will result in no once alarm */
        else {
            mAlarmModel.setTimeInMilliseconds(NO_ONCE_ALARM_DEFINED);
        }
        // Saved, so a restart after the fire time finds the one-time alarm expired.
        saveCurrentAlarmModelToDatabase();

        // Read by the timer callback to reject a run that is far from the planned time.
        mLastAlarmCalendar = nextAlarmCalendar;


        // The delay is positive because the next alarm calendar is always after now. For example,
        // now 06:58:30 and target 07:00:00 gives 90000 ms.
        mRecoveryTimer.startOrRestartExact(nextAlarmCalendar.getTimeInMillis() - System.currentTimeMillis(), new Runnable() {
            @Override
            public void run() {
                ALog.d("clock recoveryTimer runnable is executing...");
                if (mLastAlarmCalendar != null) {
                    ALog.d("mLastAlarmCalendar is not null");
                    // If the callback runs more than a minute early or late, it returns without
                    // ringing and without scheduling the next occurrence.
                    if (Math.abs(mLastAlarmCalendar.getTimeInMillis() - System.currentTimeMillis()) > TimeUnit.MINUTES.toMillis(1)) {
                        ALog.w("ignoring timer... more than a minute from scheduled execution");
                        return;
                    }
                }
                // The order matters: ring first, then activateNextAlarm replaces
                // mLastAlarmCalendar and the timer, then the listener is told.
                startVibrating();
                activateNextAlarm();
                // setListener must have been called before the timer fires. A listener that has
                // been collected is skipped.
                ClockAlarmManagerListener alarmManagerListener = mListener.get();
                if(alarmManagerListener != null){
                    alarmManagerListener.onAlarmRingStarted();
                }
            }
        });
    }

    /**
     * a helper method to start the ringing of the alarm
     */
    public void startVibrating() {
        mVibratorHelper.vibrate(true);
        mVibrating = true;
    }


    /**
     * get the internal alarm model used by this current class instance
     *
     * @return the alarm model used by this current class instance
     */
    public AlarmModel getAlarmModel() {

        // Reloads lazily when no model is held yet.
        if (mAlarmModel == null) {
            loadCurrentAlarmModelFromDatabase();
        }
        return mAlarmModel;
    }


    /**
     * @return whether the clock alarm ringer is currently vibrating/ringing or not
     */
    public boolean isVibrating() {
        return mVibrating;
    }

    /**
     * @return whether the alarm is enabled or not
     */
    public boolean isAlarmEnabled() {
        // This is the only accessor here that tolerates a null model.
        return mAlarmModel != null && mAlarmModel.isEnabled();
    }

    /**
     * Stops following time changes, for an owner that is destroyed; the planned ring stays.
     */
    public void release() {
        mContext.unregisterReceiver(mBroadcastReceiver);
        mHandlerThread.quit();
    }

    public void setListener(ClockAlarmManagerListener listener) {
        // Held weakly, so this manager does not keep the listener alive.
        mListener = new WeakReference<>(listener);
    }

    /**
     * loading or migrating the saved alarm model in the database to be the current alarm model used anywhere in the app
     */
    private void loadCurrentAlarmModelFromDatabase() {
        ALog.d("loadCurrentAlarmModelFromDatabase");
        // If legacy Alarm rows exist, they are merged into one model and saved.
        // loadOldAlarmsFromDatabase deletes those rows, so this branch runs at most once per set
        // of legacy rows.
        if (Alarm.getNumberOfSetAlarms(mContentResolver) > 0) {
            mAlarmModel = loadOldAlarmsFromDatabase();

            saveCurrentAlarmModelToDatabase();
        } else {
            mAlarmModel = AlarmModel.getAlarmModel(mContentResolver);
        }
    }

    /**
     * saving the current alarm model to the database
     */
    private void saveCurrentAlarmModelToDatabase() {
        ALog.d("saveCurrentAlarmModelToDatabase");
        mAlarmModel.save(mContentResolver);
    }


    /**
     * this will add the alarm time with other info to the later stream to let the alarm be shown to the user
     *
     * @param alarmCalendar the calendar that should contain the time and day for the coming alarm
     */
    private void addAlarmToLaterStream(Calendar alarmCalendar) {

        /*
         * we will put the alarm message in the later
         * list and thus we need to create the message to add it
         */


        DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd, hh:mm a zzz yyyy", Locale.US);
        // The US locale keeps day and month names in English whatever the device locale. The text
        // uses a 12-hour clock with AM/PM and the zone name.
        String alarmInfoStr = dateFormat.format(alarmCalendar.getTime());

        // CREATE_OR_UPDATE with the fixed STREAM_ID means each reschedule replaces the single
        // alarm entry instead of adding another.
        Message streamMessage = new MessageBuilder()
            .setPayload(new StreamItemBuilder()
                .setNotificationId(STREAM_ID)
                .setNotificationCategory(NotificationFilters.Category.ALARM)
                .setStreamType(StreamItem.StreamType.LATER)
                .setDisplayType(StreamItem.DisplayType.LAUNCH_NONE)
                .setUrgency(StreamItem.Urgency.NotUrgent)
                .setOverviewTopText("Alarm Set")
                .setOverviewBottomText(alarmInfoStr)
                .setDetailTitle("Alarm Set")
                .setDetailText("Alarm set to : " + alarmInfoStr)
                .addActionToActionList(new MessageBuilder()
                    .setDestination("watch")
                    .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                        .setDestination("watch")
                        .setAction(WatchSettingsAction.Action.CANCEL_ALARM)
                        .setTitle("Cancel alarm")
                        .build()).build())
                .build())
            .setDestination("watch")
            .setAction(Message.Action.CREATE_OR_UPDATE)
            .build();

        RequestManager.enqueueRequest(mContext, streamMessage);
    }


    /**
     * The delete is matched by the same id, category and stream type used when the entry was
     * created.
     */
    public void removeAlarmFromLaterStream() {

        /*
         * we will remove the alarm message from the later
         * list and thus we need to create the delete message
         */


        Message streamMessage = new MessageBuilder()
            .setAction(Message.Action.DELETE)
            .setDestination("watch")
            .setPayload(new StreamItemBuilder()
                .setNotificationId(STREAM_ID)
                .setNotificationCategory(NotificationFilters.Category.ALARM)
                .setStreamType(StreamItem.StreamType.LATER)
                .build())
            .build();

        RequestManager.enqueueRequest(mContext, streamMessage);

    }

    /**
     * load the old alarms from database that can be found on old phones before the feature "Repeat weekly"
     *
     * @return the current alarm model always made from any old alarms with repeat days
     */
    private AlarmModel loadOldAlarmsFromDatabase() {

        ALog.d("loadOldAlarmsFromDatabase");


        // The imported model stays disabled at 00:00. Legacy rows only contribute repeat days.
        AlarmModel alarmModel = new AlarmModel();
        alarmModel.setEnabled(false);
        alarmModel.setTimeHour(0);
        alarmModel.setTimeMinute(0);

        List<Alarm> currentAlarms = Alarm.getCurrentAlarms(mContentResolver);
        if (currentAlarms != null && !currentAlarms.isEmpty()) {

            // Each legacy alarm marks its day of week as a repeat day; several alarms on one day
            // just set it again.
            for (Alarm currentAlarm : currentAlarms) {

                /* just enable the day to be repeated */
                alarmModel.setRepeatingDay(AlarmModel.fromCalendarConstant(currentAlarm.getDayOfWeek()), true);

            }

            /* the first alarm's time is read but not used in the alarm model */
            Alarm firstAlarm = currentAlarms.get(0);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(firstAlarm.getAlarmTimeInMilliseconds());
            calendar.setTimeZone(TimeZone.getDefault());
        }

        /* now that we have the old alarms, we should clear them out, so we dont extract them a second time */
        Alarm.removeAllAlarms(mContentResolver);


        return alarmModel;
    }

}
