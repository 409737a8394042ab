/*
 * A FrameLayout that serves as a transition target for the fragment utilities. It returns itself
 * as the transition view, asks for the standard scale and fade transitions on itself, and supplies
 * no animator to run after the transition.
 */
package com.galteria.experiments;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galteria.fragmentutils.FadeTransition;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.Transitionable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPager extends FrameLayout implements Transitionable {
    public AppPager(Context context) {
        super(context);
    }

    public AppPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> map = new HashMap<View,List<Transition>>();

        // The map holds a single entry, the pager itself, so the scale and the fade apply to the
        // whole container.
        map.put(this, Transition.createList(ScaleTransition.STANDARD, FadeTransition.STANDARD));

        return map;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        return null;
    }
}
