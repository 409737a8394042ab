/*
 * An image view that shows the do-not-disturb icon and can be shown or hidden. At construction it
 * requests the "icon_info_dnd.png" asset through an asset dependency, and it swaps in the new
 * bitmap each time that asset reports an update.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

public class DoNotDisturbIndicator extends ImageView {

    private AssetDependency mAssetDependency;

    public DoNotDisturbIndicator(Context context) {
        this(context, null);
    }

    public DoNotDisturbIndicator(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
        createAssetDependency();
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the view keeps its layout space.
     */
    public void setVisible(boolean isVisible) {
        if (isVisible) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(INVISIBLE);
        }
    }

    private void createAssetDependency() {
        // Skipped in edit mode, so a layout preview builds without loading assets. Outside edit
        // mode the context must be a LooksContext, or the cast below throws ClassCastException.
        if(!isInEditMode()){
            mAssetDependency = new AssetDependency(new LookAsset.OnUpdate() {
                @Override
                public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                    setImageDrawable(asset.asBitmapDrawable(getResources()));
                }
            }, "icon_info_dnd.png");
            mAssetDependency.requestAll((LooksContext) getContext());
        }
    }
}
