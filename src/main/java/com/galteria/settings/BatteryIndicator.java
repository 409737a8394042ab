/*
 * Custom view that draws a battery from look assets. It requests five images through an
 * AssetDependency and invalidates whenever one updates. setPercent and setIsCharging store the new
 * state and invalidate. onDraw picks one fill image, clips it horizontally to the charge fraction,
 * then draws the outline unclipped on top.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

/**
 * Battery icon: the look's outline over a fill cut to the charge level, from the left. The fill
 * image tells the state: charging, full, low (under a fifth) or discharging.
 */
public class BatteryIndicator extends View {

    private static final String OUTLINE = "icon_info_battery_outline.png";
    private static final String FULL = "icon_info_battery_full.png";
    private static final String LOW = "icon_info_battery_low.png";
    private static final String CHARGING = "icon_info_battery_charging.png";
    private static final String DISCHARGING = "icon_info_battery_discharging.png";
    /**
     * A fraction under 0.2 uses the low fill; exactly 0.2 counts as discharging.
     */
    private static final float LOW_PERCENT = 0.2f;

    private final Rect mBounds = new Rect();
    private AssetDependency mAssetDependency;
    private float mPercent = 1.0f;
    private boolean mIsCharging;

    public BatteryIndicator(Context context) {
        this(context, null);
    }

    public BatteryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no assets are requested and mAssetDependency stays null, which
        // onDraw checks before drawing.
        if (isInEditMode()) {
            return;
        }
        mAssetDependency = new AssetDependency(new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                invalidate();
            }
        }, OUTLINE, FULL, LOW, CHARGING, DISCHARGING);
        // The view's context must be a LooksContext, or this cast throws.
        mAssetDependency.requestAll((LooksContext) context);
    }

    /**
     * Charge level from 0 to 1.
     */
    public void setPercent(float percent) {
        mPercent = percent;
        invalidate();
    }

    public void setIsCharging(boolean isCharging) {
        mIsCharging = isCharging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAssetDependency == null) {
            return;
        }
        // Both images are scaled to the whole view, so only the clip shows the charge level.
        mBounds.set(0, 0, getWidth(), getHeight());
        final String fill;
        // Charging takes priority over the level, and a percent of 1 or more gives the full fill.
        // Example: 0.1 while not charging draws LOW over the left tenth of the width.
        if (mIsCharging) {
            fill = CHARGING;
        } else if (mPercent >= 1.0f) {
            fill = FULL;
        } else if (mPercent < LOW_PERCENT) {
            fill = LOW;
        } else {
            fill = DISCHARGING;
        }
        canvas.save();
        // The percent is not clamped: above 1 the clip covers the whole view, and below 0 it is
        // empty.
        canvas.clipRect(0, 0, getWidth() * mPercent, getHeight());
        drawAsset(canvas, fill);
        // Restoring before the outline is drawn keeps the outline from being clipped.
        canvas.restore();
        drawAsset(canvas, OUTLINE);
    }

    private void drawAsset(Canvas canvas, String name) {
        LookAsset asset = mAssetDependency.get(name);
        // A missing or not-yet-loaded asset is skipped, so the view may draw only in part until
        // the update callback invalidates it.
        Bitmap bitmap = asset == null ? null : asset.asBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, mBounds, null);
        }
    }
}
