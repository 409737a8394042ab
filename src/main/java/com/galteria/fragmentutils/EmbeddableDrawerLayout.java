package com.galteria.fragmentutils;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.galteria.util.ALog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Support DrawerLayout (child 0 is the content, drawers are picked by layout_gravity) whose
 * drawers may fill the whole screen, and whose drag tuning subclasses can change: {@link #getSensitivity()} scales the drag helpers' touch slop and
 * {@link #createViewDragCallback(int)} supplies the callback that decides, on release, whether a
 * drawer settles open. DrawerLayout builds its drag helpers privately, so they are swapped for
 * ones built from these hooks.
 */
public class EmbeddableDrawerLayout extends DrawerLayout {

    public EmbeddableDrawerLayout(Context context) {
        this(context, null);
    }

    public EmbeddableDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmbeddableDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMinDrawerMargin(0);
        installDragger(Gravity.LEFT, "mLeftDragger", "mLeftCallback", ViewDragHelper.EDGE_LEFT);
        installDragger(Gravity.RIGHT, "mRightDragger", "mRightCallback", ViewDragHelper.EDGE_RIGHT);
    }

    /**
     * Touch slop divisor for the drag helpers: 1 keeps the platform slop, larger values shrink it.
     */
    public float getSensitivity() {
        return 1.0f;
    }

    public ViewDragCallback createViewDragCallback(int gravity) {
        return new ViewDragCallback(gravity);
    }

    /**
     * True when the drawer's absolute gravity (after layout direction) includes checkFor, e.g.
     * Gravity.LEFT.
     */
    public boolean checkDrawerViewGravity(View drawerView, int checkFor) {
        final int gravity = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
        final int absGravity = Gravity.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this));
        return (absGravity & checkFor) == checkFor;
    }

    /**
     * DrawerLayout keeps a strip of content beside an open drawer; on the round screen a drawer
     * takes the whole face.
     */
    private void setMinDrawerMargin(int margin) {
        try {
            Field minDrawerMargin = DrawerLayout.class.getDeclaredField("mMinDrawerMargin");
            minDrawerMargin.setAccessible(true);
            minDrawerMargin.setInt(this, margin);
        } catch (ReflectiveOperationException e) {
            ALog.e("Drawers keep DrawerLayout's margin", e);
        }
    }

    private void installDragger(int gravity, String draggerField, String callbackField, int edge) {
        try {
            Field dragger = DrawerLayout.class.getDeclaredField(draggerField);
            Field callback = DrawerLayout.class.getDeclaredField(callbackField);
            dragger.setAccessible(true);
            callback.setAccessible(true);
            ViewDragHelper stockDragger = (ViewDragHelper) dragger.get(this);
            ViewDragHelper.Callback stockCallback = (ViewDragHelper.Callback) callback.get(this);

            ViewDragCallback viewDragCallback = createViewDragCallback(gravity);
            ViewDragHelper helper = ViewDragHelper.create(this, getSensitivity(), viewDragCallback);
            helper.setEdgeTrackingEnabled(edge);
            helper.setMinVelocity(stockDragger.getMinVelocity());
            viewDragCallback.mStock = stockCallback;
            viewDragCallback.mDragger = helper;

            // The stock callback settles, peeks and closes through its own helper reference.
            Method setDragger = stockCallback.getClass().getDeclaredMethod("setDragger", ViewDragHelper.class);
            setDragger.setAccessible(true);
            setDragger.invoke(stockCallback, helper);
            dragger.set(this, helper);
        } catch (ReflectiveOperationException e) {
            ALog.e("Drawer tuning not applied, keeping the stock drag helper", e);
        }
    }

    /**
     * Drag callback for one drawer side. Everything but the release decision is the stock
     * DrawerLayout behaviour; on release without a fling the drawer opens once more than
     * {@link #getMinimumRequiredTravelDistance()} of it shows.
     */
    public class ViewDragCallback extends ViewDragHelper.Callback {
        private final int mGravity;
        private ViewDragHelper.Callback mStock;
        private ViewDragHelper mDragger;

        public ViewDragCallback(int gravity) {
            mGravity = gravity;
        }

        /**
         * Fraction of the drawer's width that must show for a release to open it.
         */
        public float getMinimumRequiredTravelDistance() {
            return 0.5f;
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            final int childWidth = child.getWidth();
            final int left;
            if (mGravity == Gravity.LEFT) {
                float shown = (float) (child.getLeft() + childWidth) / childWidth;
                boolean open = xvel > 0 || (xvel == 0 && shown > getMinimumRequiredTravelDistance());
                left = open ? 0 : -childWidth;
            } else {
                float shown = (float) (getWidth() - child.getLeft()) / childWidth;
                boolean open = xvel < 0 || (xvel == 0 && shown > getMinimumRequiredTravelDistance());
                left = open ? getWidth() - childWidth : getWidth();
            }
            mDragger.settleCapturedViewAt(left, child.getTop());
            invalidate();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mStock.tryCaptureView(child, pointerId);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            mStock.onViewDragStateChanged(state);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mStock.onViewPositionChanged(changedView, left, top, dx, dy);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            mStock.onViewCaptured(capturedChild, activePointerId);
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            mStock.onEdgeTouched(edgeFlags, pointerId);
        }

        @Override
        public boolean onEdgeLock(int edgeFlags) {
            return mStock.onEdgeLock(edgeFlags);
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            mStock.onEdgeDragStarted(edgeFlags, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return mStock.getViewHorizontalDragRange(child);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return mStock.clampViewPositionHorizontal(child, left, dx);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return mStock.clampViewPositionVertical(child, top, dy);
        }
    }
}
