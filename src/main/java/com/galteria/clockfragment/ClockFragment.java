/*
 * Drives a watch-face screen that shows the current time on either an analog or a digital face,
 * plus a horizontal complication pager and a vertical time-zone pager. Time flows from
 * System.currentTimeMillis through updateClockTime into the visible Clock and the pager's date,
 * triggered by a once-a-second Handler tick, system time broadcasts, lifecycle callbacks and
 * time-zone changes. Time zones come from a user loader, or in retail mode from a fixed list, into
 * a shared TimeZoneList that the inner adapter reads. Dragging the time-zone pager skews the clock
 * hands toward the adjacent zone's offset, and settling the pager commits that zone. Lifecycle
 * order matters: views and the retail receiver are created in onCreateView, the ticker and time
 * receiver run between onStart and onStop, and the zone loader and listener run between onResume
 * and onPause.
 */
package com.galteria.clockfragment;

import android.animation.AnimatorSet;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galteria.Constants;
import com.galteria.custom.CustomTextView;
import com.galteria.data.object.unit.ui.TimeZoneBuilder;
import com.galteria.data.object.unit.ui.TimeZones;
import com.galteria.data.object.unit.ui.complication.ComplicationsSettings;
import com.galteria.data.object.user.LocationBuilder;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.FadeTransition;
import com.galteria.fragmentutils.LooksActivity;
import com.galteria.fragmentutils.LowSlopVerticalViewPager;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.StyleableAnalogClock;
import com.galteria.fragmentutils.TopLevelLooksFragment;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.olios.model.loaders.AlwaysRun;
import com.galteria.olios.model.loaders.OnUpdate;
import com.galteria.olios.model.loaders.UserLoaderConfig;
import com.galteria.ui.ComplicationPager;
import com.galteria.ui.DigitalClock;
import com.galteria.ui.data.TimeZoneList;
import com.galteria.ui.utils.ComplicationUtils;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Top-level looks fragment that owns the clock faces, the time-zone pager with its adapter and
 * page transformer, and the complication pager, and keeps them in step on a single mTimeZone.
 */
public class ClockFragment extends TopLevelLooksFragment {

    /**
     * Passed to ComplicationPager.setHourSkew as its animate flag while a time-zone drag is in
     * progress.
     */
    private static final boolean ANIMATE_SKEW_DURING_TRANSIT = false;
    /**
     * Loader IDs keep the complication-settings loader and the time-zone loader apart;
     * stopCheckForTimeZones destroys the time-zone loader by this ID through the activity's
     * LoaderManager.
     */
    private static final int COMPLICATION_LOADER_ID = 31415;
    private static final int TIMEZONES_LOADER_ID = 1337;
    /* package */ TimeZoneList mAvailableTimeZones;

    /**
     * Handler used for ticks and time change callbacks
     */
    private Handler mHandler = new Handler();

    /**
     * Instance of calendar used for retrieving current time
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * Instance of date used for displaying current date
     */
    private Clock.Date mDate = new Clock.Date();

    /**
     * Currently set timezone
     */
    /* package */ TimeZone mTimeZone = TimeZone.getDefault();

    /**
     * Currently set clock face
     */
    @NonNull
    private Clock mCurrentClock = Clock.EMPTY;

    /**
     * Analog and digital clock faces
     */
    private StyleableAnalogClock mAnalogClock;
    /**
     * Exactly one of the two faces is VISIBLE at a time; mCurrentClock points at that one once a
     * format has been applied.
     */
    private DigitalClock mDigitalClock;
    /**
     * When true, time zones come from the fixed demo list built in setRetailMode and the time-zone
     * loader is not registered; start/stopCheckForTimeZones both branch on this flag.
     */
    private boolean mRetailModeEnabled = false;
    /**
     * Receiver for the retail-mode broadcast; non-null exactly while registered, which lets
     * initRetailModeListener and destroyRetailModeListener skip duplicate work.
     */
    private BroadcastReceiver mReceiver = null;

    /**
     * Analog index image, shown only alongside the analog face and faded separately from the hands
     * by setClockAlpha.
     */
    private ImageView mIndices;

    /**
     * Complication pager and complication label
     */
    private ComplicationPager mComplicationPager;
    /**
     * Becomes true on the first non-null complication settings, so the default complication is
     * requested only once per fragment instance.
     */
    private boolean mComplicationsSettingsReceived;
    private CustomTextView mTitle;

    /**
     * Whether the clock has stopped ticking
     */
    private boolean mTickerStopped;


    /* package */ LowSlopVerticalViewPager mTimeZonePager;
    /* package */ TimeZoneEnabledFragmentPagerAdapter mTimeZoneAdapter;
    /**
     * Index of the committed time-zone page, or -1 when none is committed yet; the adapter resets
     * it to -1 on each data refresh and TransitionManager sets it when scrolling settles, and
     * transformPage does nothing while it is -1.
     */
    public int mCurrentTimeZonePage = -1;
    private View mRootView;
    /* package */ TimeZoneList.OnTimeZoneListUpdated mTimeZoneListener;
    /**
     * Listens for system time and time-zone changes; registered in onStart and unregistered in
     * onStop.
     */
    private BroadcastReceiver mTimeChangeIntentReceiver;

