/*
 * Abstract base for complications shown alongside a clock. Subclasses must say whether the clock
 * and its indices should appear, and may override the no-op date, hour-skew and time-zone hooks.
 * It holds a link to its ClockFragment, an enabled flag, and a retail-mode flag.
 */
package com.galteria.clockfragment;

import android.animation.AnimatorSet;
import android.support.annotation.NonNull;

import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.LooksFragment;
import com.galteria.fragmentutils.Transitionable;

import java.util.TimeZone;

public abstract class ComplicationFragment extends LooksFragment implements Transitionable {
    private ClockFragment mClockFragment;
    private boolean mEnabled;
    /**
     * Protected so subclasses can read it directly; it is false by default and set only through
     * setRetailMode.
     */
    protected boolean mRetailModeEnabled = false;

    public abstract boolean shouldDisplayClock();
    public abstract boolean shouldDisplayIndices();

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        return null;
    }

    public String getTitle() {
        return "";
    }

    // Encase any complications that need date and time
    public void updateDate(@NonNull final Clock.Date date) {}
    /**
     * Like updateDate, these hooks do nothing here, so a subclass overrides only the ones it uses.
     */
    public void setHourSkew(float skewHours, float fraction, boolean animate) {}
    public void setTimeZone(String topTimeZone, TimeZone currentTimeZone) {}
    public void doTimezoneTransition(String newCity, TimeZone newTimeZone, float hourSkew) {}

    public void setClockFragment(ClockFragment clockFragment) {
        mClockFragment = clockFragment;
    }

    public ClockFragment getClockFragment() {
        return mClockFragment;
    }

    public void setComplicationEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isComplicationEnabled() {
        return mEnabled;
    }

    public void setRetailMode(boolean enable) {
        mRetailModeEnabled = enable;
    }
}
