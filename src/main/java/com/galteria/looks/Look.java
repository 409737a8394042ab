package com.galteria.looks;

/**
 * A named look with its text size and background colour (-1 and null while not set).
 */
public class Look {
    private final String mName;
    private int mTextSize = -1;
    private String mBackgroundColor;

    public Look(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }
}
