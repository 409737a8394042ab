/*
 * Drives transitions from a drawer's slide: each onDrawerSlide call turns the 0-to-1 slideOffset
 * into a position that is negative for a left drawer and positive for a right one. It then keeps
 * the drawer view horizontally still and passes the positions to the drawer's and the center
 * view's transitionables. The center view is taken once, from child 0, in the constructor.
 */
package com.galteria.fragmentutils;

import android.view.Gravity;
import android.view.View;

public class DrawerLayoutTransitionManager extends TransitionManager implements EmbeddableDrawerLayout.DrawerListener {
  private EmbeddableDrawerLayout mDrawerLayout;
  private Transitionable mCenterTransitionable;

  public DrawerLayoutTransitionManager(EmbeddableDrawerLayout drawerLayout) {
    mDrawerLayout = drawerLayout;
    View centerView = drawerLayout.getChildAt(0);
    if (centerView instanceof Transitionable) {
      mCenterTransitionable = (Transitionable)centerView;
    }
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
    // For a left drawer, slideOffset 0 maps to -1 and 1 maps to 0; for a right drawer it maps 0 to
    // 1 and 1 to 0. Example: slideOffset 0.25 on a 200px drawer gives -0.75 and -150px, or 0.75
    // and 150px.
    float leftSlideOffset = -1.0f + slideOffset;
    float leftOffsetPixels = leftSlideOffset * drawerView.getWidth();
    float rightSlideOffset = 1.0f - slideOffset;
    float rightOffsetPixels = rightSlideOffset * drawerView.getWidth();

    Transition t = TranslateTransition.getRemainStillTransition(TranslateTransition.Orientation.HORIZONTAL);

    if (mDrawerLayout.checkDrawerViewGravity(drawerView, Gravity.LEFT)) {
      t.onTransition(drawerView, leftSlideOffset, t.getInterpolator().getInterpolation(leftSlideOffset), leftOffsetPixels);
    }
    else {
      t.onTransition(drawerView, rightSlideOffset, t.getInterpolator().getInterpolation(rightSlideOffset), rightOffsetPixels);
    }

    if (drawerView instanceof Transitionable) {
      if (mDrawerLayout.checkDrawerViewGravity(drawerView, Gravity.LEFT)) {
        onTransition((Transitionable)drawerView, leftSlideOffset, leftOffsetPixels);
      }
      else {
        onTransition((Transitionable)drawerView, rightSlideOffset, rightOffsetPixels);
      }
    }

    if (mCenterTransitionable != null) {
      onTransition(mCenterTransitionable, slideOffset, slideOffset * drawerView.getWidth());
    }
  }

  @Override
  public void onDrawerOpened(View drawerView) {
  }

  @Override
  public void onDrawerClosed(View drawerView) {
  }

  @Override
  public void onDrawerStateChanged(int newState) {
  }
}
