package com.galteria.fragmentutils;

import android.animation.AnimatorSet;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * View which may get affected by transitions.
 */
public interface Transitionable {

    /**
     * TransitionManager tolerates null from the animator set and map getters below and simply
     * skips them.
     */
    View getView();
    /**
     * <p>Animator set to run once a transition has settled.</p>
     */
    AnimatorSet getViewPostTransitionAnimatorSet();

    /**
     * <p>Get a map which contains all of transitions associated with involved sub views.</p>
     * <p>Note: please use one of static singleton transitions where possible since one transition
     * may apply to many views.</p>
     *
     * @return map between view to transition
     */
    Map<View, List<Transition>> getViewTransitions();
}
