/*
 * Lets the user set an analog clock's time by dragging a hand. A touch held within 10 px for 500
 * ms enters edit mode for the hand whose tip lies nearest the touch-down point; a larger move
 * cancels that, and a plain tap is reported instead. While editing, each move turns the finger's
 * angle around the center into an hour or a rounded minute, carries the hour across 12 o'clock,
 * keeps or flips the half of the day, and calls setTime, which notifies the time listener. Lifting
 * or cancelling ends editing, and each mode change blocks or restores parent interception,
 * vibrates and notifies its listener.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.util.ALog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

/**
 * Allows editing the time on an analog clock by touch; the hand nearest the touch changes.
 */
public class EditableAnalogClock extends StyleableAnalogClock {
    private static final boolean DEBUG_TOUCH = false;

    @IntDef({NOT_EDITING, EDITING_HOURS, EDITING_MINUTES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EditMode {}

    public static final int NOT_EDITING = 0;
    public static final int EDITING_HOURS = 1;
    public static final int EDITING_MINUTES = 2;

    private @EditMode int mEditMode;
    /**
     * Posted on touch-down and removed on up, cancel or a large move; it runs beginEdit only if
     * the finger has not moved and editing is still off.
     */
    private Runnable mStartEditTask;
    /**
     * Touch-down point, used for the move threshold, to pick the hand to edit, and as the
     * coordinates of a click.
     */
    private int mStartX = 0, mStartY = 0;
    private boolean mMoved;
    private TimeChangedListener mTimeChangedListener;
    private EditModeChangedListener mEditModeChangedListener;
    private DetailedClickListener mDetailedClickListener;

    public EditableAnalogClock(Context context) {
        super(context);
        init();
    }

    public EditableAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditableAnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
       mEditMode = NOT_EDITING;

        mStartEditTask = new Runnable() {
            public void run() {
                if (!mMoved && mEditMode == NOT_EDITING) {
                    ALog.d("AlarmEdit=START");
                    beginEdit();
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A disabled clock returns false and does not consume the touch.
        if (!isEnabled()) {
            return false;
        }

        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = (int)event.getX();
                mStartY = (int)event.getY();
                mMoved = false;

                postDelayed(mStartEditTask, TimeUnit.MILLISECONDS.toMillis(500));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mStartEditTask);

                if (mEditMode == NOT_EDITING) {
                    // A click is reported only when the gesture ends with an up rather than a
                    // cancel, editing never started, and the latest move stayed within 10 px.
                    if (!mMoved && action != MotionEvent.ACTION_CANCEL && mDetailedClickListener != null) {
                        mDetailedClickListener.onClick(mStartX, mStartY);
                    }
                }
                else {
                    ALog.d("AlarmEdit=END");
                    // Ending edit mode lifts the interception block that setEditMode placed on the
                    // parent.
                    setEditMode(NOT_EDITING);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int)event.getX();
                int y = (int)event.getY();

                if (mEditMode == NOT_EDITING) {
                    int dx = Math.abs(x - mStartX);
                    int dy = Math.abs(y - mStartY);

                    // A move more than 10 px away on either axis counts as movement, for example
                    // dx 11 with dy 0.
                    mMoved = !(dx <= 10 && dy <= 10);

                    if (mMoved) {
                        removeCallbacks(mStartEditTask);
                    }
                }
                else {
                    int centerX = getWidth() / 2;
                    int centerY = getHeight() / 2;

                    float angle = OlioMath.angle(centerX, centerY, x, y);

                    Clock.Time time = getTime();

                    // Current time
                    int relativeHour = time.hours % 12;
                    int relativeMinute = time.minutes;

                    // New time (relative)
                    int newHour = relativeHour;
                    int newMinute = relativeMinute;

                    if (mEditMode == EDITING_HOURS) {
                        // The fractional hour is truncated, so the hour hand snaps to whole hours
                        // and the minutes stay unchanged.
                        newHour = (int)getHourForAngle(angle);
                    }
                    else {
                        newMinute = (int)getMinuteForAngle(angle);

                        // Minute hand moved forward across 12 o'clock
                        if (relativeMinute >= 45 && newMinute <= 15) {
                            newHour = (newHour + 1) % 12;
                        }
                        // Minute hand moved backward across 12 o'clock
                        else if (relativeMinute < 15 && newMinute > 45) {
                            if (newHour != 0) {
                                newHour--;
                            }
                            else {
                                newHour = 11;
                            }
                        }
                    }

                    // The 9-to-3 window treats any jump across the top of the dial as crossing
                    // noon or midnight. At 11:50, dragging to 05 gives relative hour 0, which
                    // becomes 12:05. At 23:50 the same drag gives 0, which stays 00:05.
                    if (time.hours < 12) {
                        // Before noon: crossing 12 o'clock moves to after noon
                        if ((relativeHour >= 9 && newHour <= 3) || (relativeHour <= 3 && newHour >= 9)) {
                            newHour = (newHour + 12) % 24;
                        }
                    }
                    else {
                        // After noon: stay after noon unless crossing 12 o'clock
                        if (!((relativeHour <= 3 && newHour >= 9) || (relativeHour >= 9 && newHour <= 3))) {
                            newHour = (newHour + 12) % 24;
                        }
                    }

                    // Seconds are zeroed, so an edited time always holds whole minutes.
                    time.hours = newHour;
                    time.minutes = newMinute;
                    time.seconds = 0;

                    setTime(time);
                }

                break;
        }

        return true;
    }

    @Override
    public void setTime(@NonNull final Clock.Time time) {
        super.setTime(time);

        if (mTimeChangedListener != null) {
            mTimeChangedListener.onTimeChanged(time);
        }
    }

    @Override
    public boolean isSecondHandEnabled() {
        return false;
    }

    public void setOnEditModeChangedListener(EditModeChangedListener editModeChangedListener) {
        mEditModeChangedListener = editModeChangedListener;
    }

    public void setOnDetailedClickListener(DetailedClickListener detailedClickListener) {
        mDetailedClickListener = detailedClickListener;
    }

    public void setTimeChangedListener(TimeChangedListener timeChangedListener) {
        mTimeChangedListener = timeChangedListener;
    }

    /**
     * Acts only on a real change. While editing, the parent is asked not to intercept, so the drag
     * stays with this view.
     */
    @MainThread
    void setEditMode(@EditMode int mode) {
        if (mode != mEditMode) {
            mEditMode = mode;
            getParent().requestDisallowInterceptTouchEvent(mEditMode != NOT_EDITING);

            Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

            switch (mEditMode) {
                case NOT_EDITING:
                    ALog.d("EditMode=NOT_EDITING");
                    break;

                case EDITING_HOURS:
                    if (vibrator != null && vibrator.hasVibrator()) {
                        ALog.d("EditMode=EDITING_HOURS, Vibrator=VIBRATE");

                        // Vibrator patterns alternate off and on durations starting with off, and
                        // VibrateTask passes -1 for no repeat. Hours get one 210 ms pulse; minutes
                        // get two 100 ms pulses 10 ms apart.
                        post(new VibrateTask(vibrator, new long[] { 0, 210L, 100L }));
                    }
                    else {
                        ALog.d("EditMode=EDITING_HOURS, Vibrator=NOT_PRESENT");
                    }
                    break;

                case EDITING_MINUTES:
                    if (vibrator != null && vibrator.hasVibrator()) {
                        ALog.d("EditMode=EDITING_MINUTES, Vibrator=VIBRATE");

                        post(new VibrateTask(vibrator, new long[] { 0, 100L, 10L, 100L, 10L }));
                    }
                    else {
                        ALog.d("EditMode=EDITING_MINUTES, Vibrator=NOT_PRESENT");
                    }
                    break;
            }

            // The listener runs after the mode and the feedback are set.
            if (mEditModeChangedListener != null) {
                mEditModeChangedListener.onEditModeChanged(this, mEditMode);
            }
        }
    }

    @Override
    protected AssetDependency createDependency() {
        final String[] assets = { "analog_alarm_hand_hour.png", "analog_alarm_hand_minute.png" };

        final LookAsset.OnUpdate onUpdate = new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                switch (asset.name) {
                    case "analog_alarm_hand_hour.png":
                        setHourHand(asset.asBitmapDrawable(getResources()));
                        break;
                    case "analog_alarm_hand_minute.png":
                        setMinuteHand(asset.asBitmapDrawable(getResources()));
                        break;
                }
            }
        };

        return new AssetDependency(onUpdate, assets);
    }

