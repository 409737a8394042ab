/*
 * Runs a stopwatch face that counts up to one hour and shows minutes, seconds and centiseconds as
 * six single-digit text views. The start button, or the bottom click area that forwards to it,
 * calls resumeTimer or stopTimer depending on the button's current label. resumeTimer posts
 * mTicker on the root view; mTicker recomputes the elapsed time from mStartTime and reposts itself
 * until updateTimer stops the watch past the hour. Once the watch is stopped, the reset button,
 * also reachable through the top click area, zeroes the display. onLooksChanged first reads font
 * and size from the looks and then places the digit fields and their labels using that size.
 */
package com.galteria.clockfragment.complications;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.OnStateChangeListener;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.ToggleableButton;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.looks.LooksContext;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StopwatchComplication extends ComplicationFragment {
    private static final String STOP_TEXT = "STOP";
    private static final String START_TEXT = "START";
    private static final String RESET_VALUE_TEXT = "00";
    private static final String LEADING_ZERO_TEXT = "0";
    private CustomTextView mCentisecondsDecText;
    private CustomTextView mCentisecondsText;
    private CustomTextView mColonSSCC;

    /**
     * Milliseconds counted so far; kept across a stop so that resumeTimer can continue from it.
     */
    private long mElapsedTime;
    /**
     * Wall-clock time from System.currentTimeMillis that counts as zero for the current run;
     * shifted back by the already elapsed time on resume.
     */
    private long mStartTime;
    /**
     * True from stopTimer until the next resume or reset; resumeTimer keeps mElapsedTime only
     * while it is true, and stopTimer uses it to act just once.
     */
    private boolean mIsTimerStopped;
    /**
     * Delay in milliseconds between ticks, about 30 display updates per second.
     */
    final int REFRESH_RATE = 33;
    private View mRootView = null;
    private CustomTextView mColonMMSS;
    private CustomTextView mSecondsText;
    private CustomTextView mSecondsDecText;
    private CustomTextView mMinutesText;
    private CustomTextView mMinutesDecText;
    private ToggleableButton mResetButton;
    private View mTopClickArea;
    private ToggleableButton mStartButton;

    private Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // Recomputed from the start time on each tick rather than summed, so late posts do not
            // make the count drift.
            mElapsedTime = System.currentTimeMillis() - mStartTime;
            // updateTimer returns true while the time is under one hour, that is while the timer
            // is still running.
            boolean timerStillRunning = updateTimer(mElapsedTime);
            if (timerStillRunning) {
                // Reposting only while running lets the loop end by itself once the hour passes;
                // stopTimer also removes any pending post.
                mRootView.postDelayed(this, REFRESH_RATE);
            }
        }
    };
    private CustomTextView mMinutesLabel;
    private CustomTextView mSecondsLabel;
    private CustomTextView mCentiLabel;
    /**
     * Digit field width in pixels, taken from the look's text size in setLooksForFonts and used by
     * adjustFieldPosition to center each digit.
     */
    private int mFontSize;

    public StopwatchComplication() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.complication_stopwatch, container, false);
        mColonMMSS = (CustomTextView) mRootView.findViewById(R.id.colon_mins_secs);
        mColonSSCC = (CustomTextView) mRootView.findViewById(R.id.colon_secs_csecs);

        mStartButton = (ToggleableButton) mRootView.findViewById(R.id.button);
        mStartButton.setOnStateChangedListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(ButtonState buttonState) {
                if (buttonState.equals(ButtonState.PRESSED)) {
                    // The label reads STOP while running and START when stopped, so a P in it
                    // means the watch is running and this press stops it.
                    if (mStartButton.getText().toString().contains("P")) {
                        stopTimer();
                    } else {
                        resumeTimer();
                    }
                }
            }
        });

        final View bottomClickArea = mRootView.findViewById(R.id.bottom_click_area);
        bottomClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap so the larger area acts like the start button.
                mStartButton.callOnClick();
            }
        });

        mResetButton = (ToggleableButton) mRootView.findViewById(R.id.reset_button);
        // Hidden until the first stop shows it.
        mResetButton.setVisibility(View.GONE);
        mResetButton.setOnStateChangedListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(ButtonState buttonState) {
                if (buttonState.equals(ButtonState.PRESSED)) {
                    // Clearing the stopped flag makes the next resumeTimer drop the old elapsed
                    // time and start from zero.
                    mIsTimerStopped = false;
                    resetTimer();
                } else {
                    // On any other button state, the button is hidden after a 150 ms delay.
                    mResetButton.postDelayed((new Runnable() {
                        @Override
                        public void run() {
                            mResetButton.setVisibility(View.GONE);
                        }
                    }), 150);
                }
            }
        });

        mTopClickArea = mRootView.findViewById(R.id.top_click_area);
        mTopClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards taps to the reset button; setClickableResetArea makes this area
                // clickable only while the watch is stopped.
                mResetButton.callOnClick();
            }
        });
        mMinutesDecText = (CustomTextView) mRootView.findViewById(R.id.chronometer_mins_dec);
        mMinutesText = (CustomTextView) mRootView.findViewById(R.id.chronometer_mins);
        mSecondsDecText = (CustomTextView) mRootView.findViewById(R.id.chronometer_secs_dec);
        mSecondsText = (CustomTextView) mRootView.findViewById(R.id.chronometer_secs);
        mCentisecondsDecText = (CustomTextView) mRootView.findViewById(R.id.chronometer_csecs_dec);
        mCentisecondsText = (CustomTextView) mRootView.findViewById(R.id.chronometer_csecs);
        mMinutesLabel = (CustomTextView) mRootView.findViewById(R.id.min_label);
        mSecondsLabel = (CustomTextView) mRootView.findViewById(R.id.sec_label);
        mCentiLabel = (CustomTextView) mRootView.findViewById(R.id.centi_label);
        // Needs the digit views looked up above; starts the display at all zeros with the reset
        // area disabled.
        resetTimer();
        return mRootView;
    }

    /**
     * Only the listed looks move the digits; for any other look the fields keep their layout
     * margins, while the labels are still refitted over them.
     */
    private void setNumberFieldPositions(LooksContext looksContext) {
        final String look = looksContext.getLook();
        if (look.equals("Model1_Steel") || look.equals("Model1_Gold")) {
            // Each number is the x center in pixels of one digit or colon, which
            // adjustFieldPosition turns into a left margin.
            adjustFieldPosition(mMinutesDecText, 36);
            adjustFieldPosition(mMinutesText, 72);
            adjustFieldPosition(mColonMMSS, 96);
            adjustFieldPosition(mSecondsDecText, 120);
            adjustFieldPosition(mSecondsText, 156);
            adjustFieldPosition(mColonSSCC, 180);
            adjustFieldPosition(mCentisecondsDecText, 204);
            adjustFieldPosition(mCentisecondsText, 240);
        } else if (look.equals("Model1_Black")) {
            adjustFieldPosition(mMinutesDecText, 26);
            adjustFieldPosition(mMinutesText, 63);
            adjustFieldPosition(mColonMMSS, 91);
            adjustFieldPosition(mSecondsDecText, 119);
            adjustFieldPosition(mSecondsText, 157);
            adjustFieldPosition(mColonSSCC, 185);
            adjustFieldPosition(mCentisecondsDecText, 213);
            adjustFieldPosition(mCentisecondsText, 250);
        }
        adjustLabelPosition(mMinutesLabel, mMinutesDecText, mMinutesText);
        adjustLabelPosition(mSecondsLabel, mSecondsDecText, mSecondsText);
        adjustLabelPosition(mCentiLabel, mCentisecondsDecText, mCentisecondsText);
    }

    /**
     * Makes the field mFontSize wide and centers it on the given x: with a size of 30 and a center
     * of 36, the left margin becomes 21.
     */
    private void adjustFieldPosition(View numberField, int leftMargin) {
        final FrameLayout.LayoutParams numberParams = (FrameLayout.LayoutParams) numberField.getLayoutParams();
        numberParams.width = mFontSize;
        numberParams.leftMargin = leftMargin - mFontSize / 2;
        numberField.setLayoutParams(numberParams);
    }

    /**
     * Stretches the label from the left edge of the tens digit to the right edge of the units
     * digit. With size 30 and minutes centered at 36 and 72, the margins are 21 and 57, so the
     * label starts at 21 and is 57 + 30 - 21 = 66 wide.
     */
    private void adjustLabelPosition(View label, View left, View right) {
        final FrameLayout.LayoutParams leftLayoutParams = (FrameLayout.LayoutParams) left.getLayoutParams();
        final FrameLayout.LayoutParams rightLayoutParams = (FrameLayout.LayoutParams) right.getLayoutParams();
        final FrameLayout.LayoutParams labelLayoutParams = (FrameLayout.LayoutParams) label.getLayoutParams();
        labelLayoutParams.width = rightLayoutParams.leftMargin + rightLayoutParams.width - leftLayoutParams.leftMargin;
        labelLayoutParams.leftMargin = leftLayoutParams.leftMargin;
        label.setLayoutParams(labelLayoutParams);
    }

    /**
     * Keeps the reset button and the top area that forwards to it in the same clickable state.
     */
    private void setClickableResetArea(boolean enabled) {
        mResetButton.setClickable(enabled);
        mTopClickArea.setClickable(enabled);
    }

    /**
     * This method will reset the stopwatch views
     */
    private void resetTimer() {
        // Zeroing both times leaves no partial run for resumeTimer to continue.
        mElapsedTime = 0;
        mStartTime = 0;
        mIsTimerStopped = false;
        mMinutesText.setText(LEADING_ZERO_TEXT);
        mSecondsText.setText(LEADING_ZERO_TEXT);
        mCentisecondsText.setText(LEADING_ZERO_TEXT);
        mMinutesDecText.setText(LEADING_ZERO_TEXT);
        mSecondsDecText.setText(LEADING_ZERO_TEXT);
        mCentisecondsDecText.setText(LEADING_ZERO_TEXT);
        setClickableResetArea(false);
    }

    private void stopTimer() {
        // The flag guard keeps a second stop from reposting the label change or showing reset
        // again.
        if (!mIsTimerStopped) {
            // Removes the pending tick so the display freezes at the last value.
            mRootView.removeCallbacks(mTicker);
            mIsTimerStopped = true;
            mStartButton.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         mStartButton.setText(START_TEXT);
                     }
                 }
                    , 150);
            // The reset button appears only once there is a stopped time to clear.
            mResetButton.setVisibility(View.VISIBLE);
            setClickableResetArea(true);

        }
    }


    private void resumeTimer() {
        // When the watch is not stopped, as after a reset or on the first start, the old elapsed
        // time is dropped.
        if (!mIsTimerStopped) {
            mElapsedTime = 0;
        }
        // Backdating the start keeps the count continuous: stopped at 5000 ms and resumed at time
        // T, the start becomes T - 5000, so the next tick shows just over 5000.
        mStartTime = System.currentTimeMillis() - mElapsedTime;
        mIsTimerStopped = false;
        // Posts the first tick right away; mTicker keeps itself going from there.
        mRootView.post(mTicker);
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStartButton.setText(STOP_TEXT);
            }
        }, 150);
        // INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden.
        mResetButton.setVisibility(View.INVISIBLE);
        setClickableResetArea(false);
    }

    private boolean updateTimer(long elapsedTime) {
        boolean timerNotStopped = true;
        // One hour is 3,600,000 ms; past it the watch stops itself and the display keeps the last
        // value it showed.
        long maxTime = TimeUnit.HOURS.toMillis(1);
        if (elapsedTime > maxTime) {
            stopTimer();
            timerNotStopped = false;
        } else {
            // For 83,456 ms, centiseconds are 8345 % 100 = 45, seconds are 83 % 60 = 23, and
            // minutes are 1.
            long centiSeconds = (elapsedTime / 10) % 100;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % 60;

            Locale locale = Locale.getDefault();
            // Packs the three two-digit values in the order seconds, minutes, centiseconds, which
            // the substring calls below split back in the same order; 83,456 ms gives 230145.
            String result = String.format(locale, "%02d%02d%02d",
                    seconds, minutes, centiSeconds);
            // Each character goes to its own view, tens digit before units digit.
            mSecondsDecText.setText(result.substring(0, 1));
            mSecondsText.setText(result.substring(1, 2));
            mMinutesDecText.setText(result.substring(2, 3));
            mMinutesText.setText(result.substring(3, 4));
            mCentisecondsDecText.setText(result.substring(4, 5));
            mCentisecondsText.setText(result.substring(5, 6));
        }
        return timerNotStopped;
    }

    @Override
    public String getTitle() {
        return getString(R.string.complication_stopwatch);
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
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> transitionInfoMap = new HashMap<>();
        // Before the view is created the fields are unset, so an empty map is returned.
        if (getView() != null) {
            // One list is shared by the digits, the colons and both buttons so they scale alike;
            // the labels get a horizontal slide instead.
            List<Transition> list = Transition.createList(ScaleTransition.STANDARD);
            transitionInfoMap.put(mMinutesText, list);
            transitionInfoMap.put(mMinutesDecText, list);
            transitionInfoMap.put(mSecondsText, list);
            transitionInfoMap.put(mSecondsDecText, list);
            transitionInfoMap.put(mCentisecondsText, list);
            transitionInfoMap.put(mCentisecondsDecText, list);
            transitionInfoMap.put(mColonMMSS, list);
            transitionInfoMap.put(mColonSSCC, list);
            transitionInfoMap.put(mResetButton, list);
            transitionInfoMap.put(mStartButton, list);

            List<Transition> translationList = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);
            transitionInfoMap.put(mMinutesLabel, translationList);
            transitionInfoMap.put(mSecondsLabel, translationList);
            transitionInfoMap.put(mCentiLabel, translationList);
        }
        return transitionInfoMap;
    }

    private void setLooksForFonts(LooksContext looksContext) {
        // Font name and text size both come from the look's stopwatch attribute.
        final ContentValues look = looksContext.getCurrentLookValueForAttr("stopwatch");
        final String typeFace = look.getAsString("typeFace");
        final int textSize = look.getAsInteger("textSize");
        // Stored even when the check below skips the fonts, so field widths follow the look's size
        // in every case.
        mFontSize = textSize;
        // Any mode other than Day picks the night accent color.
        final String accentColorName = looksContext.getMode().equals("Day") ? "day_accent_color" : "night_accent_color";
        // The accent color string is read under the typeFace key of the accent attribute and is
        // later passed to Color.parseColor.
        final String accentColor = looksContext.getCurrentLookValueForAttr(accentColorName).getAsString("typeFace");
        // Fonts, sizes and the accent color are applied only when the look gives a font name and a
        // size other than -1.
        if (typeFace != null && textSize != -1) {
            mMinutesText.setFontName(typeFace);
            mMinutesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mMinutesDecText.setFontName(typeFace);
            mMinutesDecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mSecondsDecText.setFontName(typeFace);
            mSecondsDecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mSecondsText.setFontName(typeFace);
            mSecondsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mCentisecondsDecText.setFontName(typeFace);
            mCentisecondsDecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mCentisecondsText.setFontName(typeFace);
            mCentisecondsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Only the centisecond digits get the accent color; the other digits and the colons
            // keep theirs.
            mCentisecondsDecText.setTextColor(Color.parseColor(accentColor));
            mCentisecondsText.setTextColor(Color.parseColor(accentColor));
            mColonMMSS.setFontName(typeFace);
            mColonMMSS.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            mColonSSCC.setFontName(typeFace);
            mColonSSCC.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    @Override
    public void onLooksChanged(LooksContext looksContext, boolean stateChanged, boolean modeChanged, boolean formatChanged) {
        // Order matters: setLooksForFonts sets mFontSize, which setNumberFieldPositions then uses
        // for widths and margins.
        setLooksForFonts(looksContext);
        setNumberFieldPositions(looksContext);
    }
}
