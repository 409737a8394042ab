/*
 * Shows a daily step count against a goal, both as a wedge arc and as two numbers, fed by the
 * cumulative step-counter sensor. The count shown is the raw reading minus a baseline taken from
 * the first reading after a reset, or when the local day moves past mStartOfThisDay. Listening
 * follows both the fragment lifecycle and the enabled flag: onStart and enabling register, while
 * onStop, onDestroy and disabling unregister. The wedge adapter reads mCount and mGoal whenever
 * the view rebuilds its buffer, so both are updated before updateBuffer is called.
 */
package com.galteria.clockfragment.complications;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.fragmentutils.WedgeAdapter;
import com.galteria.fragmentutils.WedgeView;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PedometerComplication extends ComplicationFragment {

    /**
     * Value of mCount meaning no baseline yet; the next sensor event rebases instead of
     * subtracting.
     */
    private static final float RESET = -1;

    private SensorManager mSensorManager;
    private Sensor mStepCounter;
    private SensorEventListener mStepSensorListener;
    private WedgeView mWedgeView;
    private CustomTextView mStepCountTitle;
    private CustomTextView mStepGoalTitle;
    private CustomTextView mStepCountText;
    private CustomTextView mStepGoalText;
    /**
     * Steps counted today, or RESET before a baseline exists.
     */
    float mCount = RESET;
    float mGoal;
    /**
     * Local midnight of the day the baseline belongs to; 0 after disabling, so any day then counts
     * as new.
     */
    long mStartOfThisDay;
    /**
     * Raw sensor total at the baseline; today's count is the raw reading minus this.
     */
    int mStartCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.complication_pedometer, container, false);
        mWedgeView = (WedgeView) view.findViewById(R.id.wedge_view);
        mStepCountText = (CustomTextView) view.findViewById(R.id.step_count);
        mStepCountTitle = (CustomTextView) view.findViewById(R.id.step_title);
        mStepGoalText = (CustomTextView) view.findViewById(R.id.goal_value);
        mStepGoalTitle = (CustomTextView) view.findViewById(R.id.goal_title);

        mWedgeView.setAdapter(new WedgeAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public WedgeView.Arc getArc(int position) {
                // Arc starts at -90 and ends at the count's share of the goal, clamped to 0
                // through goal. Example: 2,500 of 10,000 steps ends at 0.25 * 360 - 90 = 0, a
                // quarter turn; RESET clamps to an empty arc.
                return new WedgeView.Arc(-90, Math.max(0, Math.min(mCount, mGoal)) / mGoal * 360 - 90);
            }

            @Override
            public boolean useMask() {
                return false;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // TYPE_STEP_COUNTER reports total steps since the device last rebooted, so readings only
        // mean something relative to a baseline.
        mStepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The goal comes from a resource integer and is read once here.
        mGoal = getStepsGoal();

        mStepSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                long startOfThisDay = getStartOfTheDay();
                // A later local midnight than the stored one means the day has rolled over.
                boolean isNewDay = startOfThisDay > mStartOfThisDay;
                int read = (int)sensorEvent.values[0];

                // On a new day, or with no baseline, this reading becomes the baseline and the
                // count starts at 0. Otherwise, e.g. baseline 5,000 and reading 5,120, the count
                // is 120.
                if (isNewDay || mCount == RESET) {
                    reset(startOfThisDay, read);
                } else {
                    mCount = read - mStartCount;
                    ALog.d("Pedometer=CHANGE, Goal=%d, Count=%d, Read=%d, StartCount=%d",
                            (int)mGoal, (int)mCount, read, mStartCount);
                }

                // Rebuilds the wedge, which reads the new mCount through the adapter.
                mWedgeView.updateBuffer();
                // %,d groups digits for the default locale, e.g. 12345 shown as 12,345.
                mStepCountText.setText(String.format(Locale.getDefault(), "%,d", (int)mCount));
                mStepGoalText.setText(String.format(Locale.getDefault(), "%,d", (int)mGoal));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        mStepGoalText.setText(String.format(Locale.getDefault(), "%,d", (int) mGoal));

        // Listens only while the complication is enabled; setComplicationEnabled handles later
        // changes.
        if (isComplicationEnabled()) {
            mSensorManager.registerListener(mStepSensorListener, mStepCounter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isComplicationEnabled()) {
            long startOfTheDay = getStartOfTheDay();
            boolean isNewDay = startOfTheDay > mStartOfThisDay;

            // Rebases when the day passed without sensor events, so today starts at 0 at once;
            // with no baseline yet, the next event sets it instead.
            if (isNewDay && mCount != RESET) {
                // The baseline is the last raw total the sensor gave.
                reset(startOfTheDay, mStartCount + (int) mCount);
            }

            mWedgeView.updateBuffer();

            // RESET is -1, so clamping shows 0 until a baseline exists.
            mStepCountText.setText(String.format(Locale.getDefault(), "%,d", (int) Math.max(0, mCount)));
            mStepGoalText.setText(String.format(Locale.getDefault(), "%,d", (int) mGoal));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mSensorManager.unregisterListener(mStepSensorListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSensorManager.unregisterListener(mStepSensorListener);
    }

    @Override
    public void setComplicationEnabled(boolean enabled) {
        super.setComplicationEnabled(enabled);

        if (enabled) {
            // Registers right away only when resumed; a fragment that is not yet started registers
            // in onStart.
            if (isResumed()) {
                mSensorManager.registerListener(mStepSensorListener, mStepCounter, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            // Clears baseline and day, then sets RESET so re-enabling rebases on the first new
            // reading.
            reset(0, 0);
            mCount = RESET;
            if (isResumed()) {
                mSensorManager.unregisterListener(mStepSensorListener);
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.complication_pedometer);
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
    public void onLooksChanged(LooksContext looksContext, boolean changedLook, boolean changedMode, boolean changedFormat) {
        setLooksForFonts(looksContext);
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> viewTransitions = new HashMap<>();

        List<Transition> transitionList = Transition.createList(ScaleTransition.STANDARD);
        viewTransitions.put(mWedgeView, transitionList);
        viewTransitions.put(mStepCountText, transitionList);
        viewTransitions.put(mStepGoalText, transitionList);

        transitionList = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);
        viewTransitions.put(mStepCountTitle, transitionList);
        viewTransitions.put(mStepGoalTitle, transitionList);

        return viewTransitions;
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
        switch (asset.name) {
            case "schedule_active.png":
                mWedgeView.setActiveLayer(asset.asBitmap());
                break;
            case "schedule_inactive.png":
                mWedgeView.setInactiveLayer(asset.asBitmap());
                break;
            default:
                break;
        }
        // Rebuilds only once all assets are loaded; before that each asset just sets its layer.
        if (areAssetsLoaded()) {
            mWedgeView.updateBuffer();
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[] {
                "schedule_active.png",
                "schedule_inactive.png"
        };
    }

    private void setLooksForFonts(LooksContext looksContext) {
        String accentAttribute;
        // Mode Day picks the day accent attribute; every other mode uses the night one.
        if (looksContext.getMode().equals("Day")) {
            accentAttribute = "day_accent_color";
        } else {
            accentAttribute = "night_accent_color";
        }

        ContentValues currentLook = looksContext.getCurrentLookValueForAttr(accentAttribute);

        if (currentLook != null) {
            // The accent is read as a color string under the typeFace key; Color.parseColor throws
            // IllegalArgumentException if it cannot parse it.
            int accentColor = Color.parseColor(
                    currentLook.getAsString("typeFace"));

            // Looks can change before the views are inflated, so the titles are colored only once
            // they exist.
            if (mStepCountTitle != null && mStepGoalTitle != null) {
                mStepCountTitle.setTextColor(accentColor);
                mStepGoalTitle.setTextColor(accentColor);
            }
        } else {
            ALog.e("Look data for: %s is null: %s", "schedule", LooksContract.Looks.CONTENT_URI);
        }
    }

    private int getStepsGoal() {
        return getResources().getInteger(R.integer.pedometer_default_goal);
    }

    private void reset(long newDayTime, int rawValue) {
        // Read and StartCount log the same value, because the new baseline is this reading.
        ALog.d("Pedometer=NEW_DAY, Goal=%d, Count=0, Read=%d, StartCount=%d",
                (int) mGoal, rawValue, rawValue);
        mStartOfThisDay = newDayTime;
        mCount = 0;
        mStartCount = rawValue;
    }

    /**
     * Local midnight of today in the default time zone, used as the key for day rollover.
     */
    private long getStartOfTheDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
