/*
 * Draws an hh:mm:ss clock one character at a time into fixed rectangles. Hours and minutes share
 * one paint, the colons use another and the seconds a third. setLooksForFonts reads font sizes,
 * typefaces and the seconds colour from the current look and repositions the rectangles, and
 * onLayout repositions them whenever the bounds change. onDraw fills the rectangles from the
 * stored Time plus the hour and minute skews, and the setters for time and skews invalidate the
 * view so the next draw shows the new values.
 */
package com.galteria.ui;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.Clock;
import com.galteria.looks.LooksContext;

public class DigitalClock extends View implements Clock {

    /**
     * Characters drawn one digit at a time; sHourDigits maps a 12-hour index to its two digits.
     */
    private static final char[][] sHourDigits = new char[][] {
            {'1', '2'}, {'0', '1'}, {'0', '2'}, {'0', '3'}, {'0', '4'}, {'0', '5'},
            {'0', '6'}, {'0', '7'}, {'0', '8'}, {'0', '9'}, {'1', '0'}, {'1', '1'}
    };

    private static final char[] sDigits
            = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    private static final String sColon = ":";

    private Typeface mDefaultTypeFace;
    private int mFontSize;
    private Paint mHHMMPainter;
    private Paint mColonPainter;
    private Paint mSSPainter;
    private Rect mHoursView;
    private Rect mHoursDecView;
    private Rect mMinutesView;
    private Rect mMinutesDecView;
    private Rect mSecondsView;
    private Rect mSecondsDecView;
    private Rect mColonHHMM;
    private Rect mColonSS;

    private String mLook;
    /**
     * Starts as a new Time so that onDraw has values before setTime is first called.
     */
    private Time mTime = new Time();

    /**
     * Skews are offsets added to the hours and minutes before display; onDraw drops any fractional
     * part.
     */
    private float mHourSkew = 0f;
    private float mMinuteSkew = 0f;
    private float mDigitsAlpha = 1f;

