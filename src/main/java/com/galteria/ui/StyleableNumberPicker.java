package com.galteria.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.galteria.custom.NumberPicker;
import com.galteria.fragmentutils.Typefaces;

/**
 * Number picker that takes the look's styling: its owner sets the text colour, size and font
 * whenever the look changes.
 */
public class StyleableNumberPicker extends NumberPicker {

    public StyleableNumberPicker(Context context) {
        super(context);
    }

    public StyleableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPickerTextColor(int color) {
        getTextPaint().setColor(color);
        invalidate();
    }

    public void setFontSize(int sizePixels) {
        getTextPaint().setTextSize(sizePixels);
        requestLayout();
        invalidate();
    }

    /**
     * A font file in the app's assets/fonts, e.g. "Olio-Bold-Monospace.otf".
     */
    public void setFontTypeface(String fontName) {
        getTextPaint().setTypeface(Typefaces.get(getContext(), "fonts/" + fontName));
        requestLayout();
        invalidate();
    }
}
