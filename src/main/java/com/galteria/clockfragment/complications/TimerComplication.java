/*
 * Runs a countdown timer on a screen that swaps between hour/minute pickers and a six-digit
 * HH:MM:SS readout. Starting records the wall-clock start, sets an exact wakeup alarm whose
 * broadcast carries a timer id, registers a receiver for that broadcast, and runs a one-second
 * CountDownTimer that redraws the digits. Pausing cancels the ticker and alarm and subtracts the
 * elapsed time from mRemainingTimeMillis, which a resume reuses instead of the pickers. The ticker
 * stops in onStop and is rebuilt in onStart from the stored start and remaining time, while the
 * receiver stays until the alarm fires, the complication is disabled or the fragment is destroyed.
 * A matching alarm starts vibration and shows CANCEL, and either button then stops the vibration
 * and resets.
 */
package com.galteria.clockfragment.complications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.custom.CustomTextView;
import com.galteria.custom.MaskedLinearLayout;
import com.galteria.custom.NumberPicker;
import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.OnStateChangeListener;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.ToggleableButton;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.fragmentutils.VibratorHelper;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.ui.StyleableNumberPicker;
import com.galteria.ui.utils.ComplicationUtils;
import com.galteria.util.ALog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimerComplication extends ComplicationFragment {
	/**
	 * Action string shared by the broadcast Intent in createPendingIntent and the IntentFilter in
	 * installAlarmBroadcastReceiver; the receiver only hears the alarm while both use this value.
	 */
	private static final String INTENT_TIMER = "Intent_TimerComplication_Timer";
    /**
     * Extra key carrying the timer id; onReceive reads it with -1 as the default when absent.
     */
    private static final String TIMER_INTENT_ID = "timer_id";
    /**
     * Tick period of the on-screen CountDownTimer, one second, matching the resolution of the
     * seconds digits.
     */
    private static final long INTERVAL_TO_UPDATE_IN_MS = 1000;
    private static final String CANCEL_TIMER_TEXT = "CANCEL";
    /**
     * Upper bounds for the pickers; together the longest settable timer is 23h59m, which is
     * 86,340,000 ms.
     */
    private static final int MAX_NUM_OF_MINUTES = 59;
    private static final int MAX_NUM_OF_HOURS = 23;
    private static final int MIN_PICKER_VALUE = 0;
    
    private static final String START_TEXT = "START";
    private static final String PAUSE_TEXT = "PAUSE";
    /**
     * Two-character text for a zero field, so the substring(0,1) and substring(1,2) splits in
     * onTick always have two characters to read.
     */
    private static final String RESET_VALUE_TEXT = "00";

    private static final String LEADING_ZERO_TEXT = "0";
    private static final String RESUME_TEXT = "RESUME";
    
    // Cached two-digit strings for the hour picker
    private static final String[] sHourStrings = new String[24];
    static {    	
    	final char[] digits = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' };
    	final char[] result = { '0' , '0' };
    	// Each index becomes two digits from its tens and units, e.g. 7 gives digits[0] and
    	// digits[7], "07", and 23 gives "23"; the two-digit form only holds below 100.
    	for ( int i = 0, j = 0; i < sHourStrings.length; i++, j++) {
    		result[0] = digits[j / 10];
    		result[1] = digits[j % 10];
    		sHourStrings[i] = String.copyValueOf(result);
    	}
    }

    // Cached two-digit strings for the minute picker
    private static final String[] sMinuteStrings = new String[60];
    static {
    	final char[] digits = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' };
    	final char[] result = { '0' , '0' };
        // Same two-digit build for 0 through 59, e.g. 45 gives "45"; the minute formatter indexes
        // this array directly.
        for ( int i = 0, j = 0; i <sMinuteStrings.length; i++, j++) {
    		result[0] = digits[j / 10];
    		result[1] = digits[j % 10];
    		sMinuteStrings[i] = String.copyValueOf(result);
    	}
    }
    
    /**
     * True from startCountdownTrigger until pauseCountdownTriggers; onStart uses it to rebuild the
     * ticker and the timer button uses it to choose pause over start.
     */
    private boolean mIsTimerRunning = false;
    /**
     * Set by a successful start and cleared by a reset or a denied start; gotoUiStatePaused
     * branches on it.
     */
    private boolean mIsTimerResumable = false;

    private FrameLayout mTopClickArea;
    private TextView mHoursLabel;            // Hours Label
  	private TextView mMinutesLabel;          // Minutes Label
    
    private ToggleableButton mResetButton;
  	private StyleableNumberPicker mHoursRemainingPicker;
    private StyleableNumberPicker mMinutesRemainingPicker;
  	private ToggleableButton mTimerButton;
  	
  	private MaskedLinearLayout mTimePickerContainer;
  	
  	private CustomTextView mCenterColon;
    
    //Timer display
    private CustomTextView mTimeRemainingHrsDec;
    private CustomTextView mTimeRemainingHrs;
    private CustomTextView mTimeRemainingMinsDec;
    private CustomTextView mTimeRemainingMins;
    private CustomTextView mTimeRemainingSecsDec;
    private CustomTextView mTimeRemainingSecs;
    private CustomTextView mTimeRemainingHrsMinsColon;
    private CustomTextView mTimeRemainingMinsSecsColon;
    
    /**
     * Wall-clock milliseconds of the last start or resume; added to mRemainingTimeMillis it gives
     * the alarm time.
     */
    private long mCountdownStart;
    /**
     * The live ticker, or null once it finishes or stopCountdown clears it.
     */
    private CountDownTimer mCurrentTimer;
    
    /**
     * While running this holds the time left as of mCountdownStart, not a live value;
     * pauseCountdownTriggers subtracts the elapsed part, and zeroDisplay sets it to 0.
     */
    private long mRemainingTimeMillis = 0;
    
    /**
     * Pixel text size from the current look; setFieldXPosition also uses it as each digit's width
     * and to center the digit.
     */
    private int mFontSize;
    
    private VibratorHelper mVibratorHelper;
    /**
     * Set when the alarm broadcast arrives and cleared by whichever button press cancels the
     * vibration.
     */
    private boolean mIsVibrating = false;
    private View mRootView;
    /**
     * One-shot flag set when the timer button reads RESUME; startTimer consumes it to keep
     * mRemainingTimeMillis rather than rereading the pickers.
     */
    private boolean mWasResumed = false;
    private BroadcastReceiver mTimerReceiver;
    /**
     * Kept so a pause can cancel the scheduled alarm; null when no alarm is pending.
     */
    private PendingIntent mTimerFinishedPendingIntent;
    /**
     * Id of the current run, -1 before any start; the receiver ignores broadcasts carrying another
     * id.
     */
    private int mCurrentTimerID = -1;
  	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ALog.d("onCreateView");
		
        // Inflated without attaching; the view is returned to the fragment framework and cast to
        // ViewGroup for transitions later.
        mRootView = inflater.inflate(R.layout.complication_timer, container, false);

        mVibratorHelper = new VibratorHelper(getActivity());
        
        FrameLayout bottomClickArea = (FrameLayout)mRootView.findViewById(R.id.bottom_click_area);
        mTopClickArea = (FrameLayout)mRootView.findViewById(R.id.top_click_area);
        
        // Setup the Timer display
        mTimeRemainingHrsDec = (CustomTextView)mRootView.findViewById(R.id.hours_dec);
        mTimeRemainingHrs = (CustomTextView)mRootView.findViewById(R.id.hours);
        mTimeRemainingMinsDec = (CustomTextView)mRootView.findViewById(R.id.mins_dec);
        mTimeRemainingMins = (CustomTextView)mRootView.findViewById(R.id.mins);
        mTimeRemainingSecsDec = (CustomTextView)mRootView.findViewById(R.id.secs_dec);
        mTimeRemainingSecs = (CustomTextView)mRootView.findViewById(R.id.secs);
        
        // This is just to enable the colon that looks vertically and horizontally centered.
        mTimeRemainingHrsMinsColon = (CustomTextView)mRootView.findViewById(R.id.hrs_mins_colon);
        mTimeRemainingMinsSecsColon = (CustomTextView)mRootView.findViewById(R.id.mins_secs_colon);
        
        // All digits and colons start hidden because the first state shown is the picker state.
        mTimeRemainingHrsDec.setVisibility(View.GONE);
        mTimeRemainingHrs.setVisibility(View.GONE);
        mTimeRemainingMinsDec.setVisibility(View.GONE);
        mTimeRemainingMins.setVisibility(View.GONE);
        mTimeRemainingSecsDec.setVisibility(View.GONE);
        mTimeRemainingSecs.setVisibility(View.GONE);
        mTimeRemainingHrsMinsColon.setVisibility(View.GONE);
        mTimeRemainingMinsSecsColon.setVisibility(View.GONE);
        
        // Setup our number pickers
        mHoursLabel = (TextView)mRootView.findViewById(R.id.hours_label);
        
        mMinutesLabel = (TextView)mRootView.findViewById(R.id.minutes_label);
        
                
        mHoursRemainingPicker = (StyleableNumberPicker)mRootView.findViewById(R.id.hours_setter);
        
        mMinutesRemainingPicker = (StyleableNumberPicker)mRootView.findViewById(R.id.minutes_setter);
        
        mHoursRemainingPicker.setMaxValue(MAX_NUM_OF_HOURS);
        
        mHoursRemainingPicker.setMinValue(MIN_PICKER_VALUE);
        // The formatter indexes sHourStrings with i plus the minimum of 0, so values 0 to 23 stay
        // inside the 24-entry array.
        mHoursRemainingPicker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return sHourStrings[i+MIN_PICKER_VALUE];
                    }
                }
        );

        mMinutesRemainingPicker.setMaxValue(MAX_NUM_OF_MINUTES);
        mMinutesRemainingPicker.setMinValue(MIN_PICKER_VALUE);
        mMinutesRemainingPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return sMinuteStrings[i+MIN_PICKER_VALUE];
            }
        });
        
        // Default of 1 hour 10 minutes, which startTimer turns into 4,200,000 ms if left
        // unchanged.
        mMinutesRemainingPicker.setValue(10);
        mHoursRemainingPicker.setValue(1);

        mHoursRemainingPicker.setPickerTextColor(getResources().getColor(android.R.color.white));
        mMinutesRemainingPicker.setPickerTextColor(getResources().getColor(android.R.color.white));
        
        // Button Setup
        mResetButton = (ToggleableButton)mRootView.findViewById(R.id.reset_button);
        mResetButton.setVisibility(View.GONE);
        
        mResetButton.setOnStateChangedListener(new OnStateChangeListener() {
            public void onStateChange(ButtonState state) {
                ALog.d("reset button onStateChange");
                // Only the PRESSED state acts; other state changes are only logged.
                if (state.equals(ButtonState.PRESSED)) {
                    ALog.d("pressed");
                    // if vibrating, cancel it and remove from clock before resetting
                    if(mIsVibrating && null != mVibratorHelper){
                        mVibratorHelper.cancel();
                        mIsVibrating = false;
                        ComplicationUtils.sendComplicationDismissIntent(getActivity(), R.id.complication_timer_id);
                    }
                    
                    resetTimer();
                }
            }
        });
        
        // The top area forwards taps to the reset button, but it is clickable only in the paused
        // state; the start and counting states turn it off.
        mTopClickArea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mResetButton.callOnClick();
			}
		});
        
    	mTimerButton = (ToggleableButton)mRootView.findViewById(R.id.button);
    	
    	mTimerButton.setOnStateChangedListener(new OnStateChangeListener() {
            public void onStateChange(ButtonState state) {
            	ALog.d("timer button onStateChange");
                if (state.equals(ButtonState.PRESSED)) {
                	ALog.d("pressed");
                    // Checks run in order: a ringing alarm is cancelled first, then a running
                    // timer pauses, and only otherwise does the timer start or resume.
                    if(mIsVibrating && null != mVibratorHelper){
                        ALog.d("vibrating... cancelling...");
                        mVibratorHelper.cancel();
                        mIsVibrating = false;
                        ComplicationUtils.sendComplicationDismissIntent(getActivity(), R.id.complication_timer_id);
                        // Text and reset wait 150 ms, the same delay the UI-state methods use for
                        // their button text changes.
                        mTimerButton.postDelayed(new Runnable() {
							
							public void run() {
		                        mTimerButton.setText(START_TEXT);
		                        resetTimer();
							}
						}, 150);
                    } else if (mIsTimerRunning) {
                    	ALog.d("pausing");
                        pauseTimer();
                    } else { // the control is being pushed and we are not currently counting down
                    	ALog.d("starting");
                    	// The button's text is the only check here of being paused with time left;
                    	// the RESUME text is set only by gotoUiStatePaused.
                    	if(mTimerButton.getText().equals(RESUME_TEXT)) {
                    		mWasResumed = true; //if TimerButton text equals RESUME then it means counting is paused
                    	}
                    	startTimer();
                    }
                }

            }
        });
     	
    	mTimePickerContainer = (MaskedLinearLayout)mRootView.findViewById(R.id.time_picker);
        
    	// The bottom area forwards taps to the timer button, so both take the same start, pause or
    	// cancel path.
    	bottomClickArea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mTimerButton.callOnClick();
			}
		});
    	
    	mCenterColon = (CustomTextView)mRootView.findViewById(R.id.center_colon);
    	
    	// NOTE: we do NOT register our receiver here.. we do that when the timer actually gets started.
    	return mRootView;
	}
	
	@Override 
	public void onStart() {
		super.onStart();

		// Restart the UI countdown if the timer is still running
		if(mIsTimerRunning) {
			ALog.d("TimerComplication=ON_START, TimerRunning=TRUE");
			// Time left is the stored end minus now, e.g. started at T with 600,000 ms and shown
			// again at T+240,000 gives 360,000 ms; at zero or below no ticker is built and the
			// alarm handles the finish.
			long remainingTime = (mCountdownStart + mRemainingTimeMillis) - System.currentTimeMillis();
			if(remainingTime > 0L) {
				ALog.d("TimerComplication=ON_START, Action=RESTART_UI_COUNTDOWN, TimerRunning=TRUE, RemainingTime=%d", remainingTime);
				startCountdown(remainingTime);
			}
		} 
		else {
			ALog.d("TimerComplication=ON_START, TimerRunning=FALSE");
		}

	}
	
	@Override 
	public void onStop() {
		super.onStop();
		ALog.d("TimerComplication=ON_STOP, Action=STOP_UI_COUNTDOWN");
		// Only the on-screen ticker stops here; the alarm and its receiver stay, so the finish is
		// still caught while stopped.
		stopCountdown();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The alarm's receiver stays registered while stopped, and ends with the fragment.
		removeAlarmBroadcastReceiver();
	}
	
	@Override
  	public void onLooksChanged(LooksContext looksContext, boolean affectsLook, boolean affectsMode, boolean affectsFormat){
  		// Fonts run first because setNumberFieldPositions uses the mFontSize that setLooksForFonts
  		// reads.
  		setLooksForFonts(looksContext);
  		setNumberFieldPositions(looksContext);
  	}
    
	/**
	 * Clears the remaining time and resumable flag, then moves to the picker state; the alarm is
	 * not touched here.
	 */
	public void resetTimer() {
		ALog.d("TimerCountdown=RESET");
		resetCountdownTriggers();
		gotoUiStateStart();
	}
	
	/**
	 * Triggers go first so mRemainingTimeMillis holds the reduced time before the paused UI is
	 * shown.
	 */
	public void pauseTimer() {
		ALog.d("TimerCountdown=PAUSE, Countdown=%d", mRemainingTimeMillis);
		pauseCountdownTriggers();
		gotoUiStatePaused();
	}

	public void startTimer() {
		ALog.d("TimerCountdown=START");
		
        if(mWasResumed) {
        	// don't change current number if resuming
        	mWasResumed = false;
        	ALog.d("TimerCountdown=START, Resumed=TRUE, Countdown=%d", mRemainingTimeMillis);
        } else {
        	// read values from picker
        	mRemainingTimeMillis = TimeUnit.HOURS.toMillis(mHoursRemainingPicker.getValue()) + 
        						   TimeUnit.MINUTES.toMillis(mMinutesRemainingPicker.getValue());
        	ALog.d("TimerCountdown=START, Resumed=FALSE, Countdown=%d", mRemainingTimeMillis);
        }
        
        // we don't support 0 hour, 0 min timer
        if(mRemainingTimeMillis <= 0l) {
        	// indicate we are not resumeable
        	ALog.d("TimerCountdown=START, Status=DENIED, Reason=COUNTDOWN_IS_ZERO");
        	mIsTimerResumable = false;
        } 
        else {
        	// set up the trigger and start into the countdown
        	startCountdownTrigger();
        	gotoUiStateCountingDown();
        }
	}
	
	@Override
	public String getTitle() {
		return "Timer";
	}

    @Override
    public boolean shouldDisplayClock() {
        return false;
    }

    @Override
    public boolean shouldDisplayIndices() {
        return false;
    }


	@Override
	public void setComplicationEnabled(boolean enabled) {
		// Only a real change acts: disabling while running freezes and then zeroes the countdown
		// and cancels the alarm, and enabling jumps to the picker state without animation.
		if(enabled != isComplicationEnabled()) {
			if(!enabled) {
				// disable our timer based triggering
				if(mIsTimerRunning) {
					pauseCountdownTriggers();
					resetCountdownTriggers();
				}
				removeAlarmBroadcastReceiver();
			} else { // enable is set and we were not enabled before
				gotoUiStateStartImmediate();
			}
			
		}
		// super runs last, so the isComplicationEnabled check above still sees the old state.
		super.setComplicationEnabled(enabled);
	}
	
	@Override
	public void onAssetUpdated(LooksContext lookContext, LookAsset asset) {
		// Only the mask asset listed by getAssetNames is handled; other names are ignored.
		switch(asset.name){
		case "digital_alarm_mask.png":
			mTimePickerContainer.setMask(asset.asBitmap());
			break;
		}
	}
	
	@Override
	public String[] getAssetNames(){
		return new String[]{"digital_alarm_mask.png"};
	}

    @Override
    public Map<View, List<Transition>> getViewTransitions(){
        Map<View, List<Transition>> transitions = new HashMap<>();
        // Without a view, before onCreateView or after destruction, an empty map is returned.
        if(getView() != null){
            transitions.put(getView(), Transition.createList(ScaleTransition.STANDARD));
            transitions.put(mMinutesLabel, Transition.createList(TranslateTransition.STANDARD_HORIZONTAL));
            transitions.put(mHoursLabel, Transition.createList(TranslateTransition.STANDARD_HORIZONTAL));
        }
        return transitions;
    }
	
	//======================================================================
	// Helper methods
	//======================================================================
	private void setLooksForFonts(LooksContext looksContext){
		
		//attributes are set based on current look
		ContentValues timerAttr = looksContext.getCurrentLookValueForAttr("timer");
		String typeFace = timerAttr.getAsString("typeFace");
		mFontSize = timerAttr.getAsInteger("textSize");
		// The mode picks the day or night accent attribute, which colors the seconds digits below.
		String colorMode = looksContext.getMode().equals("Day") ? "day_accent_color" : "night_accent_color";
		String hexColor = looksContext.getCurrentLookValueForAttr(colorMode).getAsString("typeFace");
		
		// A look without a typeface or with size -1 leaves every view's font as it was.
		if(typeFace == null || mFontSize == -1)
			return;

        mTimeRemainingHrs.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        mTimeRemainingHrsDec.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        mTimeRemainingMinsDec.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        mTimeRemainingMins.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        mTimeRemainingSecsDec.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        mTimeRemainingSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);

        mTimeRemainingHrsMinsColon.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        mTimeRemainingMinsSecsColon.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        
        mTimeRemainingHrsDec.setFontName(typeFace);
        mTimeRemainingHrs.setFontName(typeFace);
        mTimeRemainingMinsDec.setFontName(typeFace);
        mTimeRemainingMins.setFontName(typeFace);
        mTimeRemainingSecsDec.setFontName(typeFace);
        mTimeRemainingSecs.setFontName(typeFace);
        
        mTimeRemainingHrsMinsColon.setFontName(typeFace);
        mTimeRemainingMinsSecsColon.setFontName(typeFace);

     	// Only the two seconds digits take the accent color; hours and minutes keep theirs.
     	mTimeRemainingSecs.setTextColor(Color.parseColor(hexColor));
     	mTimeRemainingSecsDec.setTextColor(Color.parseColor(hexColor));
     	String monospaceFont = "Olio-Book-Monospace.otf";
     	// The pickers use a monospace face, switched to the bold one when the look's typeface name
     	// contains "Bold".
     	if(typeFace.contains("Bold")) {
     		monospaceFont = "Olio-Bold-Monospace.otf";
     	}
     	
     	mHoursRemainingPicker.setFontSize(mFontSize);
     	mHoursRemainingPicker.setFontTypeface(monospaceFont);
     	
     	mMinutesRemainingPicker.setFontSize(mFontSize);
     	mMinutesRemainingPicker.setFontTypeface(monospaceFont);
     	
     	mCenterColon.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
     	mCenterColon.setFontName(typeFace);
	}
	
	private void gotoUiStatePaused() {
		// Visibility changes below animate together as one transition on the root.
		TransitionManager.beginDelayedTransition((ViewGroup)mRootView);
		
		// mIsTimerResumable is set by a successful start, and cleared by a reset or a denied
		// start. When it is false, the screen goes back to the pickers and the flag is set, so the
		// next pause takes the RESUME branch.
		if(mIsTimerResumable){
			mTimerButton.setText(RESUME_TEXT);
			
			mResetButton.setVisibility(View.VISIBLE);
			mTopClickArea.setClickable(true);
			mResetButton.setClickable(true);
		} else {
			// delay text change
			mRootView.postDelayed(new Runnable() {
				
				public void run() {
					mTimerButton.setText(START_TEXT);
				}
			}, 150);

			mTimeRemainingHrsDec.setVisibility(View.GONE);
			mTimeRemainingHrs.setVisibility(View.GONE);
			mTimeRemainingMinsDec.setVisibility(View.GONE);
			mTimeRemainingMins.setVisibility(View.GONE);
			mTimeRemainingSecsDec.setVisibility(View.GONE);
			mTimeRemainingSecs.setVisibility(View.GONE);
			mTimeRemainingMinsSecsColon.setVisibility(View.GONE);
			mTimeRemainingHrsMinsColon.setVisibility(View.GONE);
			
			
			mHoursRemainingPicker.setVisibility(View.VISIBLE);
			mMinutesRemainingPicker.setVisibility(View.VISIBLE);
			mMinutesLabel.setVisibility(View.VISIBLE);
    		mHoursLabel.setVisibility(View.VISIBLE);
			
			mCenterColon.setVisibility(View.VISIBLE);
			
			mIsTimerResumable = true;
		}
	}
	
	/**
	 * Button text changes at once, the view swap follows 150 ms later, and the reset clicks are
	 * turned off immediately so they cannot fire again during the delay.
	 */
	private void gotoUiStateStart() {
		mTimerButton.setText(START_TEXT);
		
		mRootView.postDelayed(new Runnable() {
			
			public void run() {
				TransitionManager.beginDelayedTransition((ViewGroup)mRootView);
				gotoUiStateStartImmediate();
			}
		}, 150);
		
		mTopClickArea.setClickable(false);
		mResetButton.setClickable(false);
	}

	
	/**
	 * Shows pickers and hides the readout with no transition; used on enabling and as the delayed
	 * part of gotoUiStateStart, and it re-enables the pickers that the counting state disabled.
	 */
	private void gotoUiStateStartImmediate() {
		mTimerButton.setText(START_TEXT);
		mResetButton.setVisibility(View.GONE);
		mHoursRemainingPicker.setVisibility(View.VISIBLE);
		mMinutesRemainingPicker.setVisibility(View.VISIBLE);
		
		mMinutesLabel.setVisibility(View.VISIBLE);
		mHoursLabel.setVisibility(View.VISIBLE);
		
		mCenterColon.setVisibility(View.VISIBLE);
		
		mTimeRemainingHrsDec.setVisibility(View.GONE);
		mTimeRemainingHrs.setVisibility(View.GONE);
		mTimeRemainingMinsDec.setVisibility(View.GONE);
		mTimeRemainingMins.setVisibility(View.GONE);
		mTimeRemainingSecsDec.setVisibility(View.GONE);
		mTimeRemainingSecs.setVisibility(View.GONE);
		mTimeRemainingMinsSecsColon.setVisibility(View.GONE);
		mTimeRemainingHrsMinsColon.setVisibility(View.GONE);
		
		mHoursRemainingPicker.setEnabled(true);
		mMinutesRemainingPicker.setEnabled(true);
	}
	
	/**
	 * Labels and reset button go INVISIBLE and keep their layout space, while the pickers and
	 * center colon go GONE and give theirs up.
	 */
	private void gotoUiStateCountingDown() {
		TransitionManager.beginDelayedTransition((ViewGroup)mRootView);
		
		mTimerButton.postDelayed(new Runnable() {
			
			public void run() {
				mTimerButton.setText(PAUSE_TEXT);
			}
		}, 150);

		mResetButton.setVisibility(View.INVISIBLE);
		mTopClickArea.setClickable(false);
		mResetButton.setClickable(false);
		mHoursRemainingPicker.setEnabled(false);
		mMinutesRemainingPicker.setEnabled(false);
		
		mTimeRemainingHrsDec.setVisibility(View.VISIBLE);
		mTimeRemainingHrs.setVisibility(View.VISIBLE);
		mTimeRemainingMinsDec.setVisibility(View.VISIBLE);
		mTimeRemainingMins.setVisibility(View.VISIBLE);
		mTimeRemainingSecsDec.setVisibility(View.VISIBLE);
		mTimeRemainingSecs.setVisibility(View.VISIBLE);
		mTimeRemainingMinsSecsColon.setVisibility(View.VISIBLE);
		mTimeRemainingHrsMinsColon.setVisibility(View.VISIBLE);
		
		mMinutesLabel.setVisibility(View.INVISIBLE);
		mHoursLabel.setVisibility(View.INVISIBLE);
		
		mHoursRemainingPicker.setVisibility(View.GONE);
		mMinutesRemainingPicker.setVisibility(View.GONE);
		
		mCenterColon.setVisibility(View.GONE);
	}

														  	
	private void startCountdownTrigger() {
		// -- issue the system alarm to ping our trigger even if UI is not on ------------
		mCountdownStart = System.currentTimeMillis();
		// The id is the start time cast to int, keeping its low 32 bits, so it changes with each
		// start; it is both the PendingIntent request code and the value the receiver matches.
		mCurrentTimerID = (int) mCountdownStart;
		
        long futureInMillis = mCountdownStart + mRemainingTimeMillis;
        ALog.d("TimerCountdown=START, Id=0x%X, Now=%d, Countdown=%d, Then=%d", mCurrentTimerID, mCountdownStart, mRemainingTimeMillis, futureInMillis);

        // The receiver is in place before the alarm is scheduled, and it replaces any earlier one.
        installAlarmBroadcastReceiver();
        
        mTimerFinishedPendingIntent = createPendingIntent(getActivity(), mCurrentTimerID);

        AlarmManager alarmMgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the broadcast arrives while the
        // screen is off.
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, mTimerFinishedPendingIntent);
        
        ALog.d("TimerCountdown=START, Id=0x%X, AlarmSet='%s'", mCurrentTimerID, new Date(futureInMillis));
        
        mIsTimerRunning = true;
        mIsTimerResumable = true;
        
        // The ticker starts from the full remaining time, which still equals the time from
        // mCountdownStart to the alarm.
        startCountdown(mRemainingTimeMillis);

	}
	
	private void pauseCountdownTriggers() {
		// -- remove the trigger for the counting down ------------
		mIsTimerRunning = false;
		
		// stop the timer
		if(mCurrentTimer != null) {
			mCurrentTimer.cancel();
		}
		
		// Clear out the scheduled alarm
        if(mTimerFinishedPendingIntent != null) {
        	ALog.d("pauseTimer cancelling pendingIntent");
	        AlarmManager alarmMgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
	        alarmMgr.cancel(mTimerFinishedPendingIntent);
	        mTimerFinishedPendingIntent = null;
        }
        
        // Remove the running time from the remaining time
		mRemainingTimeMillis = (mRemainingTimeMillis + mCountdownStart) - System.currentTimeMillis();
	}
	
	private void resetCountdownTriggers() {
		// zeroDisplay also zeroes mRemainingTimeMillis, so a later start reads the pickers again.
		zeroDisplay();

		// not possible to resume timer if reset
        mIsTimerResumable = false;
	}
	
	/**
	 * Each digit view shows "0" so the readout reads 00:00:00.
	 */
	private void zeroDisplay() {
		 mRemainingTimeMillis = 0L;
	     mTimeRemainingHrsDec.setText(LEADING_ZERO_TEXT);
	     mTimeRemainingHrs.setText(LEADING_ZERO_TEXT);
	     mTimeRemainingMinsDec.setText(LEADING_ZERO_TEXT);
	     mTimeRemainingMins.setText(LEADING_ZERO_TEXT);
	     mTimeRemainingSecsDec.setText(LEADING_ZERO_TEXT);
	     mTimeRemainingSecs.setText(LEADING_ZERO_TEXT);
	}

	private void startCountdown(long millis){
		mCurrentTimer = new CountDownTimer(millis, INTERVAL_TO_UPDATE_IN_MS)
		{
			public void onTick(long millisUntilFinished)
			{
				// e.g. 3,725,400 ms is 3725 s: 5 seconds, 2 minutes, 1 hour, giving "05", "02" and
				// "01:", whose first two characters fill the hour digits; 12 hours gives "12:", so
				// the colon is never shown.
				long seconds = ((millisUntilFinished/1000)%60);
				long minutes = ((((millisUntilFinished/1000)/60)%60));
				long hours = (((millisUntilFinished/1000)/60)/60);
				String secsText = String.valueOf(seconds);				
				
				if(seconds == 0){
					secsText = RESET_VALUE_TEXT;
				}
				
				if(seconds < 10 && seconds > 0){
					secsText = LEADING_ZERO_TEXT + secsText; 
				}
				
				String minsText = String.valueOf(minutes);
				
				if(minutes == 0){
					minsText = RESET_VALUE_TEXT;
				}
				
				if(minutes < 10 && minutes > 0){
					minsText = LEADING_ZERO_TEXT + minsText;
				}
				
				String hrsText = String.valueOf(hours) + ":";
				
				if(hours == 0){
					hrsText = RESET_VALUE_TEXT;
				}
				
				if(hours < 10 && hours > 0){
					hrsText = LEADING_ZERO_TEXT + hrsText; 
				}
				
			    mTimeRemainingHrsDec.setText(hrsText.substring(0, 1));
			    mTimeRemainingHrs.setText(hrsText.substring(1,2));
			    mTimeRemainingMinsDec.setText(minsText.substring(0, 1));
			    mTimeRemainingMins.setText(minsText.substring(1,2));
			    mTimeRemainingSecsDec.setText(secsText.substring(0, 1));
			    mTimeRemainingSecs.setText(secsText.substring(1,2));
			}    
			    
			// Finishing only clears the ticker; the alarm receiver drives vibration and UI
			// changes.
			public void onFinish()
            {
				// we don't handle the finished state... the alarm handles it for us
				ALog.d("TimerCountdown=COUNTDOWN_FINISHED, Id=0x%X", mCurrentTimerID);
				mCurrentTimer = null;
            }
        }.start();
	}

	/**
	 * Repeated calls do nothing after the first, since the field is nulled.
	 */
	private void stopCountdown() {
		if(mCurrentTimer != null){ 
			mCurrentTimer.cancel();
			mCurrentTimer = null;
		}
	}
	
	/**
	 * Only the listed looks move the digits; other looks keep the current positions.
	 */
	private void setNumberFieldPositions(LooksContext looksContext){
		String look = looksContext.getLook();
		
		if (look.equals("Model1_Steel") || look.equals("Model1_Gold")){
			setFieldXPosition(mTimeRemainingHrsDec, 36);
			setFieldXPosition(mTimeRemainingHrs, 72);
			setFieldXPosition(mTimeRemainingHrsMinsColon, 96);
			setFieldXPosition(mTimeRemainingMinsDec, 120);
			setFieldXPosition(mTimeRemainingMins, 156);
			setFieldXPosition(mTimeRemainingMinsSecsColon, 180);
			setFieldXPosition(mTimeRemainingSecsDec, 204);
			setFieldXPosition(mTimeRemainingSecs, 240);
		}else if(look.equals("Model1_Black")){
			setFieldXPosition(mTimeRemainingHrsDec, 26);
			setFieldXPosition(mTimeRemainingHrs, 63);
			setFieldXPosition(mTimeRemainingHrsMinsColon, 91);
			setFieldXPosition(mTimeRemainingMinsDec, 119);
			setFieldXPosition(mTimeRemainingMins, 157);
			setFieldXPosition(mTimeRemainingMinsSecsColon, 185);
			setFieldXPosition(mTimeRemainingSecsDec, 213);
			setFieldXPosition(mTimeRemainingSecs, 250);
			
		}
	}
	
	/**
	 * xPosPx is the digit's center: with size 40 and x 72 the view is 40 wide with its left edge
	 * at 52.
	 */
	private void setFieldXPosition(CustomTextView digit, int xPosPx){
		digit.setWidth(mFontSize);
		digit.setX(xPosPx - mFontSize * .5f);
	}
	
	@SuppressWarnings("unused")
	private void setFieldYPosition(CustomTextView digit, int yPosPx){
		digit.setWidth(mFontSize);
		digit.setY(yPosPx - mFontSize * .5f);
	}
	
	/**
	 * Removing first leaves at most one receiver registered by this fragment.
	 */
	private void installAlarmBroadcastReceiver() {
  		// validate that our receiver is cleared
  		removeAlarmBroadcastReceiver();
  		
  		// now we set up to listen for the alarm we created
	    mTimerReceiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	        	// Broadcasts from an earlier run carry an older id and only get logged.
	        	int intentID = intent.getIntExtra(TIMER_INTENT_ID, -1);
	        	// ensure these are the TimerIDs with which we registered
	        	if(intentID == mCurrentTimerID) {
	        		ALog.d("TimerCountdown=ALARM_TRIGGERED, Id=0x%X", mCurrentTimerID);
        		
	        		//Start the vibration
	                mVibratorHelper.vibrate(true);
	                mIsVibrating = true;
	                ComplicationUtils.sendComplicationSwitchIntent(getActivity(), R.id.complication_timer_id, false);
	                
	                // Start left mIsTimerResumable true, so the pause shows RESUME and the reset
	                // button; the display is then zeroed and the text replaced with CANCEL.
	                pauseTimer();
	                zeroDisplay();
	                
	                mTimerButton.setText(CANCEL_TIMER_TEXT);
	                // The receiver serves a single firing; the next start installs a fresh one.
	                removeAlarmBroadcastReceiver();
	        	} else {
	        		ALog.d("TimerCountdown=ALARM_TRIGGERED, Id=0x%X, EventId=0x%X", mCurrentTimerID, intentID);
	        	}
	        }
	    };
	    
	    IntentFilter iFilter = new IntentFilter(INTENT_TIMER);
	    getActivity().registerReceiver(mTimerReceiver, iFilter);
	}
	
	private void removeAlarmBroadcastReceiver() {
		if(mTimerReceiver != null) {
			getActivity().unregisterReceiver(mTimerReceiver);
			mTimerReceiver = null;
		}
	}
	
    private static PendingIntent createPendingIntent( Context context, int id) {
    	ALog.d("createPendingIntent %d", id);
        Intent intent = new Intent(INTENT_TIMER);
        intent.putExtra(TIMER_INTENT_ID, id);
        // The id is the request code, and FLAG_UPDATE_CURRENT replaces the extras of an existing
        // matching PendingIntent with this id.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
