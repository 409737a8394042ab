/*
 * Maps complication name strings to layout view ids and back, sets up the starting layout of the
 * complication fragments, and broadcasts requests to switch or dismiss one. resolveId and
 * resolveName are inverses over the same eight pairs. collectComplications rebuilds three
 * caller-owned sparse maps from the fragments the FragmentManager holds. Every fragment it finds
 * is hidden and recorded by id; then six are enabled in a fixed order, and the empty and pedometer
 * ones are disabled. The two send methods share one broadcast action and differ only in their
 * extras.
 */
package com.galteria.ui.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;

public class ComplicationUtils {
    public final static String COMPLICATION_NOTIFICATIONS = "complication.notifications";
    public final static String COMPLICATION_SCHEDULE = "complication.schedule";
    public final static String COMPLICATION_WEATHER = "complication.weather";
    public final static String COMPLICATION_ALARM = "complication.alarm";
    public final static String COMPLICATION_TIMER = "complication.timer";
    public final static String COMPLICATION_STOPWATCH = "complication.stopwatch";
    public final static String COMPLICATION_PEDOMETER = "complication.pedometer";
    public final static String COMPLICATION_EMPTY = "complication.empty";

    /**
     * These are the eight ids that collectComplications looks up; a fragment is recorded only if
     * its id is in this list.
     */
    private static final int[] ids = new int[]{
            R.id.complication_empty_id,
            R.id.complication_notifications_id,
            R.id.complication_schedule_id,
            R.id.complication_weather_id,
            R.id.complication_alarm_id,
            R.id.complication_timer_id,
            R.id.complication_stopwatch_id,
            R.id.complication_pedometer_id};

    @IdRes
    public static int resolveId(String id) {
        // An unknown name returns 0. A null name throws NullPointerException, because a switch on
        // a String calls hashCode.
        switch (id) {
            case COMPLICATION_EMPTY:
                return R.id.complication_empty_id;
            case COMPLICATION_NOTIFICATIONS:
                return R.id.complication_notifications_id;
            case COMPLICATION_SCHEDULE:
                return R.id.complication_schedule_id;
            case COMPLICATION_WEATHER:
                return R.id.complication_weather_id;
            case COMPLICATION_ALARM:
                return R.id.complication_alarm_id;
            case COMPLICATION_TIMER:
                return R.id.complication_timer_id;
            case COMPLICATION_STOPWATCH:
                return R.id.complication_stopwatch_id;
            case COMPLICATION_PEDOMETER:
                return R.id.complication_pedometer_id;
            default:
                return 0;
        }
    }

    public static String resolveName(@IdRes int id) {
        // An unknown id returns null, the counterpart of the 0 that resolveId returns for an
        // unknown name.
        return (id == R.id.complication_notifications_id) ? COMPLICATION_NOTIFICATIONS :
                (id == R.id.complication_schedule_id) ? COMPLICATION_SCHEDULE :
                        (id == R.id.complication_weather_id) ? COMPLICATION_WEATHER :
                                (id == R.id.complication_alarm_id) ? COMPLICATION_ALARM :
                                        (id == R.id.complication_timer_id) ? COMPLICATION_TIMER :
                                                (id == R.id.complication_stopwatch_id) ? COMPLICATION_STOPWATCH :
                                                        (id == R.id.complication_pedometer_id) ? COMPLICATION_PEDOMETER :
                                                                (id == R.id.complication_empty_id) ? COMPLICATION_EMPTY : null;
    }

    public static void collectComplications(FragmentManager fragmentManager, SparseArray<ComplicationFragment> complications, SparseIntArray active, SparseIntArray inactive) {
        // All three maps are cleared first, so no entries from an earlier call survive.
        complications.clear();
        active.clear();
        inactive.clear();
        for (int id : ids) {
            Fragment fragment = fragmentManager.findFragmentById(id);
            if (fragment instanceof ComplicationFragment) {
                View view = fragment.getView();
                assert view != null;
                // Every complication found starts hidden, whether or not it is enabled below.
                view.setVisibility(View.GONE);
                complications.put(id, (ComplicationFragment) fragment);
            }
        }
        int[] defaultActiveData = new int[]{
                R.id.complication_notifications_id,
                R.id.complication_schedule_id,
                R.id.complication_weather_id,
                R.id.complication_alarm_id,
                R.id.complication_timer_id,
                R.id.complication_stopwatch_id};
        // active maps display positions 0 to 5 to ids. complications.get returns null for an id
        // whose fragment was not found, so all six of these fragments must exist or the call
        // throws.
        for (int i = 0; i < defaultActiveData.length; i++) {
            active.put(i, defaultActiveData[i]);
            complications.get(defaultActiveData[i]).setComplicationEnabled(true);
        }
        // SparseIntArray keeps its keys sorted, so key 0 puts the empty complication first and
        // Integer.MAX_VALUE puts the pedometer last among inactive entries.
        inactive.put(0, R.id.complication_empty_id);
        inactive.put(Integer.MAX_VALUE, R.id.complication_pedometer_id);
        complications.get(R.id.complication_empty_id).setComplicationEnabled(false);
        complications.get(R.id.complication_pedometer_id).setComplicationEnabled(false);
    }

    public static void sendComplicationSwitchIntent(Context context, @IdRes int complicationId, boolean enableIfDisabled) {
        // The complication id and the enableIfDisabled flag travel as extras on the broadcast.
        Intent switchIntent = new Intent("switch_complication");
        switchIntent.putExtra("switch_complication_id", complicationId);
        switchIntent.putExtra("switch_complication_enable_if_disabled", enableIfDisabled);
        context.sendBroadcast(switchIntent);
    }

    public static void sendComplicationDismissIntent(Context context, @IdRes int complicationId) {
        // This uses the same action as the switch intent; only the boolean extra key differs,
        // which marks the request as a dismiss.
        Intent dismissIntent = new Intent("switch_complication");
        dismissIntent.putExtra("switch_complication_id", complicationId);
        dismissIntent.putExtra("switch_complication_enable_if_dismiss", true);
        context.sendBroadcast(dismissIntent);
    }
}
