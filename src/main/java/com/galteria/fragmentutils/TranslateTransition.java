/*
 * Moves a view along one axis: the offset is the interpolated position times a fixed pixel
 * distance, optionally minus the pager's own offset in pixels. Subtracting that offset cancels the
 * page's movement so the view appears to stay put; the REMAIN instances use distance 0 with that
 * option, while the STANDARD instances shift 32 pixels per unit of position.
 */
package com.galteria.fragmentutils;

import android.view.View;

/**
 * <p>A transition that linearly translate view from its original position.</p>
 */
public class TranslateTransition extends Transition {
    /**
     * Shared instances hold no per-view state, so one can serve many views.
     */
    public static TranslateTransition STANDARD_HORIZONTAL = new TranslateTransition(Orientation.HORIZONTAL, 32, false);
    public static TranslateTransition REMAIN_HORIZONTAL = new TranslateTransition(Orientation.HORIZONTAL, 0, true);
    public static TranslateTransition STANDARD_VERTICAL = new TranslateTransition(Orientation.VERTICAL, 32, false);
    public static TranslateTransition REMAIN_VERTICAL = new TranslateTransition(Orientation.VERTICAL, 0, true);
    private Orientation mOrientation = Orientation.HORIZONTAL;

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    private float mTranslationPixels;
    private boolean mCounteractOffset;

    public TranslateTransition(Orientation orientation, float translationPixels, boolean counteractOffset) {
        mOrientation = orientation;
        mTranslationPixels = translationPixels;
        mCounteractOffset = counteractOffset;
    }

    public TranslateTransition(Orientation orientation, float translationPixels, boolean counteractOffset, float startAtPosition, float endAtPosition) {
        super(startAtPosition, endAtPosition);
        mOrientation = orientation;
        mTranslationPixels = translationPixels;
        mCounteractOffset = counteractOffset;
    }

    public static TranslateTransition getRemainStillTransition(Orientation orientation) {
        return orientation == Orientation.HORIZONTAL ? REMAIN_HORIZONTAL : REMAIN_VERTICAL;
    }

    @Override
    public void onTransition(View v, float uninterpolatedPosition, float position, float positionOffsetPixels) {
        if (v == null) {
            return;
        }
        // Uses the interpolated position. Example: 0.5 times 32 gives 16; a REMAIN instance with
        // positionOffsetPixels 540 gives 0 - 540 = -540.
        float offset = position * mTranslationPixels;
        if (mCounteractOffset) {
            offset -= positionOffsetPixels;
        }
        // Any orientation other than HORIZONTAL translates along Y.
        if (mOrientation == Orientation.HORIZONTAL) {
            v.setTranslationX(offset);
        } else {
            v.setTranslationY(offset);
        }
    }
}
