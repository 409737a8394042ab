/*
 * A base fragment with default transition hooks: its root view scales with the standard scale
 * transition, there is no post-transition animation, and the enter and exit hooks are empty.
 */
package com.galteria.fragmentutils;

import android.animation.AnimatorSet;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TopLevelLooksFragment extends LooksFragment implements Transitionable {

    public String getTitle() {
        return "Test";
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        // A new map is built on each call, keyed by the current root view.
        Map<View, List<Transition>> map = new HashMap<>();
        map.put(getView(), Transition.createList(ScaleTransition.STANDARD));
        return map;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        return new AnimatorSet();
    }

    public void onEnter() {
    }

    public void onExit() {
    }
}
