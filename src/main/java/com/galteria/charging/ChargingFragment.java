/*
 * Draws a charging screen: a wedge filled in proportion to the battery fraction, a percent label,
 * status text, and level-dependent images and colours, with a download icon that replaces the
 * percent label while file transfers are pending. Battery values arrive through setChargingStatus,
 * which stores the fraction that both ChargingWedgeAdapter and setChargingAssets read. Transfer
 * lists come from the loader through onLoadFinished into updateTransferUi. Both paths store their
 * state and skip image work until assets are loaded, and onAssetsFullyLoaded then replays them.
 * Between onStart and onStop, a background handler thread runs checkChargingState every 500 ms.
 */
package com.galteria.charging;

import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.transfer.FileTransferLoader;
import com.galteria.fragmentutils.TopLevelLooksFragment;
import com.galteria.fragmentutils.WedgeAdapter;
import com.galteria.fragmentutils.WedgeView;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LooksContext;
import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("UnusedDeclaration")
public class ChargingFragment extends TopLevelLooksFragment implements View.OnTouchListener,
        LoaderManager.LoaderCallbacks<List<FileTransfer>> {

    private WedgeView mChargingWedgeView;
    private ChargingWedgeAdapter mChargingWedgeAdapter;
    private TextView mChargingPercentTextView;
    private TextView mChargingStatusTextView;
    private ImageView mChargingDownloadIconImageView;
    /**
     * Fraction of full charge, where 1.0 means full. It is written only by setChargingStatus and
     * read by ChargingWedgeAdapter for the sweep and by setChargingAssets for the level band.
     */
    private float mBatteryPercentage;
    /**
     * Bound to a new HandlerThread's looper on each onStart, and that looper is quit in onStop, so
     * the handler is only usable between the two.
     */
    private Handler mChargingCheckHandler;
    /**
     * Last list passed to updateTransferUi, kept so onAssetsFullyLoaded can redraw the icon once
     * assets arrive. It is null before the first load and after onLoaderReset.
     */
    private List<FileTransfer> mFileTransfers;

    /**
     * Public and mutable, and checkChargingState reads it on every run, so setting it true makes
     * each later check log and return early.
     */
    public static boolean DISABLE_CHECK_CHARGING_STATE = false;
    private static final String FUEL_GAUGE_STATUS_FILE = "/sys/class/power_supply/bq274xx-0/status";

    /**
     * Bands used by setChargingAssets: below LOW_LEVEL is low, from LOW_LEVEL up to but not
     * including FULL_LEVEL is filling, and FULL_LEVEL or above is full.
     */
    private static final float FULL_LEVEL = 1.0f;
    private static final float LOW_LEVEL = 0.2f;

    @Override
    public Loader<List<FileTransfer>> onCreateLoader(int id, Bundle args) {
        return new FileTransferLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<List<FileTransfer>> loader, List<FileTransfer> fileTransfers) {
        // Each delivered list replaces mFileTransfers and redraws either the download icon or the
        // percent label.
        updateTransferUi(fileTransfers);
    }

    /**
     * The kept list is the loader's, so it is dropped here.
     */
    @Override
    public void onLoaderReset(Loader<List<FileTransfer>> loader) {
        mFileTransfers = null;
    }

    private class ChargingWedgeAdapter extends WedgeAdapter {

        @Override
        public WedgeView.Arc getArc(int index) {
            final float startAngle = -90f;
            // The sweep grows linearly with the fraction. For example, 0.25 gives 90 degrees, so
            // the arc runs from -90 to 0, and 1.0 gives a full 360 degrees.
            final float sweepAngle = mBatteryPercentage * 360;
            return new WedgeView.Arc(startAngle, startAngle + sweepAngle);
        }

        @Override
        public int getCount() {
            // One arc covers the whole charge, so there is a single item, with id 0.
            return 1;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public boolean useMask() {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_charging, container, false);

        mChargingWedgeView = (WedgeView) rootView.findViewById(R.id.charging_wedge_view);
        mChargingPercentTextView = (TextView) rootView.findViewById(R.id.charging_percent);
        mChargingStatusTextView = (TextView) rootView.findViewById(R.id.charging_status);
        mChargingDownloadIconImageView = (ImageView) rootView.findViewById(R.id.download_icon_imageview);
        mChargingWedgeAdapter = new ChargingWedgeAdapter();
        mChargingWedgeView.setAdapter(mChargingWedgeAdapter);

        rootView.setOnTouchListener(this);

        // Loader id 0 with this fragment as its callbacks, so results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ALog.d("Charging=STARTING_BG_THREAD");

        // A fresh thread is created on every start because onStop quits the previous looper, and a
        // quit looper cannot be restarted.
        HandlerThread thread =
                new HandlerThread("ChargerChecker", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mChargingCheckHandler = new Handler(thread.getLooper());
        // The first check runs 500 ms after start, and the task then reposts itself.
        mChargingCheckHandler.postDelayed(mChargingCheckTask, 500);
    }

    @Override
    public void onStop() {
        super.onStop();

        ALog.d("Charging=STOPING_BG_THREAD");

        // Pending runs are removed before the looper quits, and quitSafely lets a check that is
        // already due finish before the thread ends.
        mChargingCheckHandler.removeCallbacks(mChargingCheckTask);
        mChargingCheckHandler.getLooper().quitSafely();
    }

    /**
     * Runs on the ChargerChecker thread, not the UI thread, so it touches no views. It reposts
     * itself every 500 ms until onStop removes it.
     */
    final Runnable mChargingCheckTask = new Runnable() {
        @Override
        public void run() {
            checkChargingState();
            mChargingCheckHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onAssetsFullyLoaded(LooksContext looksContext, AssetDependency assetDependency) {
        super.onAssetsFullyLoaded(looksContext, assetDependency);
        // Any setChargingStatus call or transfer list that came before the assets loaded skipped
        // the images, so they are applied here.
        forceUpdate();
        if (mFileTransfers != null) {
            updateTransferUi(mFileTransfers);
        }
        if (getView() != null) {
            // Fades the root view to full opacity once the images are in place.
            getView().animate().alpha(1.0f).start();
        }
    }

    @Override
    public String[] getAssetNames() {
        // These are the names that setChargingAssets and updateTransferUi pass to getAsset.
        return new String[] {
                "charging_bg_1.png",
                "charging_bg_2.png",
                "charging_bg_3.png",

                "charging_empty.png",
                "charging_filling_low.png",
                "charging_filling.png",
                "charging_full.png",

                "icon_info_download.png",
                "icon_info_download_paused.png",
        };
    }

    /**
     * Reapplies the band images from the stored fraction and redraws the wedge, but leaves the
     * percent label untouched.
     */
    private void forceUpdate() {
        setChargingAssets();
        mChargingWedgeAdapter.notifyDataSetChanged();
    }

    private void setChargingAssets() {
        // Returns early when detached, because getResources needs an attached activity.
        if (getActivity() == null) {
            ALog.w("Fragment is detached from activity");
            return;
        }

        // Until assets load, nothing here changes, not even the status text; onAssetsFullyLoaded
        // calls forceUpdate to catch up.
        if (areAssetsLoaded()) {
            final String chargingImage, backgroundImage;
            final int backgroundColor;

            // Example: 0.15 picks the low image, the first background and red; 0.5 picks the
            // filling image, the second background and green.
            if (mBatteryPercentage < LOW_LEVEL) {
                chargingImage = "charging_filling_low.png";
                backgroundImage = "charging_bg_1.png";
                backgroundColor = R.color.red;
                mChargingStatusTextView.setText(R.string.charging_fragment_charging);
            } else if (mBatteryPercentage < FULL_LEVEL) {
                chargingImage = "charging_filling.png";
                backgroundImage = "charging_bg_2.png";
                backgroundColor = R.color.green;
                mChargingStatusTextView.setText(R.string.charging_fragment_charging);
            } else {
                chargingImage = "charging_full.png";
                backgroundImage = "charging_bg_3.png";
                backgroundColor = R.color.gold;
                // Exact equality holds after a full battery status sets FULL_LEVEL, or when
                // chargeCurrent equals chargeMax. A fraction above 1.0 still shows the charging
                // text.
                if (mBatteryPercentage == FULL_LEVEL) {
                    mChargingStatusTextView.setText(R.string.charging_fragment_complete);
                } else {
                    mChargingStatusTextView.setText(R.string.charging_fragment_charging);
                }
            }

            Bitmap activeLayer = getAsset(chargingImage).asBitmap();
            Bitmap inactiveLayer = getAsset("charging_empty.png").asBitmap();
            BitmapDrawable background = getAsset(backgroundImage).asBitmapDrawable(getResources());
            int color = getResources().getColor(backgroundColor);

            mChargingWedgeView.setActiveLayer(activeLayer);
            mChargingWedgeView.setInactiveLayer(inactiveLayer);
            mChargingWedgeView.setBackground(background);
            mChargingPercentTextView.setTextColor(color);
        }
    }

    public void setChargingStatus(int chargingState, int chargeCurrent, int chargeMax) {
        // A full battery status is always shown as 100%
        if (chargingState == BatteryManager.BATTERY_STATUS_FULL) {
            mBatteryPercentage = FULL_LEVEL;
        } else {
            // Float division does not throw: a chargeMax of zero gives Infinity or NaN, and both
            // fall into the full band without the complete text.
            mBatteryPercentage = (float)chargeCurrent / chargeMax;
        }
        // The fraction is updated first because setChargingAssets and the adapter both read it.
        setChargingAssets();
        // The fraction is scaled, truncated and padded to two places: 0.456 shows 45%, and 0.05
        // shows 5% with a leading space.
        mChargingPercentTextView.setText(String.format(Locale.getDefault(), "%2d%%", (int)(mBatteryPercentage * 100)));
        mChargingWedgeAdapter.notifyDataSetChanged();
    }

    @Override
    public String getTitle() {
        return "CHARGING";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true marks every touch on the root view as handled, so the event goes no
        // further.
        return true;
    }

    private void updateTransferUi(List<FileTransfer> fileTransfers) {
        // Stored even when assets are not loaded, so onAssetsFullyLoaded can replay it.
        mFileTransfers = fileTransfers;
        if (areAssetsLoaded()) {
            int numberOfDownloadsPaused = 0;
            int numberOfDownloadsTransferring = 0;
            for (FileTransfer transfer : fileTransfers) {
                ALog.d("Transfer type: %d", transfer.getDownloadType());
                // Status 0 and status 3 count as paused, status 1 as transferring, and any other
                // value is counted as neither.
                switch (transfer.getStatus()) {
                    case 0:
                        ALog.d("transfer case not started");
                        numberOfDownloadsPaused++;
                        break;
                    case 1:

                        ALog.d("transfer case transfering");
                        numberOfDownloadsTransferring++;
                        break;
                    case 3:
                        ALog.d("transfer case paused");
                        numberOfDownloadsPaused++;
                        break;
                }
            }

            // With no counted transfers, the percent label shows. Otherwise the icon replaces it:
            // the active icon if any transfer is running, so one transferring and two paused give
            // the active icon, and the paused icon only when every counted transfer is paused.
            if (numberOfDownloadsPaused == 0 && numberOfDownloadsTransferring == 0) {
                mChargingDownloadIconImageView.setVisibility(View.INVISIBLE);
                mChargingPercentTextView.setVisibility(View.VISIBLE);
            } else {
                mChargingDownloadIconImageView.setVisibility(View.VISIBLE);
                mChargingPercentTextView.setVisibility(View.INVISIBLE);
                BitmapDrawable image;
                if (numberOfDownloadsTransferring > 0) {
                    image = getAsset("icon_info_download.png").asBitmapDrawable(getResources());
                } else {
                    image = getAsset("icon_info_download_paused.png").asBitmapDrawable(getResources());
                }
                mChargingDownloadIconImageView.setImageDrawable(image);
            }
        }
    }

    public static void checkChargingState() {
        ALog.d("Checking charging state.");

        if (DISABLE_CHECK_CHARGING_STATE) {
            ALog.d("Charging=STATE_CHECK, Action=IGNORE, Reason=DISABLED");
            return;
        }

        // Try-with-resources closes the reader whether or not readLine throws, and a failed read
        // is logged so the next scheduled run tries again.
        try (BufferedReader br = new BufferedReader(new FileReader(FUEL_GAUGE_STATUS_FILE))) {
            @SuppressWarnings("unused")
            final String status = br.readLine();
        } catch (IOException ie) {
            ALog.e("Could not read fuel gauge state.", ie);
        }
    }
}
