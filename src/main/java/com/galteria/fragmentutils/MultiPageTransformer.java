/*
 * Lets one pager apply several page transformers: each transformPage call is passed, with the same
 * page and position, to every transformer in list order. A later transformer can overwrite view
 * properties set by an earlier one.
 */
package com.galteria.fragmentutils;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiPageTransformer implements ViewPager.PageTransformer {

    List<ViewPager.PageTransformer> mPageTransformers = new ArrayList<>();

    public MultiPageTransformer(ViewPager.PageTransformer... pageTransformers) {
        mPageTransformers = new ArrayList<>(Arrays.asList(pageTransformers));
    }

    public void addPageTransformer(ViewPager.PageTransformer pageTransformer) {
        mPageTransformers.add(pageTransformer);
    }

    @Override
    public void transformPage(View page, float position) {
        for (ViewPager.PageTransformer pageTransformer : mPageTransformers) {
            pageTransformer.transformPage(page, position);
        }
    }
}
