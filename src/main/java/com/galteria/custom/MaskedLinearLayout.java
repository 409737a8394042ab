/*
 * Draws the children into an offscreen layer and then draws the mask bitmap over that layer with
 * DST_IN. Each child pixel is kept only in proportion to the mask's alpha, and the layer is then
 * merged back. setMask swaps the bitmap and redraws; with no mask set, the children draw as a
 * plain LinearLayout.
 */
package com.galteria.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children show only where the mask image is opaque; the mask is stretched
 * over the whole layout.
 */
public class MaskedLinearLayout extends LinearLayout {

    private final Paint mMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mBounds = new Rect();
    private Bitmap mMask;

    public MaskedLinearLayout(Context context) {
        this(context, null);
    }

    public MaskedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DST_IN keeps the destination (the children) scaled by the source's (the mask's) alpha,
        // so the mask's colours never show.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setMask(Bitmap mask) {
        mMask = mask;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mMask == null) {
            super.dispatchDraw(canvas);
            return;
        }
        // The layer confines DST_IN to the children; drawn straight onto the canvas, the mask
        // would also cut whatever lies beneath this layout.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.dispatchDraw(canvas);
        mBounds.set(0, 0, getWidth(), getHeight());
        // A null source rect takes the whole bitmap, stretched into mBounds; the filter flag
        // smooths that scaling.
        canvas.drawBitmap(mMask, null, mBounds, mMaskPaint);
        canvas.restoreToCount(saved);
    }
}
