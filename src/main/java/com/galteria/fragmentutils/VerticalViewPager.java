package com.galteria.fragmentutils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pager that pages up and down: a drag up turns to the next page. Touches reach the paging logic
 * with their axes swapped, and every page is moved from its place in the row to its place in the
 * column before the caller's page transformer adds its own translation.
 */
public class VerticalViewPager extends DisableableViewPager {

    private final Matrix mSwapMatrix = new Matrix();
    private final float[] mSwapValues = new float[9];
    /** The vertical offset this pager last added to each page's translationY. */
    private final Map<View, Float> mPageOffsets = new WeakHashMap<>();
    private PageTransformer mPageTransformer;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, null);
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer, int pageLayerType) {
        mPageTransformer = transformer;
        super.setPageTransformer(reverseDrawingOrder, mColumnTransformer, pageLayerType);
    }

    private final PageTransformer mColumnTransformer = new PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            // Hand the caller's transformer the page's own translation, without this pager's part.
            Float previous = mPageOffsets.get(page);
            page.setTranslationY(page.getTranslationY() - (previous == null ? 0 : previous));
            if (mPageTransformer != null) {
                mPageTransformer.transformPage(page, position);
            }
            float offset = position * page.getHeight();
            page.setTranslationX(-position * page.getWidth());
            page.setTranslationY(page.getTranslationY() + offset);
            mPageOffsets.put(page, offset);
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MotionEvent swapped = swapAxes(ev);
        boolean intercept = super.onInterceptTouchEvent(swapped);
        swapped.recycle();
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent swapped = swapAxes(ev);
        boolean handled = super.onTouchEvent(swapped);
        swapped.recycle();
        return handled;
    }

    /**
     * A copy of the event with x and y exchanged, each scaled to the other side's length.
     */
    private MotionEvent swapAxes(MotionEvent ev) {
        final float width = Math.max(getWidth(), 1);
        final float height = Math.max(getHeight(), 1);
        mSwapValues[Matrix.MSCALE_X] = 0;
        mSwapValues[Matrix.MSKEW_X] = width / height;
        mSwapValues[Matrix.MSKEW_Y] = height / width;
        mSwapValues[Matrix.MSCALE_Y] = 0;
        mSwapValues[Matrix.MPERSP_2] = 1;
        mSwapMatrix.setValues(mSwapValues);
        MotionEvent swapped = MotionEvent.obtain(ev);
        swapped.transform(mSwapMatrix);
        return swapped;
    }
}