    public DigitalClock(Context context) {
        super(context);
        init(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        initTextDrawing(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Positions depend on the measured height, so they are recomputed only when the bounds
        // change; in edit mode the Model1_Gold positions are used.
        if (changed) {
            setNumberFieldPositions(isInEditMode() ? "Model1_Gold" : mLook);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int skew;
        // mDigitsAlpha scales the opacity of all three paints; for example, 0.5 gives (int)(255 *
        // 0.5) = 127.
        int alpha = (int) (0xFF * mDigitsAlpha);
        mHHMMPainter.setAlpha(alpha);
        mColonPainter.setAlpha(alpha);
        mSSPainter.setAlpha(alpha);

        // Hours
        skew = (int) mHourSkew;
        // A negative skew is brought into range by adding 24 before taking the index modulo 12.
        // For example, hours 0 with skew -1 becomes 23 % 12 = 11 and is drawn "11". Hours 13 with
        // skew 0 gives index 1, drawn "01", and index 0 is drawn "12".
        if (skew < 0) skew += 24;
        final char[] hoursText = sHourDigits[(mTime.hours + skew) % 12];
        // The char-array drawText draws one character from the given index, with its baseline on
        // the rect's bottom edge.
        canvas.drawText(hoursText, 0, 1,
                mHoursDecView.left, mHoursDecView.bottom, mHHMMPainter);
        canvas.drawText(hoursText, 1, 1,
                mHoursView.left, mHoursView.bottom, mHHMMPainter);

        // Colon
        canvas.drawText(sColon, 0, 1, mColonHHMM.left, mColonHHMM.bottom, mColonPainter);

        // Minutes
        skew = (int) mMinuteSkew;
        // Same wrap as the hours but by 60; for example, minutes 3 with skew -5 becomes 3 + 55 =
        // 58.
        if (skew < 0) skew += 60;
        final int minutes = (mTime.minutes + skew) % 60;
        // The tens digit is minutes / 10, kept within 0..5 by % 6; for example, 47 draws '4' here
        // and then 47 % 10 gives '7'.
        canvas.drawText(sDigits, minutes / 10 % 6, 1,
                mMinutesDecView.left, mMinutesDecView.bottom, mHHMMPainter);
        canvas.drawText(sDigits, minutes % 10, 1,
                mMinutesView.left, mMinutesView.bottom, mHHMMPainter);

        // Colon
        canvas.drawText(sColon, 0, 1, mColonSS.left, mColonSS.bottom, mColonPainter);

        // Seconds
        canvas.drawText(sDigits, mTime.seconds / 10 % 6, 1,
                mSecondsDecView.left, mSecondsDecView.bottom, mSSPainter);
        canvas.drawText(sDigits, mTime.seconds % 10, 1,
                mSecondsView.left, mSecondsView.bottom, mSSPainter);
    }

    @Override
    @MainThread
    public void setTime(@NonNull Time time) {
        // The Time object is kept by reference, and invalidate schedules a redraw with it.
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
    public void setHourSkew(float skew) {
        mHourSkew = skew;
        invalidate();
    }

    @Override
    public float getHourSkew() {
        return mHourSkew;
    }

    @Override
    public void setMinuteSkew(float skew) {
        mMinuteSkew = skew;
        invalidate();
    }

    @Override
    public float getMinuteSkew() {
        return mMinuteSkew;
    }

    public void setDigitsAlpha(float alpha) {
        // Unlike the other setters this does not invalidate, so the new alpha shows on the next
        // draw.
        mDigitsAlpha = alpha;
    }

    public void setLooksForFonts(LooksContext context) {
        // Store this off so we can tell which positions to realign when we do the layout.
        mLook = context.getLook();

        ContentValues digitalClockContent = context.getCurrentLookValueForAttr("digital_clock_hh_mm");
        // When the look has no hh:mm attribute, the fonts and positions are left unchanged.
        if (digitalClockContent != null) {
            String fontPathHHMM = digitalClockContent.getAsString("typeFace");
            int typefaceSizeHHMM = digitalClockContent.getAsInteger("textSize");
            mFontSize = typefaceSizeHHMM;

            digitalClockContent = context.getCurrentLookValueForAttr("digital_clock_ss");
            String fontPathSS = digitalClockContent.getAsString("typeFace");
            int typefaceSizeSS = digitalClockContent.getAsInteger("textSize");

            // The accent colour attribute follows the mode: "Day" selects the day colour and any
            // other mode the night colour. It is parsed with Color.parseColor and applied only to
            // the seconds paint.
            String accentColorAttr = context.getMode().equals("Day")
                ? "day_accent_color" : "night_accent_color";

            String accentColor = context.getCurrentLookValueForAttr(accentColorAttr).getAsString("typeFace");

            // Sizes and typefaces are applied only when both font paths are present and neither
            // size is -1, and custom typefaces are skipped in edit mode.
            if (fontPathHHMM != null && typefaceSizeHHMM != -1
                && fontPathSS != null && typefaceSizeSS != -1) {
                mHHMMPainter.setTextSize(typefaceSizeHHMM);
                mColonPainter.setTextSize(typefaceSizeHHMM);
                mSSPainter.setTextSize(typefaceSizeSS);
                if (!isInEditMode()) {
                    mHHMMPainter.setTypeface(CustomTextView.getTypeface(fontPathHHMM, getContext()));
                    mColonPainter.setTypeface(CustomTextView.getTypeface(fontPathHHMM, getContext()));
                    mSSPainter.setTypeface(CustomTextView.getTypeface(fontPathSS, getContext()));
                }
                mSSPainter.setColor(Color.parseColor(accentColor));
            }
            // Positions are recomputed here for the new look and sizes, and in onLayout when the
            // bounds change (before the first layout the height is 0 and nothing is placed here).
            setNumberFieldPositions(mLook);
            // requestLayout starts another layout pass, in which onLayout repositions the rects
            // again if the bounds changed.
            requestLayout();
        }
    }

    private void initTextDrawing(@NonNull Context context) {
        // Order matters here: the default typeface and font size are set first because initPainter
        // reads mDefaultTypeFace and initDigits reads mFontSize.
        mDefaultTypeFace = isInEditMode() ? Typeface.DEFAULT
            : CustomTextView.getTypeface("Olio-Regular.ttf", context);
        // 16 dp is converted to pixels (32 px at a density of 2, for example), and this value
        // sizes the initial square rects.
        mFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        mHHMMPainter = initPainter();
        mSSPainter = initPainter();
        mColonPainter = initPainter();

        // Digits
        mHoursDecView = initDigits();
        mHoursView = initDigits();
        mMinutesDecView = initDigits();
        mMinutesView = initDigits();
        mSecondsDecView = initDigits();
        mSecondsView = initDigits();
        // Colon
        mColonHHMM = initDigits();
        mColonSS = initDigits();
    }

    @NonNull
    private Rect initDigits() {
        return new Rect(0, 0, mFontSize, mFontSize);
    }

    @NonNull
    private Paint initPainter() {
        Paint painter = new Paint();
        painter.setTypeface(mDefaultTypeFace);
        painter.setColor(Color.WHITE);
        // Every paint starts white, with a small black shadow offset 1 px to the right;
        // setLooksForFonts may later change the seconds colour.
        painter.setShadowLayer(3, 1, 0, Color.BLACK);
        painter.setAntiAlias(true);
        return painter;
    }

    /**
     * Places each digit and colon rect for the given look, centred horizontally on a fixed x value
     * and vertically in the view.
     *
     * @param look the look whose positions are used; unknown looks use the default positions
     */
    private void setNumberFieldPositions(String look) {
        final Paint.FontMetricsInt hhmmFm = mHHMMPainter.getFontMetricsInt();
        // In font metrics, top is negative and bottom positive, so -(top + bottom) is the height
        // above the baseline minus the descent; for example, top -40 and bottom 10 give 30.
        final int hhmmHeight = -(hhmmFm.top + hhmmFm.bottom);
        // The width is measured from "0", so every digit uses one width per paint.
        final int hhmmWidth = (int) mHHMMPainter.measureText("0");
        final Paint.FontMetricsInt colonFm = mColonPainter.getFontMetricsInt();
        final int colonHeight = -(colonFm.top + colonFm.bottom);
        final int colonWidth = (int) mColonPainter.measureText(":");
        final Paint.FontMetricsInt ssFm = mSSPainter.getFontMetricsInt();
        final int ssHeight = -(ssFm.top + ssFm.bottom);
        final int ssWidth = (int) mSSPainter.measureText("0");

        // Only Model1_Black has its own x centres; every other look falls through to the default
        // set.
        switch (look) {
            case "Model1_Black":
                setFieldPosition(mHoursDecView, hhmmWidth, hhmmHeight, 26);
                setFieldPosition(mHoursView, hhmmWidth, hhmmHeight, 63);

                setFieldPosition(mColonHHMM, colonWidth, colonHeight, 91);

                setFieldPosition(mMinutesDecView, hhmmWidth, hhmmHeight, 119);
                setFieldPosition(mMinutesView, hhmmWidth, hhmmHeight, 157);

                setFieldPosition(mColonSS, colonWidth, colonHeight, 185);

                setFieldPosition(mSecondsDecView, ssWidth, ssHeight, 213);
                setFieldPosition(mSecondsView, ssWidth, ssHeight, 250);
                break;
            case "Model1_Steel":
            case "Model1_Gold":
            default:
                setFieldPosition(mHoursDecView, hhmmWidth, hhmmHeight, 36);
                setFieldPosition(mHoursView, hhmmWidth, hhmmHeight, 72);

                setFieldPosition(mColonHHMM, colonWidth, colonHeight, 96);

                setFieldPosition(mMinutesDecView, hhmmWidth, hhmmHeight, 120);
                setFieldPosition(mMinutesView, hhmmWidth, hhmmHeight, 156);

                setFieldPosition(mColonSS, colonWidth, colonHeight, 180);

                setFieldPosition(mSecondsDecView, ssWidth, ssHeight, 204);
                setFieldPosition(mSecondsView, ssWidth, ssHeight, 240);
        }
    }

    private void setFieldPosition(Rect rect, int width, int height, int centerX) {
        int h = getMeasuredHeight();
        if (h != 0) {
            int ch = h / 2;
            int w2 = width / 2;
            int h2 = height / 2;
            // For example, a measured height of 100 with width 20, height 30 and centerX 36 gives
            // ch 50, l 26 and t 35, so the rect is (26, 35, 46, 65): centred on x 36 and on the
            // view's vertical middle.
            int l = centerX - w2;
            int t = ch - h2;
            rect.set(l, t, l + width, t + height);
        }
    }

}