    /**
     * Inflates the layout, wires the time-zone pager to a TransitionManager that serves as both
     * page transformer and page listener, and hands this fragment to the complication pager so the
     * pager can call back into it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before the complication pager registers its own, so the demo zones are in
        // place before the complications build their demo data from them.
        initRetailModeListener();
        mRootView = inflater.inflate(R.layout.fragment_clock, container, false);

        mAnalogClock = mRootView.findViewById(R.id.clock);
        mDigitalClock = mRootView.findViewById(R.id.digital_clock);
        mIndices = mRootView.findViewById(R.id.indices);
        mTitle = mRootView.findViewById(R.id.title);
        mTitle.setSpacing(0);

        // list of available timezones
        mAvailableTimeZones = new TimeZoneList();

        // View pager for timezone selector view pager
        mTimeZonePager = mRootView.findViewById(R.id.time_zone_pager);
        mTimeZoneAdapter = new TimeZoneEnabledFragmentPagerAdapter(inflater, mAvailableTimeZones);

        // One object serves both roles because transformPage needs the scroll state that the
        // page-change callbacks record.
        TransitionManager transitionManager = new TransitionManager();
        mTimeZonePager.setPageTransformer(true, transitionManager);
        mTimeZonePager.setOnPageChangeListener(transitionManager);
        mTimeZonePager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mTimeZonePager.setAdapter(mTimeZoneAdapter);

        // Initialize complication pager
        mComplicationPager = mRootView.findViewById(R.id.complication_pager);
        // Uses the fragment manager here, before the view is returned, so the pager's complication
        // fragments are available before any settings arrive.
        mComplicationPager.collectFragments(getFragmentManager());
        mComplicationPager.setClockFragment(this);
        return mRootView;
    }

    /**
     * Starts (or restarts) the complication-settings loader once the activity exists, since the
     * loader config needs getActivity().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startCheckForComplications();
    }

    /**
     * Clears the stop flag before scheduling the ticker, because the ticker's runnable stops
     * rescheduling itself as soon as the flag is true.
     */
    @Override
    public void onStart() {
        super.onStart();
        mTickerStopped = false;
        initTimeReceiver();

        initTicker();

        // An immediate update means the face is correct before the first tick, which may be up to
        // a second away.
        final long epochMillis = System.currentTimeMillis();
        updateClockTime(epochMillis);

        // enable complication pager
        mComplicationPager.setEnabled(true);
        // Applies the boot-time retail setting: true installs the demo zones, false registers the
        // zone loader; onResume then calls startCheckForTimeZones again.
        setRetailMode(SharedUtils.bootInRetailMode(getActivity()));
    }

