/*
 * A FrameLayout that, for Transitionable callers, reports a standard fade for its
 * button_background child when the layout has one, and supplies no post-transition animator set.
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

public class ActionItemView extends FrameLayout implements Transitionable {

	View mButtonBackground;

	public ActionItemView(Context context) {
		this(context, null);
	}

	public ActionItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Looked up once the children have been inflated; if the layout has no such child, the
		// field stays null and getViewTransitions returns an empty map.
		mButtonBackground = findViewById(R.id.button_background);
	}

	@Override
	public Map<View, List<Transition>> getViewTransitions() {
		Map<View, List<Transition>> result = new HashMap<>();
		if (mButtonBackground != null) {
			result.put(mButtonBackground, Transition.createList(FadeTransition.STANDARD));
		}
		return result;
	}

	@Override
	public AnimatorSet getViewPostTransitionAnimatorSet() {
		return null;
	}

	@Override
	public View getView() {
		// The transition target is this view itself.
		return this;
	}
}
