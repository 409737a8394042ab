/*
 * Drives the frame-by-frame and settle-time effects of a Transitionable. A subclass calls
 * onTransition for each position; it ends any running conditional animator, then applies the
 * provider's conditional transitions and then the transitionable's own. onPostTransition cancels
 * the previous conditional animator, starts a new one from the provider, then starts the
 * transitionable's own animator set. The conditional animator is the only state the two paths
 * share.
 */
package com.galteria.fragmentutils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

import com.galteria.util.ALog;

import java.util.List;
import java.util.Map;

/**
 * <p>Create and manage transitions among fragments.</p>
 */
public abstract class TransitionManager {
    /**
     * Optional; while null, only the transitionable's own transitions and animator run.
     */
    TransitionProvider mConditionalTransitionProvider;
    /**
     * Last conditional post-transition animator started; onTransition ends it, jumping its
     * animations to their end values before frame-driven transitions write the same views.
     */
    private Animator mConditionalAnimator = null;

    public void setConditionalTransitionProvider(TransitionProvider provider) {
        mConditionalTransitionProvider = provider;
    }

    /**
     * <p>On every transition, apply the conditional transitions and the view transitions
     * of the given transitionable while its position lies strictly between -1 and 1.</p>
     */
    public void onTransition(Transitionable transitionable, float position, float positionOffsetPixels) {
        // A page at exactly -1 or 1 is fully off screen, so those positions and anything beyond
        // them are skipped.
        if (position <= -1f || position >= 1f || transitionable == null) return;
        if (mConditionalAnimator != null) {
            mConditionalAnimator.end();
        }
        // apply conditional transitions
        if (mConditionalTransitionProvider != null) {
            // Conditional transitions run first, so where both set the same property of a view,
            // the transitionable's own value is written last and wins.
            runTransitions(mConditionalTransitionProvider.getConditionalViewTransitions(transitionable), position, positionOffsetPixels);
        }
        // apply view transitions
        Map<View, List<Transition>> viewToTransitions = transitionable.getViewTransitions();
        if (viewToTransitions != null) {
            runTransitions(viewToTransitions, position, positionOffsetPixels);
        }
    }

    private void runTransitions(Map<View, List<Transition>> viewTransitions, float position, float positionOffsetPixels) {
        for (Map.Entry<View, List<Transition>> entry : viewTransitions.entrySet()) {
            final View subView = entry.getKey();
            if (subView == null) {
                ALog.e("One should avoid put null views in transitions map!");
                continue;
            }
            for (Transition t : entry.getValue()) {
                // Each transition brings its own interpolator, so one raw position can drive
                // several curves on the same view.
                float interpolatedPosition = t.getInterpolator().getInterpolation(position);
                t.onTransition(subView, position, interpolatedPosition, positionOffsetPixels);
            }
        }
    }

    /**
     * <p>On post transition, kick off the conditional post transition animation and the
     * predefined post transition animation of the given transitionable.</p>
     */
    public void onPostTransition(Transitionable transitionable) {
        if (transitionable == null) return;
        // post transitions
        if (mConditionalTransitionProvider != null) {
            if (mConditionalAnimator != null) {
                // Cancel rather than end: the old animation stops where it is instead of jumping
                // to its end values.
                mConditionalAnimator.cancel();
            }
            // May be null, in which case runAnimator starts nothing.
            mConditionalAnimator = mConditionalTransitionProvider.getConditionalPostTransitionAnimatorSet(transitionable);
            runAnimator(mConditionalAnimator);
        }

        // run transition animator
        runAnimator(transitionable.getViewPostTransitionAnimatorSet());
    }

    private void runAnimator(Animator animator) {
        if (animator != null) {
            animator.start();
        }
    }

    public interface TransitionProvider {
        Map<View, List<Transition>> getConditionalViewTransitions(Transitionable v);
        AnimatorSet getConditionalPostTransitionAnimatorSet(Transitionable v);
    }
}
