package com.galteria.fragmentutils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The settings carousel: a low-slop pager whose drag multiplier and page truncator the settings
 * page sets.
 */
public class CarouselViewPager extends LowSlopViewPager {

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
