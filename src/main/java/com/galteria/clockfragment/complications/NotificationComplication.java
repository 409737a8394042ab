/*
 * Shows a clock complication in which a wedge view draws activity levels in 12-minute buckets,
 * rotated to line up with the clock dial, along with a date field and a branding image. Levels
 * reach the wedge in one of two ways. Outside retail mode, a CursorLoader reads the
 * activity-levels content provider. In retail mode, random data is generated and refreshed by a
 * repeating timer. Both paths end in setWedgeViewLevels, which also recomputes the rotation.
 * mLastUpdate holds the bucket of the last load, and updateTimeRotation restarts the loader once
 * the current bucket moves past it.
 */
package com.galteria.clockfragment.complications;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galteria.clockfragment.ClockFragment;
import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.communication.notifications.ActivityLevelsContract;
import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.Drawing;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.ui.NotificationWedgeView;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationComplication extends ComplicationFragment {
    private static final boolean DEBUG = false;

    public static final int ACTIVITY_LEVEL_LOADER_ID = 996655;
    private static int sInstanceCount = 0;

    /**
     * Each instance ORs the class-wide counter into a fixed base and then bumps the counter, so
     * instances created one after another ask the LoaderManager for different ids; the first
     * instance gets the base itself.
     */
    private int mLoaderId = 0xf352f00 | sInstanceCount++;

    private String mCurrentFormat;
    /**
     * Last date shown; setDate copies into this object rather than keeping the caller's, and
     * onResume reformats it into the date field.
     */
    private Clock.Date mDate = new Clock.Date();
    /**
     * Hour offset from setHourSkew, added to the wedge rotation as one twelfth of a turn per unit.
     */
    private float mHourSkew;

    private BroadcastReceiver mTimeChangeReceiver;
    private ImageView mBrandingView;
    private CustomTextView mDateTextView;
    private ActivityLevelsLoader mLoaderCallbacks;

    /**
     * 12-minute bucket of the last data load, compared with the current bucket to decide when to
     * reload.
     */
    private long mLastUpdate;
    private NotificationWedgeView mWedgeView;
    /**
     * Repeating timer that feeds generated data in retail mode; it is set to null when retail mode
     * is turned off and in onDestroy.
     */
    private RecoveryTimer mRetailModeDataTimer;
    private final String mRetailModeDataTimerTag = "RetailModeData-Activity";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.complication_notification, container, false);

       mWedgeView = (NotificationWedgeView) view.findViewById(R.id.wedge_view);
       mBrandingView = (ImageView) view.findViewById(R.id.branding);
        mDateTextView = (CustomTextView) view.findViewById(R.id.date_field);
       return view;
    }



    @Override
    public String getTitle() {
        return "Notifications";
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here, not at field initialization, because the constructor reads the activity's
        // application context.
        mLoaderCallbacks = new ActivityLevelsLoader();

        // Retail mode gets generated data instead of a loader; otherwise the loader starts and its
        // first result arrives in onLoadFinished.
        if (mRetailModeEnabled) {
            //Setting model retail data
            setRetailMode(true);

        } else {
            getLoaderManager().initLoader(mLoaderId, null, mLoaderCallbacks);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();

        // Applies the look on every start; the activity must implement LooksContext or this cast
        // throws ClassCastException.
        updateLook((LooksContext) activity);

        if (mTimeChangeReceiver != null) {
            activity.unregisterReceiver(mTimeChangeReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mTimeChangeReceiver != null) {
            getActivity().unregisterReceiver(mTimeChangeReceiver);
            mTimeChangeReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The retail data timer runs while stopped too, and ends with the fragment.
        if (mRetailModeDataTimer != null) {
            mRetailModeDataTimer.dispose();
            mRetailModeDataTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the date text from mDate and then realigns the wedge, which also checks
        // whether a reload is due.
        if (mDate != null) {
            // Month and day are zero-padded to two digits and joined by dots before the year, e.g.
            // month 3, day 7 gives 03.07. and then the year.
            mDateTextView.setText(String.format("%02d.%02d.%d", mDate.month, mDate.day, mDate.year));
        }
        updateTimeRotation(false);
    }

    @Override
    public void onLooksChanged(LooksContext context, boolean changedLook, boolean changedMode, boolean changedFormat) {
        updateLook(context);
        // Branding is swapped only when the clock format changed; font and margin are reapplied on
        // every look change.
        if (changedFormat) {
            updateFormat(context);
        }
    }

    @Override
    public void updateDate(@NonNull Clock.Date date) {
        setDate(date);
    }

    @Override
    public void setHourSkew(float skew, float fraction, boolean animate) {
        mHourSkew = skew;
        updateTimeRotation(animate);
    }

    public void setDate(Clock.Date date) {
        // Skips the copy and redraw when the date is unchanged; the text is set only once the view
        // exists, and onResume covers the earlier case.
        if (!date.equals(mDate)) {
            date.copyTo(mDate);
            if (mDateTextView != null) {
                mDateTextView.setText(String.format("%02d.%02d.%d", mDate.month, mDate.day, mDate.year));
            }
        }
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> viewTransitions = new HashMap<>();

        viewTransitions.put(mWedgeView, Transition.createList(ScaleTransition.STANDARD));

        List<Transition> transitionList = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);
        // Branding and date share one list instance, so both get the same horizontal translate.
        viewTransitions.put(mBrandingView, transitionList);
        viewTransitions.put(mDateTextView, transitionList);

        return viewTransitions;
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
        String format = context.getFormat();
        // Only the branding asset for the current format is applied; the other format's asset
        // stays loaded for the crossfade in updateFormat.
        if (asset.name.equals("analog_clock_branding.png") && format.equals("ANALOG")) {
            mBrandingView.setImageDrawable(asset.asBitmapDrawable(getResources()));
        } else if (asset.name.equals("digital_clock_branding.png") && format.equals("DIGITAL")) {
            mBrandingView.setImageDrawable(asset.asBitmapDrawable(getResources()));
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[] {
                "analog_clock_branding.png",
                "digital_clock_branding.png"
        };
    }


    private void updateTimeRotation(boolean animate) {
        // A changed 12-minute bucket restarts the loader on the UI thread unless retail mode
        // supplies the data. mLastUpdate changes only when data arrives, so repeated calls in one
        // bucket before that each restart the loader.
        long current = ActivityLevelsContract.findCurrent12MinBucket();

        if (current != mLastUpdate) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, so a switch to retail mode in between keeps
                    // the loader from restarting.
                    if (!mRetailModeEnabled) {
                        getLoaderManager().restartLoader(mLoaderId, null, mLoaderCallbacks);
                    }
                }
            });

        }


        ClockFragment clockFragment = getClockFragment();

        if (clockFragment != null) {

            // Rotation follows the wedge's latest timestamp, not the current time, turned into a
            // circle fraction in the clock fragment's time zone; with no clock fragment the
            // rotation is left unchanged.
            long timestamp = mWedgeView.getLatestTimestamp();
            float circleFraction = Drawing.getCircleFractionFromMillis(clockFragment.getTimeZone(), timestamp);
            // Example: a fraction of 0.25 with mHourSkew 1 gives (0.25 + 1/12) * 360 = 120
            // degrees.
            float angle = (circleFraction + (mHourSkew / 12)) * 360f;
            if (animate) {
                // Animates from the view's current rotation to the new angle with ObjectAnimator's
                // default duration.
                ObjectAnimator animator = ObjectAnimator.ofFloat(mWedgeView, "rotation", angle);
                animator.start();
            } else {
                mWedgeView.setRotation(angle);
            }
        }
    }

    private void updateLook(LooksContext context) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mDateTextView.getLayoutParams();

        Resources res = getResources();

        int fontSize;
        String fontName;
        // The Model1_Black look uses its own bottom margin, H3 size and light font; any other
        // look, including null, gets the default margin, H2 and bold.
        if (Objects.equals(context.getLook(), "Model1_Black")) {
            layoutParams.bottomMargin = res.getDimensionPixelOffset(R.dimen.notification_black_date_bottom_margin);
            fontSize = res.getDimensionPixelSize(R.dimen.H3);
            fontName = "OlioLight-Regular.ttf";

        } else {
            layoutParams.bottomMargin = res.getDimensionPixelOffset(R.dimen.notification_default_date_bottom_margin);
            fontSize = res.getDimensionPixelSize(R.dimen.H2);
            fontName = "Olio-Bold.ttf";
        }


        mDateTextView.setFontName(fontName);
        // Pixel unit because getDimensionPixelSize has already converted the dimension.
        mDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        mDateTextView.setSpacing(5f);
    }

    private void updateFormat(LooksContext context) {
        // Does nothing until the assets are loaded, since both branding images are read;
        // mCurrentFormat stays unchanged then, so a later call still performs the swap.
        if (areAssetsLoaded()) {
            String newFormat = context.getFormat();

            if (!Objects.equals(mCurrentFormat, newFormat)) {
                mCurrentFormat = newFormat;

                TransitionDrawable transitionDrawable;
                // The first layer is the old format's branding and the second the new one's, so
                // the transition fades toward the new format; any format other than ANALOG is
                // treated as digital.
                if (newFormat.equals("ANALOG")) {
                    transitionDrawable = new TransitionDrawable(new Drawable[] {
                            getAsset("digital_clock_branding.png").asBitmapDrawable(getResources()),
                            getAsset("analog_clock_branding.png").asBitmapDrawable(getResources())
                    });
                } else {
                    transitionDrawable = new TransitionDrawable(new Drawable[] {
                            getAsset("analog_clock_branding.png").asBitmapDrawable(getResources()),
                            getAsset("digital_clock_branding.png").asBitmapDrawable(getResources())
                    });
                }
                mBrandingView.setImageDrawable(transitionDrawable);
                transitionDrawable.setCrossFadeEnabled(true);
                // Cross-fade is enabled before starting, so the old image fades out while the new
                // one fades in over 200 ms.
                transitionDrawable.startTransition(200);
            }
        }
    }

    /**
     * Common end of both data paths: hands the arrays to the wedge, then re-aims it, since its
     * latest timestamp may have changed.
     */
    private void setWedgeViewLevels(long[] timestamps, int[] levels) {
        mWedgeView.setLevels(timestamps, levels);
        updateTimeRotation(false);
    }

    @Override
    public void setRetailMode(boolean isRetail) {
        super.setRetailMode(isRetail);

        ALog.d("setRetailMode %s", isRetail ? "ON" : "OFF");
        if (isRetail) {
            //Destroy loader only if it was set up.
            if (mLoaderCallbacks != null) {
                // Stops real data so it cannot overwrite the generated levels.
                getLoaderManager().destroyLoader(mLoaderId);
            }

            final long[] timestamps = new long[60]; // one entry per 12-minute bucket
            final int[] levels = new int[60];

            Arrays.fill(levels, 0);
            Arrays.fill(timestamps, 0);

            long current = System.currentTimeMillis();

            for (int i=0; i < 60; i++ ) {
                // Index 0 is now and each later entry 12 minutes earlier, matching the loader's
                // newest-first order; entry 59 is 708 minutes back, and the int product stays well
                // inside int range.
                timestamps[i] = current - (i * 12 * 60 * 1000);

                // Math.random() is below 1, so val falls in 0 to 9, the same range the loader caps
                // real levels to.
                int val = (int) (Math.random() * 10);
                int activityLevel = Math.min(val, 9);
                levels[i] = activityLevel;
            }

            // Marks the current bucket as loaded so updateTimeRotation does not see it as stale.
            mLastUpdate = ActivityLevelsContract.findCurrent12MinBucket();

            setWedgeViewLevels(timestamps, levels);


            // A repeat call disposes the previous timer before replacing it, so only one timer
            // feeds the arrays.
            if (mRetailModeDataTimer != null) {
                mRetailModeDataTimer.dispose();
            }

            //Sending new model data after every 12 minutes
            mRetailModeDataTimer = new RecoveryTimer(mRetailModeDataTimerTag);
            // Ticks run on the main looper, where the wedge view is updated.
            mRetailModeDataTimer.init(getActivity(), new Handler(Looper.getMainLooper()));
            mRetailModeDataTimer.setRepeating(System.currentTimeMillis(),
                    TimeUnit.MINUTES.toMillis(12),
                    new Runnable() {
                        @Override
                        public void run() {

                            long current = System.currentTimeMillis();

                            int val = (int) (Math.random() * 10);
                            int activityLevel = Math.min(val, 9);


                            // Swapping each slot with slot 0 in turn rotates both arrays right by
                            // one: [a0, a1, a2] becomes [a1, a0, a2], then [a2, a0, a1]. The
                            // oldest entry lands in slot 0 and is overwritten below, so the series
                            // shifts one bucket older under a new head.
                            for(int i=1;i<60;i++){
                                //Swapping timestamps
                                long oldTimestamp = timestamps[i];
                                timestamps[i] = timestamps[0];
                                timestamps[0] = oldTimestamp;

                                //Swapping levels
                                int oldLevel = levels[i];
                                levels[i] = levels[0];
                                levels[0] = oldLevel;
                            }

                            timestamps[0] = current;
                            levels[0] = activityLevel;

                            mLastUpdate = ActivityLevelsContract.findCurrent12MinBucket();

                            // The runnable captures these same array objects, so each tick mutates
                            // and resends them.
                            setWedgeViewLevels(timestamps, levels);
                        }
                    });


        } else {
            // Clears the wedge to zero levels until the loader's first result arrives.
            final long[] timestamps = new long[60]; // one entry per 12-minute bucket
            final int[] levels = new int[60];

            Arrays.fill(levels, 0);
            Arrays.fill(timestamps, 0);

            setWedgeViewLevels(timestamps, levels);

            // initLoader reuses an existing loader with this id or creates one, delivering its
            // data to onLoadFinished.
            getLoaderManager().initLoader(mLoaderId, null, mLoaderCallbacks);


            //In real mode, stop the timer that sends model data every 12 minutes

            if (mRetailModeDataTimer != null) {
                mRetailModeDataTimer.dispose();
                mRetailModeDataTimer = null;
            }

        }
    }

    /**
     * Turns activity-level rows into the wedge arrays and keeps the latest cursor open until the
     * next result or a reset.
     */
    private class ActivityLevelsLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private final Context mContext;

        private Cursor mLevelCursor;

        public ActivityLevelsLoader() {
            // Uses the application context, so the CursorLoader is not handed the activity itself.
            mContext = getActivity().getApplicationContext();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries all rows with no selection, newest first, so the first row maps to wedge
            // slot 0.
            return new CursorLoader(mContext,
                    ActivityLevelsContract.CONTENT_URI,
                    ActivityLevelsContract.ALL_COLUMNS,
                    null,
                    null,
                    ActivityLevelsContract.SORT_TIME_DESCENDING);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // setup default data
            final long[] timestamps = new long[60]; // one entry per 12-minute bucket
            final int[] levels = new int[60];

            Arrays.fill(levels, 0);
            Arrays.fill(timestamps, 0);

            // Fills at most 60 slots from the first rows; missing rows leave zeros, and a null or
            // empty cursor gives an all-zero wedge. Column 0 is read by position as the timestamp
            // and column 1 as the level, capped at 9.
            if (data != null && data.moveToFirst()) {
                int dataCount = data.getCount();
                for (int i=0; i < 60 && i < dataCount; ++i) {
                    timestamps[i] = data.getLong(0);

                    int val = data.getInt(1);
                    val = Math.min(val, 9);
                    levels[i] = val;
                    data.moveToNext();
                }
            }

            // The previous cursor is closed only after the new one has been read, and the new one
            // is kept to be closed on the next load or reset.
            if (mLevelCursor != null) {
                mLevelCursor.close();
            }

            mLevelCursor = data;
            mLastUpdate = ActivityLevelsContract.findCurrent12MinBucket();

            setWedgeViewLevels(timestamps, levels);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mLevelCursor != null) {
                mLevelCursor.close();
            }
        }
    }
}
