/*
 * Hosts the settings carousel. onCreate builds the list of Setting objects, all sharing one
 * SettingsNotificationObserver, and registers a battery receiver. onCreateView inflates the layout
 * once, hands the Bluetooth and do-not-disturb indicators to their settings, and pages the list
 * through an inner FragmentPagerAdapter that wraps each Setting in a SettingFragment. The list
 * starts and ends with an AboutSetting, so the page-change listener can jump between the two ends
 * without a visible change, which makes the carousel loop. Battery broadcasts update the battery
 * indicator and charging symbol, and the visible setting is reset whenever the fragment is paused
 * or hidden.
 */
package com.galteria.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galteria.fragmentutils.CarouselViewPager;
import com.galteria.fragmentutils.TopLevelLooksFragment;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends TopLevelLooksFragment {

    // For the pager.
    private static final float PAGER_DRAG_MULTIPLIER = 1.0f;
    private static final float PAGER_TARGET_PAGE_TRUNCATOR = 0.3f;
    private static final String DEBUG_SETTINGS_ON = "debug_settings_on";

    /**
     * Pages of the carousel, where index i is pager position i. Index 0 and the last index both
     * hold an AboutSetting, and addDebugOptions inserts just before the last entry so that this
     * stays true.
     */
    private List<Setting> mSettings;

    private SettingsNotificationObserver mNotificationObserver;

    private PagerAdapter mPagerAdapter;

    private BatteryIndicator mBatteryIndicator;
    private ImageView mChargingSymbolView;
    private BluetoothIndicator mBluetoothIndicator;
    private DoNotDisturbIndicator mDoNotDisturbIndicator;

    private CarouselViewPager mPager;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole fragment
     * lifetime.
     */
    private PowerConnectionReceiver mReceiver = new PowerConnectionReceiver();

    private BluetoothSetting mBluetoothSetting;
    private DoNotDisturbSetting mDoNotDisturbSetting;


    /**
     * Reads mSettings at call time, so entries added later by addDebugOptions appear after
     * notifyDataSetChanged.
     */
    private class SettingsPagerAdapter extends FragmentPagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Setting setting = null;
            if (i < mSettings.size()) {
                setting = mSettings.get(i);
            } else if (i == mSettings.size()) {
                // The extra item is always the first item in the list.
                setting = mSettings.get(0);
            } else {
                ALog.w("Requesting invalid setting fragment.");
                return null;
            }

            // A new fragment is built on each call, but FragmentPagerAdapter only calls getItem
            // when no fragment is already stored under this position's item id.
            SettingFragment f = new SettingFragment();
            f.setRequiresLongClick(setting.requireLongClick());
            f.setButtonTextColor_Off(Color.WHITE);
            f.setSetting(setting);

            return f;
        }

        @Override
        public int getCount() {
            return mSettings.size();
        }

        /**
         * identityHashCode tells the two AboutSetting objects at the ends apart, so each end gets
         * its own fragment.
         */
        @Override
        public long getItemId(int position) {
            // Pages are kept by their setting, so pages added before the last one get their own.
            return System.identityHashCode(mSettings.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // After addDebugOptions every page is placed again by its setting.
            return POSITION_NONE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNotificationObserver = new SettingsNotificationObserver(null);

        // Kept in fields so onCreateView can hand them their indicator views.
        mBluetoothSetting = new BluetoothSetting(getActivity(), mNotificationObserver);
        mDoNotDisturbSetting = new DoNotDisturbSetting(getActivity(), mNotificationObserver);

        // List order is pager order. With these 11 entries, positions 0 and 10 are the two About
        // pages and positions 1 to 9 are the real settings.
        mSettings = new ArrayList<>(Arrays.asList(
                new AboutSetting(getActivity(), mNotificationObserver),
                mBluetoothSetting,
                new BluetoothResetSetting(getActivity(), mNotificationObserver),
                mDoNotDisturbSetting,
                new BrightnessSetting(getActivity(), mNotificationObserver),
                new ModeSetting(getActivity(), mNotificationObserver),
                new FormatSetting(getActivity(), mNotificationObserver),
                new RestartSetting(getActivity(), mNotificationObserver),
                new GestureSetting(getActivity(), mNotificationObserver),
                new TapSetting(getActivity(), mNotificationObserver),
                new AboutSetting(getActivity(), mNotificationObserver)
        ));

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Every battery status broadcast goes to PowerConnectionReceiver until onDestroy
        // unregisters it.
        getActivity().registerReceiver(mReceiver, ifilter);
    }


    /**
     * Cached so the layout, pager and listener are built once per fragment instance; later
     * onCreateView calls return the same view tree.
     */
    private View rootView = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_carousel, container, false);

            mBluetoothIndicator = (BluetoothIndicator) rootView.findViewById(R.id.bluetooth_indicator);
            mBluetoothSetting.setBluetoothIndicator(mBluetoothIndicator);

            mDoNotDisturbIndicator = (DoNotDisturbIndicator) rootView.findViewById(R.id.dnd_indicator);
            mDoNotDisturbSetting.setDoNotDisturbIndicator(mDoNotDisturbIndicator);

            mChargingSymbolView = (ImageView) rootView.findViewById(R.id.charging_symbol);

            mPager = (CarouselViewPager) rootView.findViewById(R.id.pager);
            mPager.setDragMultiplier(PAGER_DRAG_MULTIPLIER);
            mPager.setTargetPageTruncator(PAGER_TARGET_PAGE_TRUNCATOR);
            // A limit equal to the list size keeps every page's fragment alive, so wrapping to the
            // far end never needs a page rebuilt; addDebugOptions raises it when the list grows.
            mPager.setOffscreenPageLimit(mSettings.size());

            // Uses the activity's FragmentManager, so the page fragments are stored there under
            // their item ids.
            mPagerAdapter = new SettingsPagerAdapter(getActivity().getFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Set right after a wrap jump and cleared by the next onPageScrolled call.
                private boolean mWrapped;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The first step of a drag after the wrap jump: held at the end it jumped to,
                    // the drag points the other way, so it goes on from the end it started on.
                    if (mWrapped) {
                        mWrapped = false;
                        if (positionOffset == 0) {
                            mPager.setCurrentItem(position == 0 ? mPagerAdapter.getCount() - 1 : 0, false);
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        // The page being left is reset before any wrap jump, so the state it
                        // leaves behind is cleaned up first.
                        int currentItem = mPager.getCurrentItem();
                        Setting currentSetting = mSettings.get(currentItem);
                        currentSetting.resetState();

                        // Example with 11 pages: a drag that starts on About at 0 jumps, without
                        // animation, to the About at 10, so dragging back lands on 9 (TapSetting)
                        // instead of stopping at the edge.
                        if (currentItem == 0) {
                            // If this is the first item, we need to rollover to the end.

                            mPager.setCurrentItem(mPagerAdapter.getCount() - 1, false);
                        } else if (currentItem == mPagerAdapter.getCount() - 1) {
                            // If this is the last item, we need to rollover to the start.

                            mPager.setCurrentItem(0, false);
                        }
                        // Uses currentItem as it was before the jump, so it records whether a wrap
                        // jump just happened.
                        mWrapped = currentItem == 0 || currentItem == mPagerAdapter.getCount() - 1;
                    }
                }
            });

            mPager.setCurrentItem(1); // The second page is the first "real" page.

            rootView.setSaveEnabled(true);

            mBatteryIndicator = (BatteryIndicator) rootView.findViewById(R.id.battery_indicator);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaves no half-finished setting state behind when the fragment stops being in front.
        resetCurrentSettingState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            resetCurrentSettingState();
        }
    }

    /**
     * Needs mSettings, so it must come after onCreate. Worked example with 11 entries:
     * BluetoothDebugSetting goes in at 10, which pushes About to 11; BugReportSetting then goes in
     * at 11, which pushes About to 12. About stays last and the loop still works.
     */
    public void addDebugOptions() {
        ALog.d("Adding debug settings options.");

        mSettings.add(mSettings.size() - 1, new BluetoothDebugSetting(getActivity(), mNotificationObserver));
        mSettings.add(mSettings.size() - 1, new BugReportSetting(getActivity(), mNotificationObserver));

        // Before onCreateView there is no adapter, and onCreateView later reads the already
        // enlarged list and sets the limit itself.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
            mPager.setOffscreenPageLimit(mSettings.size());
        }
    }

    private void resetCurrentSettingState() {
        // Snap the currently appearing setting to its first state. It will clean up any
        // overlays.

        if (mSettings == null || mPager == null) {
            return;
        }
        Setting setting = mSettings.get(mPager.getCurrentItem());
        if (setting != null) {
            setting.resetState();
        }
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
        // Only the charging symbol is handled, which is the one name getAssetNames asks for.
        switch (asset.name) {
            case "icon_info_battery_charging_symbol.png":
                mChargingSymbolView.setImageBitmap(asset.asBitmap());
                break;

            default:
                Log.w("SettingsFragment", "404: Look not found.");
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[] { "icon_info_battery_charging_symbol.png" };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mNotificationObserver.unregister(getActivity().getContentResolver());

        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    public String getTitle() {
        return "SETTINGS";
    }

    public class PowerConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so the symbol stays shown while plugged in at
            // 100%.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // A fraction, not a percentage: level 45 with scale 100 gives 0.45.
            float batteryPercentage = ((float) level) / scale;

            setBatteryIndicator(batteryPercentage, isCharging);
        }
    }

    private void setBatteryIndicator(float batteryPercentage, boolean isCharging) {
        mBatteryIndicator.setPercent(batteryPercentage);
        mBatteryIndicator.setIsCharging(isCharging);

        // INVISIBLE keeps the symbol's layout space, so the other indicators do not move when
        // charging changes.
        if (isCharging) {
            mChargingSymbolView.setVisibility(View.VISIBLE);
        } else {
            mChargingSymbolView.setVisibility(View.INVISIBLE);
        }
    }
}