    /**
     * Refreshes the time, attaches the time-zone list listener (which also refreshes the adapter),
     * starts the zone source and reinstalls the complication page listener on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        final long epochMillis = System.currentTimeMillis();
        updateClockTime(epochMillis);
        initTimeZoneListener();
        startCheckForTimeZones();
        installPageListener();
    }

    /**
     * Detaches the list listener and destroys the zone loader (outside retail mode), mirroring
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        removeTimeZoneListener();
        stopCheckForTimeZones();
    }

    /**
     * Setting the flag makes the pending tick exit without rescheduling; the time receiver is
     * unregistered here because onStart registers a new one each time.
     */
    @Override
    public void onStop() {
        super.onStop();
        mTickerStopped = true;
        if (mTimeChangeIntentReceiver != null) {
            getActivity().unregisterReceiver(mTimeChangeIntentReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered in onCreateView, so released with the view.
        destroyRetailModeListener();
    }

    /**
     * Called when the look changes.  Rather than propogating the OnLooksChanged event to all
     * sub-fragments, determine which ones need to have a LooksChanged event dispatched, as an
     * optimization.
     *
     * @param looks context, guaranteed to never be null, the for the newly applied look and mode
     */
    @Override
    public void onLooksChanged(LooksContext looks, boolean theme, boolean mode, boolean format) {
        // Only a format change swaps faces; theme or mode changes fall through to restyling the
        // zone pager children and the digital fonts.
        if (format) {
            updateClockFormat(looks, /* transition */ true);
        }

        updateLook(looks);
        mDigitalClock.setLooksForFonts(looks);
    }

    /**
     * Each asset name here must match an entry returned by getAssetNames; other names are ignored.
     */
    @Override
    public void onAssetUpdated(LooksContext loadedContext, LookAsset asset) {
        switch (asset.name) {
            case "complication_label_bg.png":
                mTitle.setBackground(asset.asBitmapDrawable(getResources()));
                break;
            case "analog_clock_indexes.png":
                mIndices.setImageDrawable(asset.asBitmapDrawable(getResources()));
                break;
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[] {
                "complication_label_bg.png",
                "analog_clock_indexes.png"};
    }

    /**
     * Reads the pager's current item directly, which can differ from mCurrentTimeZonePage while a
     * drag is in progress.
     */
    public int getCurrentTimeZone() {
        return mTimeZonePager.getCurrentItem();
    }

    public TimeZoneList getAvailableTimeZones() {
        return mAvailableTimeZones;
    }

    public StyleableAnalogClock getClock() {
        return mAnalogClock;
    }

    /**
     * Updates the clock face with the analog clock face.
     *
     * @param doTransition boolean - True if we are animating the transition of the clock face.
     */
    private void showAnalogClock(boolean doTransition) {
        // Skips all work when the analog face is already current, so repeated format events cause
        // no re-animation.
        if (mCurrentClock != mAnalogClock) {
            if (doTransition) {
                animateFaceTransition((ViewGroup) mRootView, mAnalogClock, mDigitalClock);
                mIndices.setVisibility(View.VISIBLE);
            } else {
                switchFace(mAnalogClock, mDigitalClock);
                mIndices.setVisibility(View.VISIBLE);
            }
            mCurrentClock = mAnalogClock;
        }
    }

    /**
     * Updates the clock face with the digital clock face.
     *
     * @param doTransition boolean - True if we are animating the transition of the clock face.
     */
    private void showDigitalClock(boolean doTransition) {
        // Same guard as the analog case: nothing changes when the digital face is already current.
        if (mCurrentClock != mDigitalClock) {
            if (doTransition) {
                animateFaceTransition((ViewGroup) mRootView, mDigitalClock, mAnalogClock);
                mIndices.setVisibility(View.GONE);
            } else {
                switchFace(mDigitalClock, mAnalogClock);
                mIndices.setVisibility(View.GONE);
            }
            mCurrentClock = mDigitalClock;
        }
    }

    private static void animateFaceTransition(
            ViewGroup rootView,
            View newClock,
            View oldClock
    ) {
        // Starts a framework layout transition on the root so the visibility swap below animates
        // instead of snapping.
        android.transition.TransitionManager.beginDelayedTransition(rootView);
        newClock.setVisibility(View.VISIBLE);
        oldClock.setVisibility(View.GONE);
    }

    /**
     * Replaces the old clock face with the new clock
     *
     * @param newClock The new clock face that is shown without a transition.
     */
    private static void switchFace(View newClock, View oldClock) {
        newClock.setVisibility(View.VISIBLE);
        oldClock.setVisibility(View.GONE);
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * The clock alpha covers both faces and the time-zone pager, while the indices get their own
     * alpha so a complication can show hands without indices.
     */
    public void setClockAlpha(float clockAlpha, float indicesAlpha) {
        mAnalogClock.setHandsAlpha(clockAlpha);
        mDigitalClock.setAlpha(clockAlpha);

        mTimeZonePager.setAlpha(clockAlpha);
        // An alpha of exactly 0 removes the time-zone pager from layout as GONE, so it no longer
        // takes touches; any positive alpha restores it.
        mTimeZonePager.setVisibility(clockAlpha == 0 ? View.GONE : View.VISIBLE);

        mIndices.setAlpha(indicesAlpha);
    }

    private void updateClockFormat(LooksContext looks, boolean doTransition) {
        // Any format other than the exact string ANALOG selects the digital face.
        if (looks.getFormat().equals("ANALOG")) {
            showAnalogClock(doTransition);
        } else {
            showDigitalClock(doTransition);
        }

        // need to force update on transition to analog clock so that it snaps to current time
        updateClockTime(System.currentTimeMillis());
    }

    /**
     * Returns the whole offset between the target zone and the current zone in fractional hours at
     * this instant, so daylight saving is included.
     */
    private float hourOffsetToTimeZone(TimeZone toTimezone) {
        final long time = System.currentTimeMillis();
        float offsetHours = toTimezone.getOffset(time) - mTimeZone.getOffset(time);

        // Scale factor of one over the milliseconds in an hour; for example a +5:30 difference of
        // 19,800,000 ms becomes 5.5 hours.
        final float OFFSET_PRECISION_HOURS = 1.0f / TimeUnit.HOURS.toMillis(1);
        offsetHours *= OFFSET_PRECISION_HOURS;
        return offsetHours;
    }

    /**
     * Returns only the minutes part of the offset, within one hour; for example 19,800,000 ms is
     * 330 whole minutes, and 330 % 60 gives 30.
     */
    private float minuteOffsetToTimeZone(TimeZone toTimezone) {
        final long time = System.currentTimeMillis();
        long minutesOffsetMillis = toTimezone.getOffset(time) - mTimeZone.getOffset(time);
        // Integer division drops seconds before the modulo, and a negative offset yields a
        // negative remainder, so the minute skew keeps the direction of the hour skew.
        return (float)
                ((minutesOffsetMillis / TimeUnit.MINUTES.toMillis(1)) %
                        TimeUnit.HOURS.toMinutes(1));
    }

    /**
     * Updates supporting views when the clock time is updated to a new timezone.
     *
     * @param cityName    The name of the city the clock now resides in.
     * @param toTimezone             The timezone to transition the clock to.
     */
    private void completeTimezoneTransition(String cityName, TimeZone toTimezone) {
        // mTimeZone is updated before updateClockTime so the calendar reads the new zone, and the
        // skews are zeroed so the hands are not offset twice.
        mTimeZone = toTimezone;
        mCurrentClock.setHourSkew(0);
        mCurrentClock.setMinuteSkew(0);

        // The complication pager gets the new city and zone first, then the refreshed date, then
        // its own zero skew and a transition call with multiplier 0 to end its drag state.
        mComplicationPager.setTimeZone(cityName, mTimeZone);
        updateClockTime(System.currentTimeMillis());
        mComplicationPager.setHourSkew(0, 0, false);
        mComplicationPager.doTimezoneTransition(cityName, toTimezone, 0);
    }

    /**
     * Updates supporting views when the clock time is updated to a new timezone.
     *
     * @param cityName    The name of the city the clock is transitioning to.
     * @param toTimezone             The timezone the clock is transitioning to.
     * @param multiplierIn            Float - A float representing the clocks offset from
     *                               it's current timezone to the timezone it's transitioning to.
     */
    public void doTimezoneTransition(
            String cityName,
            TimeZone toTimezone,
            float multiplierIn
    ) {
        // Compares TimeZone references, so the skew step runs unless the target is the very object
        // already in mTimeZone; the complication pager is told about the transition either way.
        if (mTimeZone != toTimezone) {
            // Scales the full offsets by the drag fraction; with a 5.5 hour offset and multiplier
            // 0.4 the hour skew is 2.2 and the minute skew is 30 × 0.4 = 12.
            final float hourOffset = hourOffsetToTimeZone(toTimezone) * multiplierIn;
            final float minuteOffset = minuteOffsetToTimeZone(toTimezone) * multiplierIn;
            mCurrentClock.setHourSkew(hourOffset);
            mCurrentClock.setMinuteSkew(minuteOffset);
            updateClockTime(System.currentTimeMillis());
            // Gives the complication pager the same hour skew and fraction so its time-based
            // content moves in step with the hands.
            mComplicationPager.setHourSkew(hourOffset, multiplierIn, ANIMATE_SKEW_DURING_TRANSIT);
        }
        mComplicationPager.doTimezoneTransition(cityName, toTimezone, multiplierIn);
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        // The whole fragment view gets the standard scale transition when top-level screens
        // switch.
        Map<View, List<Transition>> res = new HashMap<>();
        res.put(
                getView(),
                Transition.createList(ScaleTransition.STANDARD));
        return res;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        return new AnimatorSet();
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Sets the current complication page to provided position, triggers pager change animations.
     *
     * @param position The index of the complication page.
     */
    public void setCurrentPage(int position) {
        ALog.d("Complication=SWITCH, Page='%d'", position);
        mComplicationPager.setCurrentPage(position);
    }

    public void setCurrentComplication(@IdRes int complicationResourceId, boolean forceEnabled) {
        ALog.d("Complication=SWITCH, ComplicationId='%s', ForceEnable=%s", ComplicationUtils.resolveName(complicationResourceId), forceEnabled);
        mComplicationPager.setCurrentComplication(complicationResourceId, forceEnabled);
    }

    public boolean isComplicationActive(@IdRes int complicationResourceId) {
        return mComplicationPager.isComplicationActive(complicationResourceId);
    }

    public void dismissPage(String type) {
        ALog.d("Complication=DISMISS, ComplicationId='%s'", type);
        mComplicationPager.dismissIfNotEnabled(type);
    }

    /**
     * Initializes clock values and starts ticks
     */
    private void initTicker() {
        // A self-rescheduling runnable: each run updates the face, lets the activity try an
        // automatic theme change, and then posts itself again for the next whole second.
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (!mTickerStopped) {
                    final long epochMillis = System.currentTimeMillis();
                    updateClockTime(epochMillis);
                    ((LooksActivity) getActivity()).tryToAutoUpdateTheme();
                    // Rescheduling happens only inside the stop check, so after onStop the chain
                    // ends once the already-posted run has executed.
                    scheduleNextTick(this);
                }
            }
        };
        scheduleNextTick(ticker);
    }

    /**
     * Aligns ticks to whole seconds of uptime: at uptime 12,345 ms the shift is 345, the wait is
     * 655, and the runnable is posted at 13,000 ms.
     */
    private void scheduleNextTick(Runnable runnable) {
        // postAtTime takes an uptimeMillis timestamp, so the arithmetic uses
        // SystemClock.uptimeMillis rather than wall time.
        final long uptimeOnNextSecond = SystemClock.uptimeMillis();
        final long msShift = uptimeOnNextSecond % 1000;
        final long msToNextSecond = 1000 - msShift;
        final long timeShiftedUptime = uptimeOnNextSecond + msToNextSecond;
        mHandler.postAtTime(runnable, timeShiftedUptime);
    }

    private void initTimeReceiver() {
        mTimeChangeIntentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final long epochMillis = System.currentTimeMillis();
                updateClockTime(epochMillis);
            }
        };

        final IntentFilter timeIntentFilter = new IntentFilter();
        timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Passing mHandler makes onReceive run on the handler's thread, the same one that runs the
        // ticks; a null permission accepts these broadcasts from any sender.
        getActivity().registerReceiver(mTimeChangeIntentReceiver, timeIntentFilter, null, mHandler);
    }

    /**
     * Obtain the list of time zones
     */
    private void startCheckForTimeZones() {
        // In retail mode the demo zones are already in mAvailableTimeZones, so only the adapter's
        // cached count needs a refresh.
        if (mRetailModeEnabled) {
            mTimeZoneAdapter.updateTimeZones();
        } else {
            // Registers the time-zone user loader; each non-null result replaces the shared list,
            // whose listener then refreshes the adapter.
            new UserLoaderConfig<TimeZones>()
                    .activity(getActivity())
                    .loaderId(TIMEZONES_LOADER_ID)
                    .type("time-zones")
                    .updater(new OnUpdate<TimeZones>() {
                        @Override
                        public void onUpdate(TimeZones data) {
                            ALog.d("timeZone loader triggered");
                            if (data != null) {
                                ALog.d("setting %d zones", data.getTimeZones().size());
                                mAvailableTimeZones.setTimeZones(data.getTimeZones());
                            }
                        }
                    })
                    .register();
        }
    }

    private void stopCheckForTimeZones() {
        // Only destroys the loader outside retail mode, which is why setRetailMode stops the
        // loader before it sets the flag.
        if (!mRetailModeEnabled) {
            getActivity().getLoaderManager().destroyLoader(TIMEZONES_LOADER_ID);
        }
    }

    /**
     * Obtain the list of complications
     */
    private void startCheckForComplications() {
        // Builds callbacks that push each non-null settings object into the complication pager and
        // wake the screen when settings change while the fragment is not resumed; restartLoader
        // discards any earlier loader with this ID.
        LoaderManager.LoaderCallbacks<ComplicationsSettings> loaderCallbacks = new UserLoaderConfig<ComplicationsSettings>()
                .activity(getActivity())
                .loaderId(COMPLICATION_LOADER_ID)
                .type("complication-settings")
                .updater(new OnUpdate<ComplicationsSettings>() {
                    @Override
                    public void onUpdate(ComplicationsSettings data) {
                        ALog.d("SetupComplications=UPDATE");
                        if (data == null) {
                            ALog.d("SetupComplications=UPDATE, Data=NULL");
                        } else {
                            ALog.d("SetupComplications=UPDATE, Data='%s'", data);
                            mComplicationPager.setComplicationsSettings(data);
                            fadeOutTitle();
                            // The start chose the default face before the user's settings were in: again now.
                            if (!mComplicationsSettingsReceived) {
                                mComplicationsSettingsReceived = true;
                                ((ControlHubPager) getActivity().findViewById(R.id.control_hub)).showDefaultComplication();
                            }
                        }
                    }
                })
                .runWhenChange(new AlwaysRun<ComplicationsSettings>() {
                    @Override
                    public void run(Loader<ComplicationsSettings> loader) {
                        // Applies to every change delivery that occurs outside the resumed state,
                        // for example while the screen is off.
                        if (!isResumed()) {
                            // Wake up briefly if the settings arrive while we are asleep
                            ALog.d("SetupComplications=RECEIVED_WHILE_SLEEPING, Action=WAKING_UP");
                            // Passing null creates a fresh non-reference-counted wake lock that
                            // releases itself after 500 ms.
                            acquireNewWakeLock(getActivity(), "com.complication.clockfragment.complication-settings", null);
                        }
                    }
                })
                .createLoader();
        // Uses the fragment's LoaderManager, unlike the time-zone loader, which is destroyed
        // through the activity's.
        getLoaderManager().restartLoader(COMPLICATION_LOADER_ID, null, loaderCallbacks);
    }

    /**
     * Adds page change listener to complication pager
     */
    private void installPageListener() {
        // The listener runs in three phases during a complication swipe: onStart clears the title,
        // onChange fades the clock and slides the new title in, and onEnd fades the title out.
        mComplicationPager.setOnPageChangingListener(new ComplicationPager.OnPageChangingListener() {
            @Override
            public void onStart(ComplicationPager pager) {
                // Cancelling first stops a pending fadeOutTitle from hiding text that is about to
                // be set.
                mTitle.animate().cancel();
                mTitle.setText("");
                mTitle.setAlpha(0);
            }

            @Override
            public void onChange(ComplicationPager pager, ComplicationFragment fromPage, ComplicationFragment toPage, float fraction) {
                updateClockAlpha(fromPage, toPage, fraction);
                updateTitleAnimation(toPage, fraction);
            }

            @Override
            public void onEnd(ComplicationPager pager) {
                fadeOutTitle();
            }

            private void updateClockAlpha(ComplicationFragment fromPage, ComplicationFragment toPage, float fraction) {
                float fadeClockTo, fadeIndexesTo;
                // Each page says whether it wants the clock hands and the indices; fading happens
                // only when the two pages differ on that point.
                boolean fadeFromClock = fromPage.shouldDisplayClock();
                boolean fadeFromIndexes = fromPage.shouldDisplayIndices();
                boolean fadeToClock = toPage.shouldDisplayClock();
                boolean fadeToIndexes = toPage.shouldDisplayIndices();
                if (fadeToClock != fadeFromClock) {
                    float transition = Math.abs(fraction);
                    // Fades linearly by swipe progress: leaving a page that shows the clock at
                    // fraction -0.25 gives alpha 0.75, and entering such a page gives 0.25.
                    fadeClockTo = fadeFromClock ? 1 - transition : transition;
                } else {
                    // When both pages agree, the alpha is fixed at 1 or 0 for the whole swipe.
                    fadeClockTo = fadeToClock ? 1 : 0;
                }
                if (fadeToIndexes != fadeFromIndexes) {
                    float transition = Math.abs(fraction);
                    fadeIndexesTo = fadeFromIndexes ? 1 - transition : transition;
                } else {
                    fadeIndexesTo = fadeToIndexes ? 1 : 0;
                }

                setClockAlpha(fadeClockTo, fadeIndexesTo);
            }

            private void updateTitleAnimation(ComplicationFragment toPage, float fraction) {
                // Update title
                if (!Objects.equals(mTitle.getText(), toPage.getTitle())) {
                    mTitle.setText(toPage.getTitle());
                }
                float adjusted;
                // Maps swipe progress to a title offset: fraction 0.3 gives -0.7, fraction -0.8
                // gives 0.2, and anything from -0.5 up to 0 holds at 1.
                if (fraction > 0) {
                    adjusted = -1 + fraction;
                } else if (fraction < -0.5f) {
                    adjusted = 1 + fraction;
                } else {
                    adjusted = 1;
                }
                int width = mComplicationPager.getWidth();
                // Distance in pixels for the translate and fade; with a width of 320 and an
                // adjusted value of -0.7 this is ceil(224) = 224.
                int pixels = (int) Math.ceil(Math.abs(width * adjusted));
                applyTransition(mTitle, TranslateTransition.STANDARD_HORIZONTAL, adjusted, pixels);
                applyTransition(mTitle, FadeTransition.STANDARD, adjusted, pixels);
            }

            private void applyTransition(View view, Transition transition, float fraction, float widthPx) {
                // The interpolator shapes the fraction, and onTransition receives both the raw and
                // the shaped values together with the pixel distance.
                float scaledFraction = transition
                        .getInterpolator()
                        .getInterpolation(fraction);
                transition.onTransition(view, fraction, scaledFraction, widthPx);
            }
        });
    }

    /**
     * Registers the receiver that switches retail mode whenever the matching broadcast action
     * arrives.
     */
    private void initRetailModeListener() {
        // Registered at most once per view, because mReceiver stays set until the view is destroyed.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Filters by action again inside onReceive; a missing extra counts as false
                    // and turns retail mode off.
                    if (Objects.equals(intent.getAction(), "com.oliodevices.assist.intent.action.RETAIL_MODE")) {
                        ALog.d("ClockFragment -- Retail Mode action");
                        setRetailMode(intent.getBooleanExtra("retail_mode_state", false));
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter("com.oliodevices.assist.intent.action.RETAIL_MODE");
            // Registered on the activity, so it must be unregistered there too, which
            // destroyRetailModeListener does on view destruction.
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Clearing mReceiver after unregistering lets the next onCreateView register a new one.
     */
    private void destroyRetailModeListener() {
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Turning on swaps the loader for three fixed demo zones; turning off clears the flag first so
     * startCheckForTimeZones registers the loader again.
     */
    private void setRetailMode(boolean enabled) {
        if (enabled) {
            // Must precede setting the flag, because stopCheckForTimeZones only destroys the
            // loader while the flag is false.
            stopCheckForTimeZones();
            mRetailModeEnabled = true;
            List<com.galteria.data.object.unit.ui.TimeZone> timezones = new ArrayList<>();
            com.galteria.data.object.unit.ui.TimeZone timeZone1 = TimeZoneBuilder.aTimeZone()
                    .setDisplayName("London, United Kingdom")
                    .setOlsonId("Europe/London")
                    .setLocation(LocationBuilder.aLocation()
                            .setLatitude(51.5073509)
                            .setLongitude(-0.1277583)
                            .setDisplayName("London, United Kingdom")
                            .setDisplayAddress("London, United Kingdom")
                            .build())
                    .setEnabled(true)
                    .build();
            timezones.add(timeZone1);

            com.galteria.data.object.unit.ui.TimeZone timeZone2 = TimeZoneBuilder.aTimeZone()
                    .setDisplayName("Hong Kong")
                    .setOlsonId("Asia/Hong_Kong")
                    .setLocation(LocationBuilder.aLocation()
                            .setLatitude(22.278315100000004)
                            .setLongitude(114.174695)
                            .setDisplayName("Hong Kong")
                            .setDisplayAddress("Hong Kong")
                            .build())
                    .setEnabled(true)
                    .build();
            timezones.add(timeZone2);

            com.galteria.data.object.unit.ui.TimeZone timeZone3 = TimeZoneBuilder.aTimeZone()
                    .setDisplayName("Buenos Aires, Autonomous City of Buenos Aires, Argentina")
                    .setOlsonId("America/Buenos_Aires")
                    .setLocation(LocationBuilder.aLocation()
                            .setLatitude(-34.603684400000006)
                            .setLongitude(-58.3815591)
                            .setDisplayName("Buenos Aires, Autonomous City of Buenos Aires, Argentina")
                            .setDisplayAddress("Buenos Aires, Autonomous City of Buenos Aires, Argentina")
                            .build())
                    .setEnabled(true)
                    .build();
            timezones.add(timeZone3);
            ALog.d("adding %d timezones",timezones.size());
            // Replaces the shared list, which notifies the list listener if it is attached and so
            // refreshes the adapter.
            mAvailableTimeZones.setTimeZones(timezones);

        } else {
            mRetailModeEnabled = false;
            startCheckForTimeZones();
        }
    }

    /**
     * Add on update listener to timezone list
     */
    @SuppressWarnings("Convert2Lambda")
    private void initTimeZoneListener() {
        // Refreshes first so list changes made while paused show up even though no listener was
        // attached then.
        mTimeZoneAdapter.updateTimeZones();
        // Guarded so repeated resumes never add the listener twice; removeTimeZoneListener nulls
        // the field so the next resume adds it again.
        if (mTimeZoneListener == null) {
            mTimeZoneListener = new TimeZoneList.OnTimeZoneListUpdated() {
                @Override
                public void onUpdate(TimeZoneList list) {
                    mTimeZoneAdapter.updateTimeZones();
                }
            };
            mAvailableTimeZones.addTimeZoneListUpdateListener(mTimeZoneListener);
        }
    }

    private void removeTimeZoneListener() {
        if (mTimeZoneListener != null) {
            mAvailableTimeZones.removeTimeZoneListUpdateListener(mTimeZoneListener);
            mTimeZoneListener = null;
        }
    }

    /**
     * Updates the time displayed by clock
     *
     * @param epochMillis Epoch milliseconds to set the time to
     */
    private void updateClockTime(long epochMillis) {
        // Set date and time values
        mCalendar.setTimeInMillis(epochMillis);
        // The instant is set first and the zone second, so the fields read below are the local
        // time in mTimeZone for that instant.
        mCalendar.setTimeZone(mTimeZone);

        // update clock time
        Clock.Time time = mCurrentClock.getTime();
        // Reuses the current face's Time object, fills it with 24-hour fields, and passes it back
        // through setTime.
        time.hours = mCalendar.get(Calendar.HOUR_OF_DAY);
        time.minutes = mCalendar.get(Calendar.MINUTE);
        time.seconds = mCalendar.get(Calendar.SECOND);
        mCurrentClock.setTime(time);

        // update date values
        mDate.day = mCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
        mDate.month = mCalendar.get(Calendar.MONTH) + 1;
        mDate.year = mCalendar.get(Calendar.YEAR);
        mDate.weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);

        // update complications with new date
        mComplicationPager.updateDate(mDate);
    }

    private void fadeOutTitle() {
        mTitle.animate()
                .alpha(0)
                .setDuration(250)
                .setStartDelay(250)
                .start();
    }


    /**
     * Returns Day or Night from the time on the current face, which includes the local zone but
     * not any drag skew; with no face yet the result is Day.
     */
    public String resolveAutoMode() {
        String autoTheme;
        //We currently have no clock so we will return a default value
        if (mCurrentClock == Clock.EMPTY) {
            autoTheme = "Day";
        }
        else {
            Clock.Time time = mCurrentClock.getTime();
            long currentDayMillis = time.inMillis();
            // The window is half-open: a time equal to the AM threshold is Day and a time equal to
            // the PM threshold is Night.
            if (currentDayMillis >= Constants.DAY_NIGHT_MODE_AM_THRESHOLD && currentDayMillis < Constants.DAY_NIGHT_MODE_PM_THRESHOLD) {
                autoTheme = "Day";
            }
            else
            {
                autoTheme = "Night";
            }
        }

        return autoTheme;
    }

    /**
     * Applies clock skew
     */
    /* package */ void applyClockSkew(float fractionalPage) {
        // A negative fraction pairs the stationary page with the next index and a positive one
        // with the previous; for example current page 2 with fraction -0.3 targets page 3 at
        // multiplier 0.3.
        int timezoneOffsetDirection = (fractionalPage < 0) ? 1 : -1;
        int adjacentTimezonePage = mCurrentTimeZonePage + timezoneOffsetDirection;

        String adjacentCityName = mTimeZoneAdapter.getCityNameAt(adjacentTimezonePage);
        TimeZone adjacentTimezone = mTimeZoneAdapter.getTimeZoneAt(adjacentTimezonePage);
        doTimezoneTransition(adjacentCityName, adjacentTimezone, Math.abs(fractionalPage));
    }

    /**
     * Update look for timezone selector view pager
     *
     * @param looks The current look
     */
    private void updateLook(LooksContext looks) {
        // Restyles only the pager's currently attached children that are CustomTextView; pages
        // created later get the same styling in instantiateItem.
        final int pagerChildCount = mTimeZonePager.getChildCount();
        final Resources res = getResources();
        for (int i = 0; i < pagerChildCount; ++i) {
            final View view = mTimeZonePager.getChildAt(i);
            if (view instanceof CustomTextView) {
                updateLook(looks, res, (CustomTextView) view);
            }
        }
    }

    /**
     * Update the look for a particular view
     *
     * @param looks The current look
     * @param res The current resource
     * @param view The view to update
     */
    private static void updateLook(LooksContext looks, Resources res, CustomTextView view) {
        final  int horizontalMargin;
        final  int verticalMargin;
        // One look name picks the black-look margins and every other look uses the default ones.
        if (Objects.equals(looks.getLook(), "Model1_Black")) {
            verticalMargin = res.getDimensionPixelOffset(R.dimen.timezone_selector_black_date_bottom_margin);
            horizontalMargin = res.getDimensionPixelOffset(R.dimen.timezone_selector_black_date_horizontal_margin);
        } else {
            horizontalMargin = res.getDimensionPixelOffset(R.dimen.timezone_selector_default_date_horizontal_margin);
            verticalMargin = res.getDimensionPixelOffset(R.dimen.timezone_selector_default_date_bottom_margin);
        }
        // Horizontal margins go to both sides and the vertical one to the bottom, while the
        // existing top padding is kept.
        view.setPadding(horizontalMargin, view.getPaddingTop(), horizontalMargin, verticalMargin);
    }

    /**
     * The city name metadata may be really long, so clip it at the first comma or dash
     *
     * @param cityNameAt the full city name from the database
     * @return The trimmed city name. Result is guaranteed to be no longer than input
     */
    @NonNull
    private static String formatCityName(@NonNull String cityNameAt) {
        // Cuts at whichever of ", " or " - " comes first: "Foo - Bar, Baz" gives "Foo", "Foo, Bar
        // - Baz" gives "Foo", and a name without either separator is returned unchanged.
        if (!cityNameAt.isEmpty()) {
            final int commaSpace = cityNameAt.indexOf(", ");
            final int dashSpace = cityNameAt.indexOf(" - ");
            if (commaSpace != -1 || dashSpace != -1) {
                final int minIdx;
                // Picks the comma position when there is no dash, or when a comma exists and does
                // not come after the dash; otherwise the dash position is used.
                if (dashSpace == -1 || (dashSpace >= commaSpace && commaSpace != -1)) {
                    minIdx = commaSpace;
                } else {
                    minIdx = dashSpace;
                }
                cityNameAt = cityNameAt.substring(0, minIdx);
            }
        }
        return cityNameAt;
    }

    /**
     * Briefly wakes the device, creating the wake lock if none is given
     */
    /* package */ static PowerManager.WakeLock acquireNewWakeLock(
            Context context,
            String tag,
            PowerManager.WakeLock wakeLock) {
        // Creates a lock only when none is passed in; a caller can pass the returned lock back to
        // reuse it.
        final PowerManager pwrMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            // A dim-screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired
            // rather than only keeping it on.
            wakeLock = pwrMgr.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    tag);
            // Without reference counting, repeated acquires do not stack, so a single release or
            // the timeout frees the lock.
            wakeLock.setReferenceCounted(false);
        }
        // The timed acquire releases the lock by itself after 500 ms, so the caller does not need
        // to release it.
        wakeLock.acquire(TimeUnit.MILLISECONDS.toMillis(500));

        return wakeLock;
    }

    /**
     * Adapts the shared TimeZoneList to the vertical pager, using a (display name, Olson id) Pair
     * both as each page's key object and as the view tag that links keys to views.
     */
    private class TimeZoneEnabledFragmentPagerAdapter extends PagerAdapter {
        private final LayoutInflater mInflater;
        /**
         * Cached page count; list changes become visible to the pager only after updateTimeZones
         * copies the new count and notifies.
         */
        int count;
        TimeZoneList mAvailableZoneList;

        public TimeZoneEnabledFragmentPagerAdapter(LayoutInflater inflater, TimeZoneList timeZones) {
            mInflater = inflater;
            mAvailableZoneList = timeZones;
            mCurrentTimeZonePage = -1;
            // Clears the committed page because the fragment's pages are not known yet when the
            // adapter is built.
            count = mAvailableZoneList.getCount();
        }

        /**
         * Update time zone list
         */
        public void updateTimeZones() {
            // Reloads the count and drops the committed page, so transformPage does nothing until
            // the next scroll callback commits a page again.
            count = mAvailableZoneList.getCount();
            ALog.d("adpater has %d timezones", count);
            mCurrentTimeZonePage = -1;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            // Inflates a page, shows its shortened city name, applies the current look's padding,
            // and tags the view with the same Pair that is returned as the page key.
            View timezoneView = mInflater.inflate(R.layout.view_time_zone_selector, parent, false);

            Pair<String, String> tag = getTag(position);

            CustomTextView textView = timezoneView.findViewById(R.id.text);
            String displayableCity = formatCityName(tag.first);
            textView.setText(displayableCity);
            textView.setSpacing(5);

            // The activity is cast to LooksContext, so the hosting activity must implement it.
            LooksContext looksContext = ((LooksContext) getActivity());
            ClockFragment.updateLook(looksContext, getResources(), textView);
            timezoneView.setTag(tag);

            parent.addView(timezoneView);
            // Returning the Pair and not the view makes isViewFromObject and destroyItem look
            // views up by tag equality.
            return tag;
        }

        /**
         * Destroy item
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Finds the page by its Pair tag, which equals the key object returned from
            // instantiateItem.
            View removeView = container.findViewWithTag(object);
            container.removeView(removeView);
        }

        /**
         * Get item position in list
         */
        @Override
        public int getItemPosition(Object object) {
            // Reports each page as unchanged or removed after notifyDataSetChanged; ViewPager
            // rebuilds any page answered with POSITION_NONE.
            int itemPosition = POSITION_NONE;
            @SuppressWarnings("unchecked")
            Pair<String, String> tag = (Pair<String, String>) object;
            int tagIndex = mAvailableZoneList.indexOf(tag.first);
            if (tagIndex > 0) {
                String olsonId = mAvailableZoneList.getOlsonIdAt(tagIndex);
                // A page whose display name now maps to a different Olson id counts as removed, so
                // it is rebuilt with the new zone.
                if (!olsonId.equals(tag.second)) {
                    tagIndex = POSITION_NONE;
                }
                itemPosition = tagIndex;
            }
            return itemPosition;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pair equality compares both elements, so two pages with the same city but different
            // Olson ids are told apart.
            return view.getTag().equals(object);
        }

        @NonNull
        public Pair<String, String> getTag(int position) {
            String city = mAvailableZoneList.getDisplayNameAt(position);
            String olson = mAvailableZoneList.getOlsonIdAt(position);
            return new Pair<>(city, olson);
        }

        public TimeZone getTimeZoneAt(int position) {
            // Builds a TimeZone from the Olson id at the position; doTimezoneTransition compares
            // TimeZone references, not ids.
            return TimeZone.getTimeZone(mAvailableZoneList.getOlsonIdAt(position));
        }

        public String getCityNameAt(int position) {
            return mAvailableZoneList.getDisplayNameAt(position);
        }
    }

    /**
     * Commits the selected zone when the pager settles, and while a drag is in progress slides and
     * fades pages vertically and skews the clock toward the neighbouring zone.
     */
    private class TransitionManager
            implements ViewPager.PageTransformer,  ViewPager.OnPageChangeListener {

        private static final boolean DEBUG_SCROLL = false;
        /**
         * Pixels of height subtracted from a page's travel, so a page moves 15 px less than its
         * own height per full page offset.
         */
        private static final int ITEM_OFFSET_PARAMETER = 15;
        /**
         * True while the pager state is anything but idle, as recorded by
         * onPageScrollStateChanged.
         */
        private boolean mScrolling;

        /**
         * Commits the current item as the time zone only when the offset is exactly 0 and either
         * no drag is in progress or no page is committed yet, which covers settling frames that
         * arrive after the scroll state has changed.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // scrolling state may change after the view is added
            // due to page change animation settling to frame
            if ((mScrolling && mCurrentTimeZonePage != -1) || positionOffset != 0) {
                return;
            }

            // Committing reads the pager's current item, not the position argument, so it matches
            // what getCurrentTimeZone reports.
            mCurrentTimeZonePage = mTimeZonePager.getCurrentItem();
            String city = mTimeZoneAdapter.getCityNameAt(mCurrentTimeZonePage);
            TimeZone timeZone = mTimeZoneAdapter.getTimeZoneAt(mCurrentTimeZonePage);
            completeTimezoneTransition(city, timeZone);
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Every state change updates the flag; becoming idle, or any state while no page is
            // committed, commits the current item below.
            mScrolling = (state != ViewPager.SCROLL_STATE_IDLE);
            if (mScrolling && mCurrentTimeZonePage != -1) {
                return;
            }

            mCurrentTimeZonePage = mTimeZonePager.getCurrentItem();
            String city = mTimeZoneAdapter.getCityNameAt(mCurrentTimeZonePage);
            TimeZone timeZone = mTimeZoneAdapter.getTimeZoneAt(mCurrentTimeZonePage);
            completeTimezoneTransition(city, timeZone);
        }

        /**
         * Transform the page
         */
        @Override
        public void transformPage(View page, float fractionalPage) {
            // With no committed page there is no stationary page to skew from, so pages are left
            // as they are.
            if (mCurrentTimeZonePage == -1) {
                return;
            }

            // Stationary, off-screen or single-zone pages are reset to full opacity and no offset,
            // which also undoes values left over from an earlier drag.
            if (fractionalPage == 0 // ignore stationary pages
                    || fractionalPage <= -1 || fractionalPage >= 1 // ignore invisible pages
                    || mTimeZoneAdapter.getCount() == 1) // ignore when only one timezone
            {
                page.setAlpha(1f);
                page.setTranslationY(0);
                return;
            }

            // For a page 100 px tall at fraction 0.4 this gives translation (15 - 100) × 0.4 = -34
            // and alpha 0.6.
            page.setTranslationY(interpolateY(page, fractionalPage));
            page.setAlpha(interpolateAlpha(fractionalPage));

            // Only the stationary page drives the clock skew, so each frame applies the skew at
            // most once even though every visible page is transformed.
            Pair<String, String> stationary = mTimeZoneAdapter.getTag(mCurrentTimeZonePage);
            if (Objects.equals(page.getTag(), stationary)) {
                applyClockSkew(fractionalPage);
            }
        }

        private float interpolateY(View page, float fractionalPage) {
            // Linear in the fraction, so the page reaches its full travel exactly at offsets of
            // ±1.
            return (ITEM_OFFSET_PARAMETER - page.getHeight()) * fractionalPage;
        }

        private float interpolateAlpha(float fractionalPage) {
            // Opacity falls linearly from 1 at the centre to 0 at a full page away.
            return 1 - Math.abs(fractionalPage);
        }
    };
}
