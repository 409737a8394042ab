package com.galteria.fragmentutils;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frame layout that supplies its own transitions: the whole layout fades, and every child after
 * the first slides horizontally.
 */
public class RightDrawerFrameLayout extends FrameLayout implements Transitionable {

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public RightDrawerFrameLayout(Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public RightDrawerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyleAttr</var>; this allows
     * the theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public RightDrawerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View getView() {
        // The layout is itself the view its transitions apply to.
        return this;
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        // A fresh map is built on each call, so it reflects the current child count.
        Map<View, List<Transition>> result = new HashMap<>();

        // the layout itself goes through fade-out
        result.put(this, Transition.createList(FadeTransition.STANDARD));

        // all children after the first go through slide-in/out
        List<Transition> transitions = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);
        // Starts at 1: the first child gets no slide of its own and only fades with the layout.
        // The remaining children share one transition list instance.
        for (int i = 1; i < getChildCount(); i++) {
            result.put(getChildAt(i), transitions);
        }

        return result;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        // No animation runs after the transition.
        return null;
    }
}
