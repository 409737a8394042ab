/*
 * Presents an alarm editor that shows one alarm time either on an editable analog clock or on two
 * digital number pickers, plus an AM/PM toggle, an enable button and a repeating-day chooser. The
 * loaded AlarmModel is the shared state: the UI reads it in updateFace and writes the displayed
 * time back into it at the end of a clock edit, on AM/PM flips, when the alarm is enabled, and on
 * stop while the alarm is disabled. The model is loaded only when the look format changes, so most
 * handlers expect onLooksChanged to have run first. The ClockAlarmManager does enabling, disabling
 * and vibration, and it calls back into onAlarmRingStarted when the alarm rings.
 */
package com.galteria.clockfragment.complications;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.custom.CustomTextView;
import com.galteria.custom.MaskedLinearLayout;
import com.galteria.custom.NumberPicker;
import com.galteria.data.object.alarm.AlarmModel;
import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.ClockAlarmManager;
import com.galteria.fragmentutils.ClockAlarmManagerListener;
import com.galteria.fragmentutils.EditableAnalogClock;
import com.galteria.fragmentutils.OlioMath;
import com.galteria.fragmentutils.OnStateChangeListener;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.ToggleableButton;
import com.galteria.fragmentutils.ToggleableImageButton;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.Typefaces;
import com.galteria.fragmentutils.ViewUtils;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.ui.AlarmListSelectionAdapter;
import com.galteria.ui.ListSelectionView;
import com.galteria.ui.StyleableNumberPicker;
import com.galteria.ui.utils.ComplicationUtils;
import com.galteria.util.ALog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AlarmComplication extends ComplicationFragment implements ClockAlarmManagerListener {
    private static final String RESET_VALUE_TEXT = "12";
    private static final String AM_STRING = "AM";
    private static final String PM_STRING = "PM";
    private static final String LEADING_ZERO_TEXT = "0";
    private static final String[] sHourStrings;
    private static final int MAX_NUM_OF_HOURS = 12;
    private static final int MAX_NUM_OF_MINUTES = 59;
    private static final int MIN_PICKER_VALUE_MINUTES = 0;
    private static final int MIN_PICKER_VALUE_HOURS = 1;
    private static final String[] sMinuteStrings;

    static {
        final char[] zeroToNine = new char[] {
                '0', '1', '2',
                '3', '4', '5',
                '6', '7', '8', '9'
        };

        // The starting contents are overwritten on every pass; only the two-char size matters.
        final char[] buffer = new char[] { '1', '2' };

        sHourStrings = new String[MAX_NUM_OF_HOURS];

        // i is the array slot and j the hour it holds, so slot 0 is "01" and slot 11 is "12"; j /
        // 10 gives the tens digit and j % 10 the units digit.
        for (int i = 0, n = sHourStrings.length, j = 1; i < n; i++, j++) {
            buffer[0] = zeroToNine[j / 10];
            buffer[1] = zeroToNine[j % 10];
            sHourStrings[i] = String.copyValueOf(buffer);
        }

        // 60 entries from "00" to "59"; here the slot and the minute are equal because j starts at
        // 0.
        sMinuteStrings = new String[MAX_NUM_OF_MINUTES + 1];

        for (int i = 0, n = sMinuteStrings.length, j = 0; i < n; i++, j++) {
            buffer[0] = zeroToNine[j / 10];
            buffer[1] = zeroToNine[j % 10];
            sMinuteStrings[i] = String.copyValueOf(buffer);
        }

    }

    private StyleableNumberPicker mHoursSetter;
    private StyleableNumberPicker mMinutesSetter;
    private AlarmListSelectionAdapter mDayAdapter;
    private EditableAnalogClock mClock;
    private ToggleableImageButton mAlarmSetButton;
    private ViewGroup mDigitalAlarm;
    /**
     * Either "ANALOG" or the format string from the look; it decides whether time is read from the
     * clock or from the pickers.
     */
    private String mCurrentFormat;
    private TextView mEditModeButton;
    private View mRootView;
    private CustomTextView mColonTextView;
    private ToggleableButton mAmPmButton;
    private ClockAlarmManager mClockAlarmManager;
    /**
     * True while the day setter was opened from the edit-mode button; it changes what a tap on the
     * clock's lower area does.
     */
    private boolean mIsInEditMode = false;
    private AlarmModel mAlarmModel;
    private ListSelectionView mDaySetter;
    private View mStaticTimeHolder;
    private CustomTextView mStaticHoursView;
    private CustomTextView mStaticMinutesView;
    private CustomTextView mStaticDecHoursView;
    private CustomTextView mStaticDecMinutesView;
    private MaskedLinearLayout mTimePickerContainer;
    private View mPickerSpace;
    /**
     * Text size in pixels from the current look; it is also used as the width of each static digit
     * box.
     */
    private int mFontSize;
    /**
     * Overlay shown while the alarm rings; it takes in every touch until a finger lifts.
     */
    private FrameLayout mDisableVibrationFrameLayout;

    public AlarmComplication() {
        mCurrentFormat = "ANALOG";
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built here and the ClockAlarmManager is kept across view re-creation, so the
        // listener is set again on the existing manager each time.
        mRootView = inflater.inflate(R.layout.complication_alarm, container, false);
        mClock = (EditableAnalogClock) mRootView.findViewById(R.id.editable_clock);

        if (mClockAlarmManager == null) {
            mClockAlarmManager = new ClockAlarmManager
                    (getActivity().getApplicationContext(), getActivity().getContentResolver());
        }

        mClockAlarmManager.setListener(this);

        mColonTextView = (CustomTextView) mRootView.findViewById(R.id.colon);
        mPickerSpace = mRootView.findViewById(R.id.spacer);

        mClock.setTimeChangedListener(new EditableAnalogClock.TimeChangedListener() {
            @Override
            public void onTimeChanged(@NonNull Clock.Time time) {
                // Keeps the AM/PM label in step while the hands are dragged, because
                // getCurrentDisplayedTime reads the label back to pick the half-day.
                updateMeridianText(time.hours);
            }
        });

        mClock.setOnEditModeChangedListener(new EditableAnalogClock.EditModeChangedListener() {
            @Override
            public void onEditModeChanged(EditableAnalogClock clock, int editMode) {
                // NOT_EDITING is taken as the end of an edit; only then is the clock time written
                // into the model.
                if (editMode != EditableAnalogClock.NOT_EDITING) {
                    return;
                }

                Clock.Time time = clock.getTime();
                mAlarmModel.setTimeHour(time.hours);
                mAlarmModel.setTimeMinute(time.minutes);
            }
        });

        mClock.setOnDetailedClickListener(new EditableAnalogClock.DetailedClickListener() {
            @Override
            public void onClick(int x, int y) {
                if (!isResumed()) {
                    return;
                }

                // The touch angle from the view centre picks a button: above 135 and below 270
                // presses the alarm button, below 45 or above 270 flips AM/PM, and the rest (45 to
                // 135, and exactly 270) goes to the edit-mode or day controls. For example an
                // angle of 200 acts as a press of the alarm button.
                double angle = OlioMath.angle
                        (mRootView.getWidth() / 2, mRootView.getHeight() / 2, x, y);
                if (angle > 135 && angle < 270) {
                    mAlarmSetButton.callOnClick();
                } else if (angle < 45 || angle > 270) {
                    mAmPmButton.callOnClick();
                } else {
                    if (!mIsInEditMode) {
                        mEditModeButton.callOnClick();
                    } else {
                        // Inside edit mode, the tap only reaches the day setter while the alarm is
                        // off and the setter is on screen.
                        if (!mClockAlarmManager.isAlarmEnabled() &&
                                mDaySetter.getVisibility() == View.VISIBLE) {
                            mDaySetter.callOnClick();
                        }
                    }
                }
            }
        });

        mDigitalAlarm = (ViewGroup) mRootView.findViewById(R.id.digital_alarm);

        mAmPmButton = (ToggleableButton) mRootView.findViewById(R.id.am_pm_button);
        mAmPmButton.setOnStateChangedListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(ButtonState buttonState) {
                // Switches the displayed hours by 12 hours.
                if (mAmPmButton.isClickable() && buttonState.equals(ButtonState.PRESSED)) {
                    // Reads the hour with the current AM/PM label applied; e.g. 9 shown as AM
                    // becomes 21 and then shows as PM, and 21 goes back to 9.
                    Clock.Time time = getCurrentDisplayedTime();
                    time.hours = (time.hours + 12) % 24;
                    // The analog clock holds the hour too, so a later drag keeps the flip.
                    mClock.setTime(time);
                    mAlarmModel.setTimeHour(time.hours);
                    updateMeridianText(time.hours);
                }
            }
        });

        mAlarmSetButton = (ToggleableImageButton) mRootView.findViewById(R.id.alarm_button);
        // Keeps the pressed look until setState changes it, so the button shows whether the alarm
        // is enabled.
        mAlarmSetButton.setDoNotTimeoutVisualToggle(true);
        mAlarmSetButton.setOnStateChangedListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(ButtonState buttonState) {
                // Stops the vibration if ringing, otherwise toggles the alarm.
                if (mClockAlarmManager.isVibrating()) {
                    // The button state is then set from isAlarmEnabled, so a tap that only
                    // silences the ring leaves the enabled state as it was.
                    mClockAlarmManager.stopAlarmVibration();
                    if (mClockAlarmManager.isAlarmEnabled()) {
                        mAlarmSetButton.setState(ButtonState.PRESSED);
                    } else {
                        mAlarmSetButton.setState(ButtonState.UNPRESSED);
                    }
                    ComplicationUtils
                            .sendComplicationDismissIntent(getActivity(), R.id.complication_alarm_id);
                } else {
                    toggleAlarm();
                }
            }
        });
        // Starts unpressed; updateFace later sets the real state from the model.
        mAlarmSetButton.setState(ButtonState.UNPRESSED);

        mEditModeButton = (TextView) mRootView.findViewById(R.id.edit_mode_button);
        mEditModeButton.setTypeface(Typefaces.get(getActivity(), "fonts/Olio-Bold-Monospace.otf"));
        mEditModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens day setter.
                if (!mClockAlarmManager.isAlarmEnabled()) {
                    if (mDaySetter.getVisibility() != View.VISIBLE) {
                        mEditModeButton.setVisibility(View.GONE);
                        fadeInDaySetter();
                        mIsInEditMode = true;
                    }
                } else {
                    if (mClockAlarmManager.isVibrating()) {
                        mAlarmSetButton.callOnClick();
                    }
                }
            }
        });
        mDayAdapter = new AlarmListSelectionAdapter
                (getActivity(), R.layout.toggleable_button_list_item, R.id.row_button);
        mDaySetter = (ListSelectionView) mRootView.findViewById(R.id.selection_list);
        mDaySetter.setAdapter(mDayAdapter);
        mDaySetter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String currentItem = (String) mDayAdapter.getItem(position);
                // Day value 0 clears every repeating day at once; any other day flips that day
                // alone, so tapping it twice restores it.
                int day = AlarmModel.toDay(currentItem);
                if (day == 0) {
                    mAlarmModel.setRepeatingDays(0);
                } else {
                    boolean state = !mAlarmModel.isRepeatingDay(day);
                    mAlarmModel.setRepeatingDay(day, state);
                }

                // Redraws the rows so each day's toggle matches the model's new repeating days.
                mDayAdapter.notifyDataSetChanged();
            }
        });
        mDaySetter.getSetButton().setOnStateChangedListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(ButtonState buttonState) {
                // Closes day setter.
                if (buttonState.equals(ButtonState.UNPRESSED)) {
                    fadeOutDaySetter();
                    mIsInEditMode = false;
                    // The label is built again from the model, so the day changes show at once
                    // even before the alarm is enabled.
                    updateDaySetterLabel(mAlarmModel);
                }
            }
        });
        // Placeholder label until updateDaySetterLabel writes the model's day string.
        mEditModeButton.setText("ONCE");

        mHoursSetter = (StyleableNumberPicker) mRootView.findViewById(R.id.hours_setter);
        mMinutesSetter = (StyleableNumberPicker) mRootView.findViewById(R.id.minutes_setter);

        // The hour picker works in 12-hour values 1 to 12; the half-day comes from the AM/PM
        // label.
        mHoursSetter.setMaxValue(MAX_NUM_OF_HOURS);
        mHoursSetter.setMinValue(MIN_PICKER_VALUE_HOURS);
        mHoursSetter.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Values 1..12 map to slots 0..11, so value 1 gives "01".
                return sHourStrings[value - 1];
            }
        });
        mHoursSetter.refreshDrawableState();

        mMinutesSetter.setMaxValue(MAX_NUM_OF_MINUTES);
        mMinutesSetter.setMinValue(MIN_PICKER_VALUE_MINUTES);
        mMinutesSetter.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // The minute picker minimum is 0, so the value is the slot index directly.
                return sMinuteStrings[value + MIN_PICKER_VALUE_MINUTES];
            }
        });

        // Scroll state 0 is idle, 1 is touch scroll.
        mHoursSetter.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (scrollState == 0) {
                    // When the scroll goes idle, the parent may intercept touches again.
                    mRootView.getParent().requestDisallowInterceptTouchEvent(false);
                } else if (scrollState == 1) {
                    // During a touch scroll the parent is told not to intercept, so a swipe stays
                    // with the picker; other scroll states leave the last setting as it is.
                    mRootView.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        });
        mMinutesSetter.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (scrollState == 0) {
                    mRootView.getParent().requestDisallowInterceptTouchEvent(false);
                } else if (scrollState == 1) {
                    mRootView.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        mHoursSetter.setPickerTextColor(getResources().getColor(android.R.color.white));
        mMinutesSetter.setPickerTextColor(getResources().getColor(android.R.color.white));

        mTimePickerContainer = (MaskedLinearLayout) mRootView.findViewById(R.id.time_picker);

        mStaticTimeHolder = mRootView.findViewById(R.id.static_view);
        mStaticDecHoursView = (CustomTextView) mRootView.findViewById(R.id.hours_dec_view);
        mStaticHoursView = (CustomTextView) mRootView.findViewById(R.id.hours_view);
        mStaticDecMinutesView = (CustomTextView) mRootView.findViewById(R.id.minutes_dec_view);
        mStaticMinutesView = (CustomTextView) mRootView.findViewById(R.id.minutes_view);

        mDisableVibrationFrameLayout = (FrameLayout) mRootView.findViewById(R.id.disable_vibration_click_area);
        mDisableVibrationFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mDisableVibrationFrameLayout.setVisibility(View.GONE);
                    mClockAlarmManager.stopAlarmVibration();
                    ComplicationUtils.sendComplicationDismissIntent(getActivity(), R.id.complication_alarm_id);
                }
                // Returning true takes every event, so touches under the overlay never reach the
                // alarm controls while it is visible.
                return true;
            }
        });

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Waits for the first layout so the colon has a measured width; the listener removes
        // itself so it runs once per start.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setNumberFieldPositions();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The model is null until the first format change loads it, so there is nothing to draw
        // before then.
        if (mAlarmModel != null) {
            updateFace(mAlarmModel);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A disabled alarm is persisted with whatever time is shown; an enabled alarm keeps the
        // time it was enabled with, because its setters are locked.
        if (mAlarmModel != null && !mAlarmModel.isEnabled()) {
            ALog.d("Alarm=STOPING, Action=PERSIST");
            Clock.Time time = getCurrentDisplayedTime();
            mAlarmModel.setTimeHour(time.hours);
            mAlarmModel.setTimeMinute(time.minutes);
            mClockAlarmManager.setAlarmModel(mAlarmModel);
        } else {
            ALog.d("Alarm=STOPING, Action=NOT_PERSIST");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is made once per fragment, so its time-change receiver ends with it.
        if (mClockAlarmManager != null) {
            mClockAlarmManager.release();
        }
    }

    @Override
    public void onLooksChanged
            (LooksContext lookContext, boolean changedLook, boolean changedMode, boolean changedFormat) {
        // The format is stored first because setNumberFieldPositions and the later steps read it.
        mCurrentFormat = lookContext.getFormat();
        setLooksForFonts(lookContext);
        setNumberFieldPositions();
        // Loading the model and switching between analog and digital setters is done only when the
        // format itself changes.
        if (changedFormat) {
            updateAlarmMode(lookContext);
            setButtonsMargin(lookContext);
        }
    }

    @Override
    public void onAssetUpdated(LooksContext lookContext, LookAsset lookAsset) {
        switch (lookAsset.name) {
            case "digital_alarm_mask.png":
                // Only the mask is used at once; the button images are fetched with getAsset when
                // the enable state is redrawn.
                mTimePickerContainer.setMask(lookAsset.asBitmap());
                break;
            case "alarm_set_off.png":
                break;
            case "alarm_set_on.png":
                break;
            case "button1_off.9.png":
                break;
            default:
                break;
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[] {
                "alarm_set_off.png",
                "alarm_set_on.png",
                "button1_off.9.png",
                "digital_alarm_mask.png"
        };
    }

    private void setButtonsMargin(@NonNull LooksContext lookContext) {
        final String currentFormat = lookContext.getFormat();
        final String currentLook = lookContext.getLook();
        // The look named "Model1_Black" in analog format gets wider margins than other analog
        // looks; every digital look uses the smallest margins.
        if (currentFormat.equals("ANALOG")) {
            if (currentLook.equals("Model1_Black")) {
                ViewUtils.setMargins(mAlarmSetButton, 40, 0, 0, 0);
                ViewUtils.setMargins(mAmPmButton, 0, 0, 40, 0);
            } else {
                ViewUtils.setMargins(mAlarmSetButton, 27, 0, 0, 0);
                ViewUtils.setMargins(mAmPmButton, 0, 0, 27, 0);
            }
        } else {
            ViewUtils.setMargins(mAlarmSetButton, 10, 0, 0, 0);
            ViewUtils.setMargins(mAmPmButton, 0, 0, 10, 0);
        }
    }

    private void setNumberFieldPositions() {
        // The arguments are centre x positions for the tens-of-hours, hours, tens-of-minutes and
        // minutes digits.
        setFieldXPosition(mStaticDecHoursView, 78);
        setFieldXPosition(mStaticHoursView, 114);
        setFieldXPosition(mStaticDecMinutesView, 162);
        setFieldXPosition(mStaticMinutesView, 198);

        ViewGroup.LayoutParams params = mPickerSpace.getLayoutParams();
        // The spacer between the pickers is given the colon's width so the pickers sit where the
        // static digits do; before layout this width can be 0.
        params.width = mColonTextView.getWidth();
        mPickerSpace.setLayoutParams(params);
    }

    private void setFieldXPosition(CustomTextView digitField, int desiredX) {
        // Centres a box one font-size wide on desiredX; e.g. size 40 and x 78 give a left edge at
        // 58, spanning 58 to 98.
        digitField.setWidth(mFontSize);
        digitField.setX(desiredX - mFontSize * .5f);
    }

    private void setFieldYPosition(CustomTextView digitField, int desiredY) {
        digitField.setHeight(mFontSize);
        digitField.setY(desiredY - mFontSize * .5f);
    }

    private void fadeInDaySetter() {
        // The visibility guard skips a transition when the setter is already shown;
        // beginDelayedTransition must come before the visibility changes for them to animate.
        if (mDaySetter.getVisibility() != View.VISIBLE) {
            TransitionManager.beginDelayedTransition((ViewGroup) mRootView);
            mDaySetter.setVisibility(View.VISIBLE);
            mEditModeButton.setVisibility(View.GONE);
        }
    }

    private void fadeOutDaySetter() {
        // Mirror of fadeInDaySetter: brings the edit-mode button back and hides the setter in one
        // animated change.
        if (mDaySetter.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition((ViewGroup) mRootView);
            mEditModeButton.setVisibility(View.VISIBLE);
            mDaySetter.setVisibility(View.GONE);
        }
    }

    private void updateAlarmMode(@NonNull LooksContext looksContext) {
        // The model is loaded before the setter is switched, so the face drawn during the load
        // already has the time to show.
        loadLastTimeSetting();
        if (looksContext.getFormat().equals("ANALOG")) {
            showAnalogSetter();
        } else {
            showDigitalSetter();
        }
    }

    /** Loads last setting into mAlarmModel. */
    private void loadLastTimeSetting() {
        ALog.d("Alarm=LOADING, State=START");

        // The first call takes the manager's stored model, or makes a default one and hands it
        // back to the manager, so later calls reuse this object.
        if (mAlarmModel == null) {
            ALog.d("Alarm=LOADING, State=NOT_LOADED, Action=TRY_TO_LOAD");
            mAlarmModel = mClockAlarmManager.getAlarmModel();

            if (mAlarmModel == null) {
                ALog.d("Alarm=LOADING, State=NOT_FOUND, Action=CREATE_ONE");
                mAlarmModel = new AlarmModel();
                mClockAlarmManager.setAlarmModel(mAlarmModel);
            }
            // The day adapter shares this same model object, so toggling days in the list changes
            // the model directly.
            mDayAdapter.setAlarmModel(mAlarmModel);
        } else {
            ALog.d("Alarm=LOADING, State=ALREADY_LOADED, Action=IGNORE");
        }

        // When the fragment is not resumed, drawing is left to onResume, which calls updateFace
        // itself.
        if (isResumed()) {
            ALog.d("Alarm=LOADING, State=DONE, Action=UPDATING_CLOCK");
            updateFace(mAlarmModel);
        }

        ALog.d("Alarm=LOADING, State=END");
    }

    /** Updates all alarm visuals from the given AlarmModel.*/
    void updateFace(@NonNull AlarmModel model) {
        ALog.d("Alarm=UPDATE_FACE");
        // The time is set first; updateEnableState then decides whether the setters stay editable,
        // and the meridian text is rewritten last from the model's 24-hour value.
        updateCurrentDisplayedTime(model);
        updateStaticAlarmDisplay(model);
        updateDaySetterLabel(model);
        updateEnableState(model);
        updateMeridianText(model.getTimeHour());
    }

    /** Updates repeating days label from the given AlarmModel.*/
    void updateDaySetterLabel(@NonNull AlarmModel model) {
        // The label comes from the repeating-day bits, so it changes with each day toggle once
        // this is called again.
        CharSequence dayString = AlarmModel.toCalendarString(model.getRepeatingDays());
        mEditModeButton.setText(dayString);
    }

    /** Updates enable state visuals of alarm from the given AlarmModel.*/
    void updateEnableState(@NonNull AlarmModel model) {
        if (model.isEnabled()) {
            showEnabledAlarmState();
        } else {
            showDisabledAlarmState();
        }
    }

    /** Reverses alarm state from currently.*/
    void toggleAlarm() {
        // Before enabling, the on-screen time is written into the model; disabling leaves the
        // model's time unchanged.
        if (mClockAlarmManager.isAlarmEnabled()) {
            mClockAlarmManager.disableAlarm();
            TransitionManager.beginDelayedTransition((ViewGroup) mRootView);
            showDisabledAlarmState();
        } else {
            Clock.Time time = getCurrentDisplayedTime();
            mAlarmModel.setTimeHour(time.hours);
            mAlarmModel.setTimeMinute(time.minutes);
            mClockAlarmManager.enableAlarm();
            TransitionManager.beginDelayedTransition((ViewGroup) mRootView);
            showEnabledAlarmState();
        }
    }

    /** Effectively presses Alarm Button. */
    private void showEnabledAlarmState() {
        ALog.d("Alarm=CHANGE_STATE, To=ENABLED");
        // Locks the setters first so the shown time can no longer be changed while the alarm is
        // on.
        setStaticAlarmSetters(true);
        // With no assets loaded, the image is left as it was and only the clickable state changes.
        if (areAssetsLoaded()) {
            LookAsset asset = getAsset("alarm_set_on.png");
            mAlarmSetButton.setImageDrawable(asset.asBitmapDrawable(getResources()));
        } else {
            ALog.d("Alarm=CHANGE_STATE, To=DISABLED, Assets=NOT_LOADED");
        }

        // Removing the background and disabling the button makes the day label read-only while the
        // alarm is on.
        mEditModeButton.setBackground(null);
        mEditModeButton.setClickable(false);
        mEditModeButton.setEnabled(false);

        mAmPmButton.setClickable(false);
        mAmPmButton.setEnabled(false);
        mAmPmButton.hideBackground();

        mAlarmSetButton.setState(ButtonState.PRESSED);
    }

    /** Effectively unPresses Alarm Button. */
    private void showDisabledAlarmState() {
        ALog.d("Alarm=CHANGE_STATE, To=DISABLED");
        setStaticAlarmSetters(false);
        if (areAssetsLoaded()) {
            ALog.d("Alarm=CHANGE_STATE, To=DISABLED, Assets=LOADED");
            LookAsset asset = getAsset("alarm_set_off.png");
            mAlarmSetButton.setImageDrawable(asset.asBitmapDrawable(getResources()));
            LookAsset buttonDrawable = getAsset("button1_off.9.png");
            mEditModeButton.setBackground(buttonDrawable.asBitmapDrawable(getResources()));
        } else {
            ALog.d("Alarm=CHANGE_STATE, To=DISABLED, Assets=NOT_LOADED");
        }

        // The day label and AM/PM button become editable again; their backgrounds come back only
        // when assets are loaded.
        mEditModeButton.setClickable(true);
        mEditModeButton.setEnabled(true);

        mAmPmButton.resetBackground();
        mAmPmButton.setClickable(true);
        mAmPmButton.setEnabled(true);

        mAlarmSetButton.setState(ButtonState.UNPRESSED);
    }

    private void updateCurrentDisplayedTime(AlarmModel alarmModel) {
        Clock.Time time = new Clock.Time();
        time.hours = alarmModel.getTimeHour();
        time.minutes = alarmModel.getTimeMinute();

        ALog.d("Alarm=SET_DISPLAYED_TIME, Time='%s'", time);

        // The analog clock takes the 24-hour time as is; the pickers need 12-hour values.
        if (Objects.equals(mCurrentFormat, "ANALOG")) {
            mClock.setTime(time);
        } else {
            // The hours picker ranges 1..12, so hour 0 is shown as 12.
            int pickerHours = time.hours % 12;
            mHoursSetter.setValue(pickerHours == 0 ? MAX_NUM_OF_HOURS : pickerHours);
            mMinutesSetter.setValue(time.minutes);
        }

        // The label is set straight from the 24-hour value, e.g. hour 13 shows the picker at 1
        // with PM.
        mAmPmButton.setText(time.hours < 12 ? AM_STRING : PM_STRING);
    }

    /** Returns current selected time on displayed clock. */
    private Clock.Time getCurrentDisplayedTime() {
        // A new Time is returned each call, so callers can change it without touching the clock's
        // own time.
        Clock.Time time = new Clock.Time();

        if (mCurrentFormat.equals("ANALOG")) {
            mClock.getTime().copyTo(time);
        } else {
            time.hours = mHoursSetter.getValue();
            time.minutes = mMinutesSetter.getValue();
        }

        // The label decides the half-day: picker 12 with AM gives hour 0, 12 with PM stays 12, 3
        // with PM gives 15, and a clock hour of 15 under an AM label becomes 3.
        boolean shouldBePM = mAmPmButton.getText().equals(PM_STRING);
        int hours = time.hours;
        if (shouldBePM && hours < 12) {
            hours += 12;
        } else if (!shouldBePM && hours >= 12) {
            hours -= 12;
        }

        time.hours = hours;

        ALog.d("Alarm=GET_DISPLAYED_TIME, Time='%s'", time);

        return time;
    }

    private void updateMeridianText(int hours) {
        mAmPmButton.setText(hours < 12 ? AM_STRING : PM_STRING);
    }

    @Override
    public String getTitle() {
        return "Alarm";
    }

    @Override
    public boolean shouldDisplayClock() {
        return false;
    }

    @Override
    public boolean shouldDisplayIndices() {
        return true;
    }

    @Override
    public void setComplicationEnabled(boolean enabled) {
        // If the user has an alarm set and disables the complication in settings, the alarm should
        // also be disabled.
        if (enabled != isComplicationEnabled() && !enabled && mClockAlarmManager.isAlarmEnabled()) {
            // This code to disable alarm should not trigger the ClockAlarmManagerListener.
            mClockAlarmManager.setListener(null);
            mClockAlarmManager.disableAlarm();
            mClockAlarmManager.setListener(this);
            showDisabledAlarmState();
        }
        // The base class is updated in every case, also when nothing here changed.
        super.setComplicationEnabled(enabled);
    }

    private void showDigitalSetter() {
        mClock.setVisibility(View.GONE);
        mDigitalAlarm.setVisibility(View.VISIBLE);
        mColonTextView.setVisibility(View.VISIBLE);
    }

    private void showAnalogSetter() {
        mClock.setVisibility(View.VISIBLE);
        mDigitalAlarm.setVisibility(View.GONE);
        // The colon is shown only between the digital pickers.
        mColonTextView.setVisibility(View.GONE);
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> transitions = new HashMap<>();
        // Before the view exists, an empty map is returned.
        if (getView() != null) {
            transitions.put(getView(), Transition.createList(ScaleTransition.STANDARD));
        }

        return transitions;
    }

    /** Sets fonts and button margins based on looksContext. */
    private void setLooksForFonts(@NonNull LooksContext looksContext) {
        // The font settings are read from the look's "stopwatch" attributes.
        ContentValues lookValue = looksContext.getCurrentLookValueForAttr("stopwatch");

        String typeface = lookValue.getAsString("typeFace");
        int fontsize = lookValue.getAsInteger("textSize");
        // Stored before the early return, so digit positions use this size even when the font is
        // not applied.
        mFontSize = fontsize;

        // Margins are set before the check below so they still apply when the look gives no
        // typeface or a size of -1.
        setButtonsMargin(looksContext);
        if (typeface == null || fontsize == -1) {
            return;
        }

        String mainFont;
        // The pickers take a font file chosen by whether the typeface name has "Bold"; the other
        // text views get the typeface name directly.
        if (typeface.contains("Bold")) {
            mainFont = "Olio-Bold-Monospace.otf";
        } else {
            mainFont = "Olio-Book-Monospace.otf";
        }

        mHoursSetter.setFontSize(fontsize);
        mHoursSetter.setFontTypeface(mainFont);
        mMinutesSetter.setFontSize(fontsize);
        mMinutesSetter.setFontTypeface(mainFont);
        mColonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
        mColonTextView.setFontName(typeface);

        mStaticHoursView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
        mStaticHoursView.setFontName(typeface);

        mStaticMinutesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
        mStaticMinutesView.setFontName(typeface);

        mStaticDecHoursView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
        mStaticDecHoursView.setFontName(typeface);

        mStaticDecMinutesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
        mStaticDecMinutesView.setFontName(typeface);
    }

    public void setStaticAlarmSetters(boolean makeStatic) {
        // Digital format swaps the pickers for fixed digit views that are refreshed from the
        // model; any other format turns off editing on the analog clock.
        if (mCurrentFormat.equals("DIGITAL")) {
            if (makeStatic) {
                updateStaticAlarmDisplay(mAlarmModel);
                mHoursSetter.setVisibility(View.GONE);
                mMinutesSetter.setVisibility(View.GONE);
                mStaticTimeHolder.setVisibility(View.VISIBLE);
            } else {
                mHoursSetter.setVisibility(View.VISIBLE);
                mMinutesSetter.setVisibility(View.VISIBLE);
                mStaticTimeHolder.setVisibility(View.GONE);
            }
        } else {
            mClock.setEnabled(!makeStatic);
        }
    }

    public void updateStaticAlarmDisplay(AlarmModel alarmModel) {
        // Example: hour 21 and minute 5 give hours 9, min "05", hr "09:", shown as 0 9 and 0 5.
        int hours = (alarmModel.getTimeHour() % 12);
        int minutes = alarmModel.getTimeMinute();
        String min = String.valueOf(minutes);
        // Add leading zero to single minutes.
        if (minutes == 0 || minutes < 10 && minutes > 0) {
            min = LEADING_ZERO_TEXT + min;
        }
        // The added colon keeps hr at least two characters long for hours 1 to 11; only the first
        // two are shown, so the colon never appears.
        String hr = (String.valueOf(hours)) + ":";
        // Replace hour text 0 with reset value text 12.
        if (hours == 0) {
            // Midnight and noon have hour 0 here, so they show as "12" with no colon, which is
            // still two characters.
            hr = RESET_VALUE_TEXT;
        }
        // Add leading zero to single hours.
        if (hours < 10 && hours > 0) {
            hr = LEADING_ZERO_TEXT + hr;
        }

        // Each view shows one character: the tens and units digits of the hour and of the minute.
        mStaticDecHoursView.setText(hr.substring(0, 1));
        mStaticHoursView.setText(hr.substring(1, 2));
        mStaticDecMinutesView.setText(min.substring(0, 1));
        mStaticMinutesView.setText(min.substring(1, 2));
    }

    // ClockAlarmManagerListener implementation
    @Override
    public void onAlarmRingStarted() {
        ALog.d("Alarm=RINGING");
        // Sends the switch intent for this complication's id first, then draws the ringing state
        // only if the fragment is resumed.
        ComplicationUtils.sendComplicationSwitchIntent(getActivity(), R.id.complication_alarm_id, false);
        if (isResumed()) {
            ALog.d("Alarm=RINGING, State=RESUMED");
            updateFace(mAlarmModel);
        } else {
            ALog.d("Alarm=RINGING, State=NOT_RESUMED");
        }

        // The overlay is shown even when not resumed, so the first touch on return stops the
        // vibration.
        mDisableVibrationFrameLayout.setVisibility(View.VISIBLE);
    }
}
