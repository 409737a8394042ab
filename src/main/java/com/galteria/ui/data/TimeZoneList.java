package com.galteria.ui.data;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.galteria.data.object.unit.ui.TimeZone;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds the enabled time zones behind one extra entry for the device's local zone at index 0.
 * Listeners are told whenever the list is replaced.
 */
public class TimeZoneList {
    private static final boolean DEBUG_TIMEZONES_UPDATES = false;
    private List<TimeZone> mTimeZones = Collections.emptyList();

    public void addTimeZoneListUpdateListener(OnTimeZoneListUpdated listener) {
        // A listener that is already registered is not added again, so it gets one onUpdate per
        // change.
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    public void removeTimeZoneListUpdateListener(OnTimeZoneListUpdated listener) {
        mListener.remove(listener);
    }

    @MainThread
    public void setTimeZones(List<TimeZone> newZones) {
        // Only enabled zones are kept. The stored list is unmodifiable, so nothing can change it
        // except a new setTimeZones call.
        ArrayList<TimeZone> enabled = new ArrayList<>(newZones.size());
        for (TimeZone zone : newZones) {
            if (zone.isEnabled()) {
                enabled.add(zone);
            }
        }
        mTimeZones = Collections.unmodifiableList(enabled);
        ALog.d("added %d timezones", mTimeZones.size());
        notifyDataSetChanged();
    }

    // Index 0 is the device's local time zone; the enabled zones follow.
    public int getCount() {
        return mTimeZones.size() + 1;
    }

    // Display name hash in the upper 32 bits, Olson id hash in the lower.
    public long getIdAt(int i) {
        // The cast to long comes before the shift. A 32-bit int shifted by 32 would not move at
        // all. The Olson id hash is masked so a negative one does not fill the upper bits.
        return (((long) getDisplayNameAt(i).hashCode()) << 32) | (getOlsonIdAt(i).hashCode() & 0xFFFFFFFFL);
    }

    public String getOlsonIdAt(int i) {
        return i == 0 ? java.util.TimeZone.getDefault().getID() : mTimeZones.get(i - 1).getOlsonId();
    }

    public String getDisplayNameAt(int i) {
        return i == 0 ? "" : mTimeZones.get(i - 1).getDisplayName();
    }

    /**
     * The empty name matches the local entry at 0. A name that is not found gives -2.
     */
    public int indexOf(@NonNull String displayName) {
        if (Objects.equals(displayName, "")) {
            return 0;
        }
        int index = 1;
        for (TimeZone tz : mTimeZones) {
            if (Objects.equals(tz.getDisplayName(), displayName)) {
                return index;
            }
            index++;
        }
        return -2;
    }

    /**
     * Has getCount() entries, and the first is always the local entry's empty name.
     */
    public List<String> getAllNames() {
        int count = getCount();
        ArrayList<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            names.add(getDisplayNameAt(i));
        }
        return names;
    }

    private final ArrayList<OnTimeZoneListUpdated> mListener = new ArrayList<>();

    public void notifyDataSetChanged() {
        for (OnTimeZoneListUpdated listener : mListener) {
            listener.onUpdate(this);
        }
    }

    public interface OnTimeZoneListUpdated {
        void onUpdate(TimeZoneList timeZoneList);
    }
}
