package com.galteria;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's ViewAnimator (robolectric.properties): Robolectric's default shadow keeps the shown
 * child in a field of its own, which ViewSwitcher.getNextView never reads, so a TextSwitcher would
 * write each new text into the child it then hides. This one lets ViewAnimator run its own code.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
