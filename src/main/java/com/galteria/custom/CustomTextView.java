package com.galteria.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galteria.fragmentutils.Typefaces;

/**
 * A TextView with letter spacing and a font from the app's assets (fonts/). getText gives back the
 * text as it was set, without the spacing.
 */
public class CustomTextView extends TextView {
    /**
     * Space between letters, in tenths of a space.
     */
    private float mSpacing;
    /**
     * The text as set. Not initialised here: TextView's constructor sets it before field
     * initialisers run.
     */
    private CharSequence mText;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static Typeface getTypeface(String fontName, Context context) {
        return Typefaces.get(context, "fonts/" + fontName);
    }

    public void setFontName(String fontName) {
        setTypeface(getTypeface(fontName, getContext()));
    }

    public void setSpacing(float spacing) {
        mSpacing = spacing;
        setText(mText);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        text = (text == null) ? "" : text;
        // TextView sets its shown, already spaced text again (e.g. for a new transformation
        // method): that one keeps the text as set.
        if (mText == null || text == mText || text != super.getText()) {
            mText = text;
            text = withSpacing(text);
        }
        super.setText(text, type);
    }

    @Override
    public CharSequence getText() {
        return mText;
    }

    private CharSequence withSpacing(CharSequence text) {
        if (mSpacing == 0 || text == null || text.length() < 2) {
            return text;
        }
        SpannableStringBuilder spaced = new SpannableStringBuilder();
        for (int i = 0; i < text.length(); i++) {
            spaced.append(text, i, i + 1);
            if (i + 1 < text.length()) {
                spaced.append('\u00A0');
                spaced.setSpan(new ScaleXSpan(mSpacing / 10f), spaced.length() - 1, spaced.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return new SpannedString(spaced);
    }
}
