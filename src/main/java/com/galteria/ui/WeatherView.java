package com.galteria.ui;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galteria.clockfragment.R;
import com.galteria.custom.CustomTextView;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.ui.data.WeatherViewData;
import com.galteria.util.ALog;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * <p>Shows weather data in 4 quadrants. Each quadrant has a temperature and an icon
 * (weather_icon_*_on.png or weather_icon_*_off.png). Depending on the current time, when the view is drawn,
 * the active quadrant is chosen. Please take a look on {@link WeatherViewData} for the data used.</p>
 */
public class WeatherView extends FrameLayout implements LooksContext.OnLooksUpdated {
    public static final float ACTIVE_QUADRANT_ALPHA = 1.0f;
    /**
     * Alpha for quadrants whose 3-hour slot does not contain the current time.
     */
    public static final float INACTIVE_QUADRANT_ALPHA = 0.3f;
    /**
     * Imageviews for each quadrant. The order matters.
     *
     * 0) Top-Right
     * 1) Bottom-Right
     * 2) Bottom-Left
     * 3) Top-Left
     */
    ImageView[] mIconQuadrant;

    CustomTextView[] mTextQuadrant;


    private static final WeatherViewData EMPTY = new WeatherViewData("empty", TimeZone.getDefault());
    private WeatherViewData mData = new WeatherViewData("", TimeZone.getDefault());
    private AssetDependency mAssetDependency;