    /**
     * Picks the hand whose tip is closer to the point; a tie goes to the hour hand.
     */
    private @EditMode int getEditMode(int x, int y) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        float hourHandDistance = getHourHandSquaredDistance(x, y, centerX, centerY);
        float minuteHandDistance = getMinuteHandSquaredDistance(x, y, centerX, centerY);

        return hourHandDistance <= minuteHandDistance ? EDITING_HOURS : EDITING_MINUTES;
    }

    private float getHourHandSquaredDistance(float x, float y, float centerX, float centerY) {
        Clock.Time time = getTime();

        // Fraction of a full turn: 3:00 gives 0.25 and 15:00 gives 1.25, which points the same
        // way.
        float timePercent = (time.hours + time.minutes / 60.0f) / 12.0f;
        // Tip lengths are fractions of half the view width: 0.25 for hours and 0.5 for minutes.
        float handLength = 0.25f;

        return handSquaredDistance(x, y, timePercent, centerX * handLength, centerX, centerY);
    }

    private float getMinuteHandSquaredDistance(float x, float y, float centerX, float centerY) {
        Clock.Time time = getTime();

        // Adding 15 whole turns leaves the direction unchanged, so minute 15 points the same way
        // as a quarter turn.
        float timePercent = time.minutes / 60.0f + 15.0f;
        float handLength = 0.5f;

        return handSquaredDistance(x, y, timePercent, centerX * handLength, centerX, centerY);
    }

    private static float handSquaredDistance(float x, float y, float timePercent, float handLength, float centerX, float centerY) {
        // Subtracting 90 degrees puts fraction 0 directly above the center in screen coordinates,
        // where y grows downward; fraction 0.25 gives 0 degrees, a tip directly right of the
        // center.
        float angleDegrees = (timePercent * 360.0f) - 90.0f;

        float handX = (float)(Math.cos(angleDegrees * (Math.PI / 180.0f)) * handLength);
        float handY = (float)(Math.sin(angleDegrees * (Math.PI / 180.0f)) * handLength);

        return OlioMath.squaredDistance(x, y, centerX + handX, centerY + handY);
    }

    private void beginEdit() {
        // Uses the touch-down point, not the current finger position, because it runs from the
        // delayed task.
        int editModeAtTouch = getEditMode(mStartX, mStartY);

        setEditMode(editModeAtTouch);
    }

    private float getMinuteForAngle(float angle) {
        // Rounds to the nearest 5 minutes, e.g. angle 0 gives 15 and angle 33 gives 20; just
        // before 12 rounds to 0, not 60.
        float nearestAnglePercent = (90.0f + angle) / 360.0f;

        return Math.round((nearestAnglePercent * 60.0f) % 60.0f / 5.0f) * 5 % 60;
    }

    private float getHourForAngle(float angle) {
        // Angle 0 gives 3.0 and angle 270 gives 0; the caller truncates the result to a whole
        // hour.
        return 12.0f * (((90.0f + angle) % 360.0f) / 360.0f);
    }

    public interface TimeChangedListener {
        void onTimeChanged(@NonNull Clock.Time time);
    }

    public interface EditModeChangedListener {
        void onEditModeChanged(EditableAnalogClock analogClock, @EditMode int mode);
    }

    public interface DetailedClickListener {
        void onClick(int x, int y);
    }

    /**
     * Plays a one-shot vibration pattern when posted to the view's queue.
     */
    private static class VibrateTask implements Runnable {
        final Vibrator vibrator;
        final long[] pattern;

        private VibrateTask(Vibrator vibrator, long... pattern) {
            this.vibrator = vibrator;
            this.pattern = pattern;
        }

        @Override
        public void run() {
            vibrator.vibrate(pattern, -1);
        }
    }
}
