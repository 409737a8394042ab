/*
 * Frame layout that describes its own transitions. The whole container fades with the standard
 * fade, and each child after the first also slides with the standard horizontal translation. It
 * returns itself as the transitioned view and supplies no follow-up animator.
 */
package com.galteria.fragmentutils;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeftDrawerFrameLayout extends FrameLayout implements Transitionable {

    public LeftDrawerFrameLayout(Context context) {
        this(context, null);
    }

    public LeftDrawerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftDrawerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        final Map<View, List<Transition>> transitions = new HashMap<>();
        // The container itself fades; the first child gets no entry of its own and only fades
        // along with it.
        transitions.put(this, Transition.createList(FadeTransition.STANDARD));

        // All those children share this one list instance.
        final List<Transition> childTransitions = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);

        for (int i = 1; i < getChildCount(); ++i) {
            transitions.put(getChildAt(i), childTransitions);
        }

        return transitions;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        // Null means no animator runs after the transition.
        return null;
    }
}