    public WeatherView(Context context) {
        this(context, null);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflate before the findViewById calls. Index i pairs the icon, the text and the mData
        // arrays, all in the quadrant order above.
        inflate(context, R.layout.view_weather, this);
        mIconQuadrant = new ImageView[]{
                (ImageView) findViewById(R.id.top_right_image_view),
                (ImageView) findViewById(R.id.bottom_right_image_view),
                (ImageView) findViewById(R.id.bottom_left_image_view),
                (ImageView) findViewById(R.id.top_left_image_view)
        };

        mTextQuadrant = new CustomTextView[]{
                (CustomTextView) findViewById(R.id.top_right_temperature),
                (CustomTextView) findViewById(R.id.bottom_right_temperature),
                (CustomTextView) findViewById(R.id.bottom_left_temperature),
                (CustomTextView) findViewById(R.id.top_left_temperature)
        };

        if (!isInEditMode()) {
            createAssetDependency();
            ((LooksContext) context).registerForLooksUpdates(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refresh images and fonts once attached.
        onLooksChanged((LooksContext) getContext(), true, true, true);
    }

    /**
     * Refresh the icons for weather. It will take the current time to define which quadrant/icon should be enabled.
     * The time is adjusted by {@link #getAdjustedCurrentTimeMillis(long, WeatherViewData)}.
     */
    public void refreshImages(long currentTimeMillis) {
        // Nothing is shown until every asset is loaded. The asset callback calls this method on
        // each icon load, so the last load triggers the first refresh.
        if (mData == null || mAssetDependency == null || !mAssetDependency.isFullyLoaded()) {
            return;
        }
        currentTimeMillis = WeatherView.getAdjustedCurrentTimeMillis(currentTimeMillis, mData);
        /**
         * For the images, we`ll set a different one depending on which one is active
         */
        for (int i = 0; i < 4; i++) {
            // Slot i is active over the half-open range from start to start plus 3 hours. A slot
            // starting at 9:00 is active until just before 12:00. Zero or several slots can be
            // active.
            boolean active = mData.start[i] <= currentTimeMillis &&
                    currentTimeMillis < mData.start[i] + TimeUnit.HOURS.toMillis(3L) /* 3h duration */;
            mTextQuadrant[i].setText(mData.temperature[i]);
            mTextQuadrant[i].setAlpha(active ? ACTIVE_QUADRANT_ALPHA : INACTIVE_QUADRANT_ALPHA);

            String icon = active ?
                    mData.iconsOn[i] :
                    mData.iconsOff[i];
            // Every icon name in mData must be among the names requested in createAssetDependency.
            LookAsset asset = mAssetDependency.get(icon);
            assert asset != null;
            mIconQuadrant[i].setImageDrawable(asset.asBitmapDrawable(getResources()));
        }
    }

    public void setLooksForFonts(LooksContext looks) {
        ContentValues looksCv = looks.getCurrentLookValueForAttr("weather");
        if (looksCv == null) {
            ALog.w("WeatherView=SET_FONTS, Action=IGNORE, Reason=LOOKS_NOT_READY");
        } else {
            final String fontName = looksCv.getAsString("typeFace");
            final int fontSize = looksCv.getAsInteger("textSize");
            for (CustomTextView tv : mTextQuadrant) {
                // Spacing is applied even when the font name or size is missing.
                tv.setSpacing(2);
            }
            // A null font name or a size of -1 leaves the current font and size unchanged.
            if (fontName != null && fontSize != -1) {
                for (CustomTextView tv : mTextQuadrant) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    tv.setFontName(fontName);
                }
            }
        }
    }


    @Override
    public void onLooksChanged(LooksContext context, boolean changedLook, boolean changedMode, boolean changedFormat) {
        // Images are refreshed before fonts. Both are skipped quietly when the assets or looks are
        // not ready.
        refreshImages(System.currentTimeMillis());
        setLooksForFonts(context);
    }

    /**
     * Pass the weather data. A null value is replaced by empty data.
     */
    public void setData(final WeatherViewData data) {
        if (data == null) {
            ALog.d("Null WeatherViewData is invalid value! Setting unknow");
            // A shared instance. setData does not redraw, so refreshImages must be called
            // afterwards.
            mData = EMPTY;
        } else {
            mData = data;
        }
    }

    /**
     * Returns the current weather data.
     */
    public WeatherViewData getData() {
        return mData;
    }

    /**
     * Returns the current time shifted by the difference between the local timezone offset and
     * the timezone offset of the data, both taken at the given time.
     */
    public static long getAdjustedCurrentTimeMillis(long currentTimeMillis, WeatherViewData data) {
        // The offset is only applied when the city name is empty; otherwise the current
        // phone time is used as is.
        long offsetCorrection = (data.cityName != null && data.cityName.isEmpty()) ?
                TimeZone.getDefault().getOffset(currentTimeMillis) - data.timeZone.getOffset(currentTimeMillis) :
                0L;
        // With the local zone at UTC+1 and the data zone at UTC-5, the correction is 3,600,000 -
        // (-18,000,000) = 21,600,000 ms, which is 6 hours.
        currentTimeMillis += offsetCorrection;
        return currentTimeMillis;
    }

    private void createAssetDependency() {
        LookAsset.OnUpdate weatherUpdate = new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap bm, String imageMode, int imageHash) {
                // The quadrant background is set directly. Any icon update triggers a full
                // refresh, which does nothing until all assets are loaded.
                switch (asset.name) {
                    case "weather_quadrants.png":
                        findViewById(R.id.weather_table).setBackground(asset.asBitmapDrawable(getResources()));
                        break;
                    default:
                        refreshImages(System.currentTimeMillis());
                        break;
                }
            }
        };
        mAssetDependency = new AssetDependency(weatherUpdate,
                "weather_quadrants.png",
                "weather_icon_disconnected_on.png",
                "weather_icon_disconnected_off.png",
                "weather_icon_fog_off.png",
                "weather_icon_fog_on.png",
                "weather_icon_lightning_off.png",
                "weather_icon_lightning_on.png",
                "weather_icon_moon_cloud_off.png",
                "weather_icon_moon_cloud_on.png",
                "weather_icon_cloud_off.png",
                "weather_icon_cloud_on.png",
                "weather_icon_moon_off.png",
                "weather_icon_moon_on.png",
                "weather_icon_rain_off.png",
                "weather_icon_rain_on.png",
                "weather_icon_sleet_off.png",
                "weather_icon_sleet_on.png",
                "weather_icon_snow_off.png",
                "weather_icon_snow_on.png",
                "weather_icon_sun_cloud_off.png",
                "weather_icon_sun_cloud_on.png",
                "weather_icon_sun_off.png",
                "weather_icon_sun_on.png",
                "weather_icon_wind_off.png",
                "weather_icon_wind_on.png");
        mAssetDependency.requestAll((LooksContext) getContext());
    }
}
