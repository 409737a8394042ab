/*
 * Shows a three-layer Bluetooth icon whose visible layer follows the last status it was given.
 * Construction requests three look assets, and each asset update calls setupLayers, which does
 * nothing until all three are loaded and then builds a LayerDrawable and refreshes it.
 * refreshStatus needs both the loaded assets and a non-null status, so whichever of setupLayers or
 * setBluetoothSettingStatus comes second draws the icon. The alpha changes run in a posted
 * Runnable, so they are applied later on the view's UI thread rather than inside the caller.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.settings.BluetoothSetting.BluetoothSettingStatus;
import com.galteria.util.ALog;

public class BluetoothIndicator extends ImageView {

    private BluetoothSettingStatus mBluetoothSettingStatus;
    private static final int ANIMATION_TIME = 1500;
    private Drawable mOffDrawable;
    private Drawable mDisconnectedDrawable;
    private Drawable mConnectedDrawable;

    private AssetDependency mAssetDependency;

    public BluetoothIndicator(Context context) {
        super(context);
        this.init(context);
    }

    public BluetoothIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);

    }

    private void init(Context context) {
        setAdjustViewBounds(true);

        createAssetDependency();
    }

    /**
     * Runs from every asset update callback, so it can run several times. The guard skips it until
     * every requested asset is loaded, and each complete pass rebuilds all three drawables and the
     * layer stack.
     */
    private void setupLayers() {
        if (mAssetDependency == null || !mAssetDependency.isFullyLoaded()) {
            return;
        }

        LookAsset offAsset = mAssetDependency.get("icon_info_bluetooth_off.png");
        LookAsset onAsset = mAssetDependency.get("icon_info_bluetooth_on.png");
        LookAsset connectedAsset = mAssetDependency.get("icon_info_bluetooth_connected.png");

        assert offAsset != null && onAsset != null && connectedAsset != null;

        mOffDrawable = offAsset.asBitmapDrawable(getResources());
        mDisconnectedDrawable = onAsset.asBitmapDrawable(getResources());
        mConnectedDrawable = connectedAsset.asBitmapDrawable(getResources());

        // The layers stack as off, disconnected, connected. All three stay in place, and
        // refreshStatus shows one by setting its alpha to 255 and the other two to 0.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{mOffDrawable,
                mDisconnectedDrawable,
                mConnectedDrawable});
        setImageDrawable(layerDrawable);
        // Reapplies the stored status to the new drawables, which would otherwise keep their
        // default full alpha until the next status change.
        refreshStatus();
    }

    public void setBluetoothSettingStatus(BluetoothSettingStatus bluetoothSettingStatus) {
        // Enum identity check, so repeating the same status neither logs nor refreshes.
        if (mBluetoothSettingStatus != bluetoothSettingStatus) {
            ALog.d("Setting Bluetooth indicator to state: %s", bluetoothSettingStatus.toString());
            mBluetoothSettingStatus = bluetoothSettingStatus;
            refreshStatus();
        }
    }

    private void refreshStatus() {
        // Without a status yet, setBluetoothSettingStatus refreshes once one is set.
        if (mAssetDependency == null || !mAssetDependency.isFullyLoaded() || mBluetoothSettingStatus == null) {
            return;
        }

        // The alpha update is queued rather than run inline. The Runnable reads the field only
        // when it runs, so after two quick changes both posts apply the latest status.
        post(new Runnable() {
            @Override
            public void run() {
                // OFF and DISABLED show the off layer and CONNECTED shows the connected layer.
                // Every other status except UNKNOWN shows the disconnected layer, and UNKNOWN
                // leaves the alphas unchanged.
                ALog.d("Refreshing bluetooth indicator status: %s", mBluetoothSettingStatus.toString());
                if (BluetoothSettingStatus.OFF == mBluetoothSettingStatus || BluetoothSettingStatus.DISABLED == mBluetoothSettingStatus) { // If Bluetooth is off
                    mOffDrawable.setAlpha(255);
                    mDisconnectedDrawable.setAlpha(0);
                    mConnectedDrawable.setAlpha(0);

                } else if (BluetoothSettingStatus.CONNECTED == mBluetoothSettingStatus) {
                    mOffDrawable.setAlpha(0);
                    mDisconnectedDrawable.setAlpha(0);
                    mConnectedDrawable.setAlpha(255);

                } else if (BluetoothSettingStatus.NOT_CONNECTED == mBluetoothSettingStatus || BluetoothSettingStatus.CONNECTING == mBluetoothSettingStatus) {
                    mOffDrawable.setAlpha(0);
                    mDisconnectedDrawable.setAlpha(255);
                    mConnectedDrawable.setAlpha(0);

                } else if ((BluetoothSettingStatus.ADVERTISING == mBluetoothSettingStatus)
                        || (BluetoothSettingStatus.ENABLING == mBluetoothSettingStatus)
                        || (BluetoothSettingStatus.TURNING_OFF == mBluetoothSettingStatus)) {
                    // Advertising, enabling and turning off share the disconnected layer with not
                    // connected and connecting.
                    mOffDrawable.setAlpha(0);
                    mDisconnectedDrawable.setAlpha(255);
                    mConnectedDrawable.setAlpha(0);
                }

            }
        });


    }

    private void createAssetDependency() {
        // In a layout preview no assets are requested, so mAssetDependency stays null and both
        // setupLayers and refreshStatus return early.
        if (isInEditMode()) {
            return;
        }

        mAssetDependency = new AssetDependency(new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                setupLayers();
            }
        }, "icon_info_bluetooth_connected.png", "icon_info_bluetooth_on.png", "icon_info_bluetooth_off.png");
        // Requires the view's context to implement LooksContext; any other context makes this cast
        // throw ClassCastException.
        mAssetDependency.requestAll((LooksContext) getContext());
    }
}
