/*
 * Shows the weekday with the day of month and an ordinal suffix, plus the month name, in two text
 * views whose font and size come from the "schedule" look. Dates arrive through updateDate and
 * setDate, which copy them into this fragment's own Clock.Date. The text is refreshed there
 * whenever the views exist, and again in onResume. Both text views slide with the standard
 * horizontal translate transition.
 */
package com.galteria.clockfragment.complications;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.looks.LooksContext;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class EmptyComplication extends ComplicationFragment {
    /**
     * Created up front and only ever copied into, so it is never null and never shares the
     * caller's object.
     */
    private Clock.Date mDate = new Clock.Date();
    private CustomTextView mDateText;
    private CustomTextView mMonthText;
    private String[] mDayNames;
    private String[] mMonthNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.complication_empty, container, false);
        mDateText = (CustomTextView)v.findViewById(R.id.date_text);
        mDateText.setSpacing(5);
        mMonthText = (CustomTextView)v.findViewById(R.id.month_text);
        mMonthText.setSpacing(5);

        mDayNames = getResources().getStringArray(R.array.weekday_names_small);
        mMonthNames = getResources().getStringArray(R.array.month_names);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDate != null) {
            // weekDay and month are used directly as indices into the name arrays, so they must
            // fall within those arrays' lengths.
            mDateText.setText(String.format("%s %d%s", mDayNames[mDate.weekDay], mDate.day, getDayOfMonthSuffix(mDate.day)));
            mMonthText.setText(mMonthNames[mDate.month]);
        }
    }

    // Encase any complications that need date and time
    @Override
    public void updateDate(@NonNull final Clock.Date date) {
        setDate(date);
    }

    public void setDate(@NonNull Clock.Date date) {
        // Equal dates skip the copy and the redraw. Before onCreateView the views are null, so the
        // date is only stored, and onResume draws it later.
        if (!date.equals(mDate)) {
            date.copyTo(mDate);
            if (mDateText != null) {
                mDateText.setText(String.format("%s %d%s", mDayNames[mDate.weekDay], mDate.day, getDayOfMonthSuffix(mDate.day)));
            }
            if (mMonthText != null) {
                mMonthText.setText(mMonthNames[mDate.month]);
            }
        }
    }

    // Returns the suffix for a given day of month. 1 becomes st, 2 becomes nd, etc.
    private String getDayOfMonthSuffix(int n) {
        // Eleven to thirteen are caught first, so 11 gives th even though 11 % 10 is 1. Other
        // numbers go by their last digit: 21 gives st, 22 nd, 23 rd, and 24 th.
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }


    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean shouldDisplayClock() {
        return true;
    }

    @Override
    public boolean shouldDisplayIndices() {
        return true;
    }

    @Override
    public void onLooksChanged(LooksContext looksContext, boolean lookChanged, boolean modeChanged, boolean formatChanged) {
         // Fonts are reapplied on every call, whatever the change flags say.
         setLooksForFonts(looksContext);
    }

    /**
     * Sets the font and font size in the date and month text views
     *
     * @param looksContext the looks context to read the schedule look from
     */
    private void setLooksForFonts(LooksContext looksContext) {

        ContentValues contentValues = looksContext.getCurrentLookValueForAttr("schedule");

        if (contentValues == null) {
            ALog.e("Look data for: %s is null: %s",
                    "schedule", LooksContract.Looks.CONTENT_URI);
        } else {
            final String typeFace = contentValues.getAsString("typeFace");
            final int textSize = contentValues.getAsInteger("textSize");
            // A textSize of -1 or a missing typeFace leaves the current font alone, as does a call
            // made before both views exist. Sizes are applied in pixels.
            if (typeFace != null && textSize != -1 && mDateText != null && mMonthText != null) {
                mDateText.setFontName(typeFace);
                mDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                mMonthText.setFontName(typeFace);
                mMonthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        HashMap<View, List<Transition>> map = new HashMap<>();
        // Both text views share this one transition list.
        List<Transition> translateTransition = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);
        map.put(mDateText, translateTransition);
        map.put(mMonthText, translateTransition);
        return map;
    }
}
