/*
 * Draws the hands of an analog clock, loading three hand bitmaps by asset name through an
 * AssetDependency and rotating each one about the view's center. Construction starts the asset
 * requests. As each bitmap arrives, the update callback hands it to the matching setter, which
 * stores the drawable and invalidates. onDraw turns the stored Time plus any hour or minute skew
 * into angles, so setTime, the skew setters and the alpha setter all work by storing a field and
 * forcing a redraw.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

@RemoteViews.RemoteView
public class StyleableAnalogClock extends View implements Clock {
    private Time mTime = new Time();
    /**
     * Skews are added in each hand's own units. An hour skew of 1 moves only the hour hand, by one
     * hour (30 degrees). A minute skew of 1 moves only the minute hand, by one minute (6 degrees).
     */
    private float mHourSkew = 0.0f;
    private float mMinuteSkew = 0.0f;
    private Drawable mHourHand = null;
    private Drawable mMinuteHand = null;
    private Drawable mSecondHand = null;
    /**
     * Multiplies the view's own alpha when the hands are painted, so 1 leaves them at the view's
     * opacity.
     */
    private float mHandsAlpha = 1.0f;

    private AssetDependency mAssetDependency;

    /**
     * constructor of AnalogClock
     */
    public StyleableAnalogClock(Context context) {
        super(context);
        init(context);
    }

    /**
     * XML + AttributeSet constructor of AnalogClock, requests the hand images
     *
     * @param context: ADT param
     * @param attrs:   ADT param
     */
    public StyleableAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * XML + AttributeSet + Style constructor of AnalogClock, requests the hand images
     *
     * @param context: ADT param
     * @param attrs:   ADT param
     */
    public StyleableAnalogClock(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Skipped in the layout editor preview, so nothing is requested there. The context must
     * implement LooksContext or the cast throws ClassCastException. requestAll starts loading the
     * hand bitmaps, which later reach the setters through the callback built in createDependency.
     */
    private void init(Context context){
        if(isInEditMode()){
            return;
        }

        if (mAssetDependency == null) {
            mAssetDependency = createDependency();
        }

        mAssetDependency.requestAll((LooksContext) context);
    }

    /**
     * Always true here. onDraw consults it before drawing the second hand, so a subclass can
     * override it to hide that hand.
     */
    public boolean isSecondHandEnabled() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each hand's fraction of a full turn folds in the smaller units. At 3:30:00 with no skew,
        // the minute fraction is (30 + 0 + 0) / 60 = 0.5, or 180 degrees. The hour fraction is (3
        // + 0 + 30 / 60) / 12 ≈ 0.29, or 105 degrees. A 24-hour value such as 15 gives 465
        // degrees, which lands on the same spot.
        float secondChangePercentage = mTime.seconds / 60f;
        float minuteChangePercentage = (mTime.minutes + mMinuteSkew + secondChangePercentage) / 60;
        float hourChangePercentage = (mTime.hours + mHourSkew + (mTime.minutes + secondChangePercentage) / 60) / 12;
        int w = getWidth();
        int h = getHeight();
        int center_x = w / 2;
        int center_y = h / 2;

        // View alpha runs from 0 to 1 and Drawable alpha from 0 to 255. A view alpha of 1 with a
        // hands alpha of 0.5 gives (int) 127.5 = 127.
        float alpha = 255f * getAlpha();
        if (mHourHand != null) {
            // Each hand is drawn between save and restore so its rotation does not carry into the
            // next hand. The drawable is stretched over the whole view, so its pivot is the view's
            // center.
            canvas.save();
            canvas.rotate(hourChangePercentage * 360, center_x, center_y);
            mHourHand.setAlpha((int) (mHandsAlpha * alpha));
            mHourHand.setBounds(0, 0, w, h);
            mHourHand.draw(canvas);
            canvas.restore();
        }

        if (mMinuteHand != null) {
            canvas.save();
            canvas.rotate(minuteChangePercentage * 360, center_x, center_y);
            mMinuteHand.setAlpha((int) (mHandsAlpha * alpha));
            mMinuteHand.setBounds(0, 0, w, h);
            mMinuteHand.draw(canvas);
            canvas.restore();
        }

        if (isSecondHandEnabled()) {
            if (mSecondHand != null) {
                canvas.save();
                // Only this angle is truncated to whole degrees. For example, 10.1 seconds gives
                // 60.6, which becomes 60.
                canvas.rotate((int) (secondChangePercentage * 360), center_x, center_y);
                mSecondHand.setAlpha((int) (mHandsAlpha * alpha));
                mSecondHand.setBounds(0, 0, w, h);
                mSecondHand.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Called by the asset callback as well as by clients. A null drawable makes onDraw skip this
     * hand; the same holds for the other two hand setters.
     */
    public void setHourHand(Drawable drawable) {
        mHourHand = drawable;
        invalidate();
    }

    public void setSecondHand(Drawable drawable) {
        mSecondHand = drawable;
        invalidate();
    }

    public void setMinuteHand(Drawable drawable) {
        mMinuteHand = drawable;
        invalidate();
    }

    /**
     * Meant to lie between 0 and 1, since onDraw multiplies it by the view alpha times 255 before
     * the int cast.
     */
    public void setHandsAlpha(float alpha) {
        mHandsAlpha = alpha;
        invalidate();
    }

    /**
     * Keeps the given Time object itself, not a copy, so later changes to its fields are read on
     * the next draw.
     */
    @Override
    @MainThread
    public void setTime(@NonNull Time time) {
        mTime = time;
        invalidate();
    }

    @Override
    @MainThread
    @NonNull
    public Time getTime() {
        return mTime;
    }

    @Override
    public void setHourSkew(float skew){
        mHourSkew = skew;
        invalidate();
    }

    @Override
    public float getHourSkew(){
        return mHourSkew;
    }
    @Override
    public void setMinuteSkew(float skew){
        mMinuteSkew = skew;
        invalidate();
    }

    @Override
    public float getMinuteSkew(){
        return mMinuteSkew;
    }

    /**
     * Protected so a subclass can request other assets. The callback matches each loaded asset by
     * name against the three hand images and ignores any other name. It wraps the bitmap as a
     * BitmapDrawable with this view's resources and passes it to the matching setter, which
     * redraws.
     */
    protected AssetDependency createDependency(){
        String[] resources = new String[] {
                "analog_clock_hand_hour.png",
                "analog_clock_hand_minute.png",
                "analog_clock_hand_second.png",
        };

        LookAsset.OnUpdate update = new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                switch (asset.name){
                    case "analog_clock_hand_hour.png":
                        setHourHand(asset.asBitmapDrawable(getResources()));
                        break;
                    case "analog_clock_hand_minute.png":
                        setMinuteHand(asset.asBitmapDrawable(getResources()));
                        break;
                    case "analog_clock_hand_second.png":
                        setSecondHand(asset.asBitmapDrawable(getResources()));
                        break;
                }
            }
        };

        return new AssetDependency(update, resources);
    }
}
