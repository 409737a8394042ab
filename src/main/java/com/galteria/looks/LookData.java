/*
 * Keeps one LookAsset for each registered image file and fills it with bitmaps fetched through the
 * image sharing service for the context's current look and Day/Night mode. On the main thread,
 * updateMode either has a NameResolver on the background HandlerThread map every registered file
 * name to a content URI, or, when look and mode are unchanged, runs ReloadAssets over the URIs it
 * already has. After names resolve, ReloadAssets decodes each URI into its asset, and mLook, mMode
 * and mPath are replaced together on the main thread. request hands out assets by file name and
 * may queue a LoadBitmap for one of them. start must run before updateMode, request or
 * serviceReady, because they use the handlers it creates.
 */
package com.galteria.looks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.galteria.ImageSharingInterface;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.fragmentutils.LooksActivity;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves and loads the image assets of the current look, which will be injected into the views.
 */
public class LookData {
    /**
     * Values used for mMode and for the mode of loaded results. MODE_NEUTRAL marks a resolved path
     * that names neither Day nor Night. It is also mMode's starting value, which the mode switch
     * in updateMode never produces.
     */
    public static final int MODE_NEUTRAL = 0;
    public static final int MODE_DAY = 1;
    public static final int MODE_NIGHT = 2;
    static final boolean DEBUG = false;
    /**
     * Holds one LookAsset per registered id, created up front by registerItems and handed out by
     * request. ReloadAssets updates these same objects in place on the background thread, so a
     * view that holds an asset sees new bitmaps without asking again.
     */
    private final SparseArray<LookAsset> mLoadedAssets = new SparseArray<>();
    private WeakReference<LooksContext> mContextRef;
    /**
     * The next id given out by registerItems. Ids run from 0 in array order, and skipped
     * duplicates still use up a number.
     */
    private int mNextId = 0;
    /**
     * The look and mode whose URIs are in mPath. Both are written only on the main thread,
     * together with mPath, in onNamesResolved.
     */
    private String mLook;
    private int mMode;
    /**
     * Stores the {file name} to {item} mappings
     */
    private Map<String, Item> mFileToItemMap;
    /**
     * The resolved content URI per item id for mLook and mMode, or null until names have been
     * resolved once. Items whose file had no MIME type are absent.
     */
    private SparseArray<Uri> mPath;
    /**
     * Registered items keyed by id, with duplicate file names excluded. NameResolver builds the
     * list of names it sends to the service from this.
     */
    private SparseArray<Item> mRegisteredAssets;
    /**
     * Runs all name resolution and bitmap decoding. It is created in the constructor but started
     * only in start.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Bound to the main looper. Results are posted through it so that LookData's fields change
     * only on the main thread.
     */
    private Handler mMainHandler;
    /**
     * The callback of an updateMode that came before the image sharing service was bound.
     */
    private WhenDone mWaitingForService;

    /**
     * The context is held weakly, so every nested job checks for null before using it. Items are
     * registered here, but the background thread does not run until start.
     */
    public LookData(LooksContext context) {
        mContextRef = new WeakReference<>(context);
        registerItems();
        mBackgroundThread = new HandlerThread("Background handler");
    }

    /**
     * Must be called once before updateMode, request or serviceReady. getLooper waits until the
     * new thread has prepared its looper, so the background handler is bound to that thread.
     * Calling start a second time, including after stop, throws IllegalThreadStateException,
     * because a Thread can only be started once.
     */
    public void start() {
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Quits the background looper, which drops pending jobs. Later posts to mBackgroundHandler are
     * ignored, so their callbacks never run.
     */
    public void stop() {
        mBackgroundThread.quit();
    }

    /**
     * May be called from any thread, because it switches to the main thread before reading
     * mWaitingForService. If no update was waiting, it still runs updateMode with a null callback.
     */
    public void serviceReady() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                WhenDone whenDone = mWaitingForService;
                mWaitingForService = null;
                updateMode(whenDone);
            }
        });
    }

    /**
     * Resolves the asset names again if the look or mode has changed, otherwise reloads the bitmaps.
     * While the image sharing service is not available, it waits for serviceReady.
     */
    @MainThread
    public void updateMode(final WhenDone whenDone) {
        // Throws if the context has been garbage-collected.
        final LooksContext context = mContextRef.get();
        if (context == null) {
            throw new IllegalStateException("Invalid context!");
        }
        // While the service is unavailable nothing is scheduled; serviceReady runs this update then.
        if (context.getImageSharingService() != null) {
            final String look = context.getLook();
            final int mode;
            // Any mode string other than "Day" or "Night" maps to MODE_NIGHT. For example, "Dusk"
            // becomes MODE_NIGHT here.
            switch (context.getMode()) {
                case "Day":
                    mode = MODE_DAY;
                    break;
                case "Night":
                    mode = MODE_NIGHT;
                    break;
                default:
                    mode = MODE_NIGHT;
            }
            // mMode starts as MODE_NEUTRAL and the switch above never yields it, so the first
            // update made while the service is bound always resolves names.
            if (!Objects.equals(look, mLook) || mode != mMode) {
                final int requestedMode = mode;
                setModeImpl(new NameResolver.WhenDone() {
                    // Runs on the background thread straight after NameResolver, so canceled may
                    // reach whenDone on that thread. The mode is read again to detect a change
                    // made during resolution. An unknown string still maps to MODE_NIGHT but now
                    // carries an error. With "Dusk" both sides are MODE_NIGHT, so onNamesResolved
                    // receives the error, logs it and cancels, and the next update resolves again.
                    @Override
                    public void done(NameResolver loader, SparseArray<Uri> paths, RuntimeException error) {
                        int mode;
                        switch (context.getMode()) {
                            case "Day":
                                mode = MODE_DAY;
                                break;
                            case "Night":
                                mode = MODE_NIGHT;
                                break;
                            default:
                                mode = MODE_NIGHT;
                                error = new RuntimeException("LookData Mode must be either DAY or NIGHT!");
                        }
                        // Only the mode is compared again. Paths for a mode that is no longer
                        // current are dropped without touching mLook, mMode or mPath.
                        if (requestedMode != mode) {
                            // The mode changed while resolving
                            if (whenDone != null) {
                                whenDone.canceled(LookData.this);
                            }
                        } else {
                            onNamesResolved(paths, error, look, mode, whenDone);
                        }
                    }
                });
            } else {
                // Look and mode are unchanged, so the known URIs are applied again on the
                // background thread. mPath is non-null here because mLook and mMode change only
                // together with it. If setModeImpl clears the queue before this job starts,
                // whenDone is never called.
                mBackgroundHandler.post(new ReloadAssets(mContextRef, mLoadedAssets, mPath, new ReloadAssets.WhenDone() {
                    @Override
                    public void done(final ReloadAssets loader, SparseArray<LookAsset> assets, RuntimeException error) {
                        // done is posted to the main thread so that whenDone always runs there,
                        // whichever way the reload ended.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (whenDone != null) {
                                    if (loader.mCancel) {
                                        whenDone.canceled(LookData.this);
                                    } else {
                                        whenDone.done(LookData.this);
                                    }
                                }
                            }
                        });
                    }
                }));
            }
        } else {
            // Only the latest waiting callback is kept. One stored earlier is replaced and never
            // called.
            mWaitingForService = whenDone;
        }
    }

    /**
     * Injects an {@link LookAsset} to Views.
     * <p/>
     * Must be invoked on the main thread!
     *
     * @param resource the resource name for which to create {@link LookAsset}.
     * @return the asset, or <code>null</code> if the resource is not registered
     */
    @MainThread
    public LookAsset request(String resource) {
        // The lookup is by the exact registered file name, for example "music_bg.png". Anything
        // unregistered returns null.
        Item item = mFileToItemMap.get(resource);
        if (item == null) {
            return null;
        }
        LookAsset asset = mLoadedAssets.get(item.id);
        // When no asset exists for the id, one is created and stored so that later requests share
        // it.
        if (asset == null) {
            asset = new LookAsset(item.id, item.resource);
            mLoadedAssets.put(item.id, asset);
            if (mPath != null) {
                // We already have URIs. If not, the asset is loaded once the names are resolved.
                asset.loading = true;
                // The job captures mLook and mMode as they are now, so onItemLoaded can drop the
                // bitmap if either has changed by the time the bitmap arrives. mPath.get returns
                // null for an item whose file had no MIME type.
                mBackgroundHandler.post(
                        new LoadBitmap(mContextRef, item, mLook, mMode, mPath.get(item.id),
                                new LoadBitmap.WhenDone() {
                                    @Override
                                    public void done(LoadBitmap loader, Item item, String look, int mode, Bitmap result, RuntimeException error) {
                                        onItemLoaded(loader, item, look, mode, result, error);
                                    }
                                }));
            }
        }
        return asset;
    }

    /**
     * Removes every job still queued on the background thread, including pending resolutions,
     * reloads and single loads for the old state. It then puts the new NameResolver first, so it
     * runs as soon as the current job finishes. A job already running is not interrupted. Any
     * exception, such as the null handler before start, is rethrown wrapped.
     */
    private void setModeImpl(final NameResolver.WhenDone callback) {
        try {
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mBackgroundHandler.postAtFrontOfQueue(new NameResolver(mContextRef, mRegisteredAssets, callback));
        } catch (Exception e) {
            throw new RuntimeException("Error trying to resolve names", e);
        }
    }

    /**
     * Called on the background thread from the NameResolver callback. An error, or null paths
     * (which NameResolver reports when cancelled), ends in canceled and leaves mLook, mMode and
     * mPath unchanged.
     */
    private void onNamesResolved(SparseArray<Uri> paths, RuntimeException error, final String look, final int mode, final WhenDone callback) {
        if (error != null) {
            ALog.e("LookData error resolving names", error);
            LooksContext context = mContextRef.get();
            if (context != null) {
                // A DeadObjectException cause means the service's binder died, so the service is
                // restarted instead of the error being logged to analytics. The other branch
                // assumes the context is a LooksActivity in order to get its ContentResolver.
                if (error.getCause() instanceof DeadObjectException) {
                    context.restartImageSharingService();
                } else {
                    // Let's record this error
                    AnalyticsLog.logError(
                            System.currentTimeMillis(),
                            CurrentDevice.getSoftwareVersion(),
                            error,
                            ((LooksActivity) context).getContentResolver()
                    );
                }
            }
            if (callback != null) {
                callback.canceled(this);
            }
        } else if (paths == null) {
            if (callback != null) {
                callback.canceled(this);
            }
        } else {
            // Set on the main thread, where they are read, before the callback below runs there.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLook = look;
                    mMode = mode;
                    mPath = paths;
                }
            });
            // Run directly rather than posted, so the reload happens at once on this background
            // thread, ahead of anything queued, against the newly resolved paths.
            new ReloadAssets(mContextRef, mLoadedAssets, paths, new ReloadAssets.WhenDone() {
                @Override
                public void done(final ReloadAssets loader, SparseArray<LookAsset> assets, RuntimeException error) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                if (loader.mCancel) {
                                    callback.canceled(LookData.this);
                                } else {
                                    callback.done(LookData.this);
                                }
                            }
                        }
                    });
                }
            }).run();
        }
    }


    /**
     * Called on the background thread by LoadBitmap. It switches to the main thread before reading
     * mLook, mMode or the assets.
     */
    private void onItemLoaded(LoadBitmap loader, final Item item, final String look, final int mode, Bitmap result, final RuntimeException error) {
        // Posted because mLook, mMode and the assets are read on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A result is applied only if its look is still mLook and its mode equals mMode or
                // is MODE_NEUTRAL. For example, with mMode at MODE_NIGHT, a URI whose path
                // contains "Day" is dropped, while one naming neither is kept. The tag passed on
                // is "Day" for MODE_DAY and "Night" otherwise, so MODE_NEUTRAL is tagged "Night".
                if (error != null) {
                    ALog.e("LookData error loading '%s'", error, item.resource);
                } else if (Objects.equals(look, mLook) && (mode == mMode || mode == MODE_NEUTRAL)) {
                    LookAsset asset = mLoadedAssets.get(item.id);
                    if (result == null) {
                        ALog.d("LookData cannot be loaded '%s' as '%s'", asset.name, asset.mResolvedName);
                    } else {
                        // The full URI string becomes the asset's resolved name, which
                        // ReloadAssets later compares to decide whether to skip decoding.
                        asset.setBitmap(result, loader.path.toString(), look, mode == MODE_DAY ? "Day" : "Night");
                    }
                }
            }
        });
    }

    /**
     * Ids follow array position. A repeated file name, such as "icon_notification_sun_cloud.png",
     * which appears twice, keeps its first id, and the later id stays unused. Each kept item gets
     * its LookAsset immediately, so request finds one for every registered name.
     */
    private void registerItems() {
        Item[] all = new Item[]{
                new Item(mNextId++, "overview_focus_lens.png"),
                new Item(mNextId++, "action_bg_left.png"),
                new Item(mNextId++, "action_bg_right.png"),
                new Item(mNextId++, "analog_clock_bg.png"),
                new Item(mNextId++, "analog_clock_hand_second.png"),
                new Item(mNextId++, "analog_clock_hand_minute.png"),
                new Item(mNextId++, "analog_clock_hand_hour.png"),
                new Item(mNextId++, "analog_clock_notification_0.png"),
                new Item(mNextId++, "analog_clock_notification_1.png"),
                new Item(mNextId++, "analog_clock_notification_2.png"),
                new Item(mNextId++, "analog_clock_notification_3.png"),
                new Item(mNextId++, "analog_clock_notification_4.png"),
                new Item(mNextId++, "analog_clock_notification_5.png"),
                new Item(mNextId++, "analog_clock_notification_6.png"),
                new Item(mNextId++, "analog_clock_notification_7.png"),
                new Item(mNextId++, "analog_clock_notification_8.png"),
                new Item(mNextId++, "analog_clock_notification_9.png"),
                new Item(mNextId++, "analog_clock_notification_mask.png"),
                new Item(mNextId++, "analog_clock_indexes.png"),
                new Item(mNextId++, "analog_clock_shadow.png"),
                new Item(mNextId++, "analog_clock_branding.png"),
                new Item(mNextId++, "analog_alarm_hand_hour.png"),
                new Item(mNextId++, "analog_alarm_hand_minute.png"),
                new Item(mNextId++, "digital_clock_branding.png"),
                new Item(mNextId++, "complication_label_bg.png"),
                new Item(mNextId++, "navigation_arrow_up.png"),
                new Item(mNextId++, "navigation_arrow_down.png"),
                new Item(mNextId++, "navigation_arrow_left.png"),
                new Item(mNextId++, "navigation_arrow_right.png"),
                new Item(mNextId++, "weather_icon_disconnected_off.png"),
                new Item(mNextId++, "weather_icon_disconnected_on.png"),
                new Item(mNextId++, "weather_icon_fog_off.png"),
                new Item(mNextId++, "weather_icon_fog_on.png"),
                new Item(mNextId++, "weather_icon_lightning_off.png"),
                new Item(mNextId++, "weather_icon_lightning_on.png"),
                new Item(mNextId++, "weather_icon_moon_cloud_off.png"),
                new Item(mNextId++, "weather_icon_moon_cloud_on.png"),
                new Item(mNextId++, "navigation_circle_left.png"),
                new Item(mNextId++, "navigation_circle_right.png"),
                new Item(mNextId++, "navigation_circle_straight.png"),
                new Item(mNextId++, "navigation_exit_left.png"),
                new Item(mNextId++, "navigation_exit_right.png"),
                new Item(mNextId++, "navigation_fork_left.png"),
                new Item(mNextId++, "navigation_fork_right.png"),
                new Item(mNextId++, "navigation_merge_left.png"),
                new Item(mNextId++, "navigation_merge_right.png"),
                new Item(mNextId++, "navigation_slight_left.png"),
                new Item(mNextId++, "navigation_slight_right.png"),
                new Item(mNextId++, "navigation_straight.png"),
                new Item(mNextId++, "navigation_turn_left.png"),
                new Item(mNextId++, "navigation_turn_right.png"),
                new Item(mNextId++, "navigation_uturn.png"),
                new Item(mNextId++, "navigation_bg.png"),
                new Item(mNextId++, "weather_icon_cloud_off.png"),
                new Item(mNextId++, "weather_icon_cloud_on.png"),
                new Item(mNextId++, "weather_icon_moon_off.png"),
                new Item(mNextId++, "weather_icon_moon_on.png"),
                new Item(mNextId++, "weather_icon_rain_off.png"),
                new Item(mNextId++, "weather_icon_rain_on.png"),
                new Item(mNextId++, "weather_icon_sleet_off.png"),
                new Item(mNextId++, "weather_icon_sleet_on.png"),
                new Item(mNextId++, "weather_icon_snow_off.png"),
                new Item(mNextId++, "weather_icon_snow_on.png"),
                new Item(mNextId++, "weather_icon_sun_cloud_off.png"),
                new Item(mNextId++, "weather_icon_sun_cloud_on.png"),
                new Item(mNextId++, "weather_icon_sun_off.png"),
                new Item(mNextId++, "weather_icon_sun_on.png"),
                new Item(mNextId++, "weather_icon_wind_off.png"),
                new Item(mNextId++, "weather_icon_wind_on.png"),
                new Item(mNextId++, "weather_quadrants.png"),
                new Item(mNextId++, "schedule_active.png"),
                new Item(mNextId++, "schedule_inactive.png"),
                new Item(mNextId++, "schedule_mask.png"),
                new Item(mNextId++, "icon_setting_bluetooth.png"),
                new Item(mNextId++, "icon_setting_brightness.png"),
                new Item(mNextId++, "icon_setting_dnd.png"),
                new Item(mNextId++, "icon_setting_voice.png"),
                new Item(mNextId++, "icon_setting_mode.png"),
                new Item(mNextId++, "icon_setting_new_pairing.png"),
                new Item(mNextId++, "icon_setting_rotate.png"),
                new Item(mNextId++, "icon_setting_tap.png"),
                new Item(mNextId++, "icon_setting_format.png"),
                new Item(mNextId++, "icon_setting_restart.png"),
                new Item(mNextId++, "icon_setting_about.png"),
                new Item(mNextId++, "icon_notification_calendar.png"),
                new Item(mNextId++, "icon_notification_incoming_call.png"),
                new Item(mNextId++, "icon_notification_missed_call.png"),
                new Item(mNextId++, "icon_notification_voicemail.png"),
                new Item(mNextId++, "icon_notification_social.png"),
                new Item(mNextId++, "icon_notification_schedule.png"),
                new Item(mNextId++, "icon_notification_email.png"),
                new Item(mNextId++, "icon_notification_news.png"),
                new Item(mNextId++, "icon_notification_health.png"),
                new Item(mNextId++, "icon_notification_finance.png"),
                new Item(mNextId++, "icon_notification_location.png"),
                new Item(mNextId++, "icon_notification_entertainment.png"),
                new Item(mNextId++, "icon_notification_messaging.png"),
                new Item(mNextId++, "icon_notification_olio.png"),
                new Item(mNextId++, "icon_notification_sun_cloud.png"),
                new Item(mNextId++, "icon_notification_timer.png"),
                new Item(mNextId++, "icon_notification_alarm.png"),
                new Item(mNextId++, "icon_notification_stopwatch.png"),
                new Item(mNextId++, "icon_notification_reminder.png"),
                new Item(mNextId++, "icon_notification_other.png"),
                new Item(mNextId++, "icon_notification_disconnected.png"),
                new Item(mNextId++, "icon_notification_cloud.png"),
                new Item(mNextId++, "icon_notification_fog.png"),
                new Item(mNextId++, "icon_notification_lightning.png"),
                new Item(mNextId++, "icon_notification_moon.png"),
                new Item(mNextId++, "icon_notification_moon_cloud.png"),
                new Item(mNextId++, "icon_notification_rain.png"),
                new Item(mNextId++, "icon_notification_sleet.png"),
                new Item(mNextId++, "icon_notification_snow.png"),
                new Item(mNextId++, "icon_notification_sun.png"),
                new Item(mNextId++, "icon_notification_sun_cloud.png"),
                new Item(mNextId++, "icon_notification_wind.png"),
                new Item(mNextId++, "icon_setting_temperature.png"),
                new Item(mNextId++, "button1_off.9.png"),
                new Item(mNextId++, "button1_on.9.png"),
                new Item(mNextId++, "button2_off.9.png"),
                new Item(mNextId++, "button2_on.9.png"),
                new Item(mNextId++, "button3_off.9.png"),
                new Item(mNextId++, "button3_on.9.png"),
                new Item(mNextId++, "button4_off.9.png"),
                new Item(mNextId++, "button4_on.9.png"),
                new Item(mNextId++, "button5_off.9.png"),
                new Item(mNextId++, "button5_on.9.png"),
                new Item(mNextId++, "button6_off.9.png"),
                new Item(mNextId++, "button6_on.9.png"),
                new Item(mNextId++, "music_bg.png"),
                new Item(mNextId++, "music_fg.png"),
                new Item(mNextId++, "music_volume.png"),
                new Item(mNextId++, "music_progress_empty.png"),
                new Item(mNextId++, "music_progress_filled.png"),
                new Item(mNextId++, "music_progress_paused.png"),
                new Item(mNextId++, "music_paused.png"),
                new Item(mNextId++, "icon_info_battery_charging.png"),
                new Item(mNextId++, "icon_info_battery_discharging.png"),
                new Item(mNextId++, "icon_info_battery_full.png"),
                new Item(mNextId++, "icon_info_battery_low.png"),
                new Item(mNextId++, "icon_info_battery_outline.png"),
                new Item(mNextId++, "icon_info_battery_charging_symbol.png"),

                new Item(mNextId++, "icon_info_bluetooth_on.png"),
                new Item(mNextId++, "icon_info_bluetooth_off.png"),
                new Item(mNextId++, "icon_info_bluetooth_connected.png"),
                new Item(mNextId++, "icon_info_dnd.png"),
                new Item(mNextId++, "call_bg.png"),
                new Item(mNextId++, "call_action_left.png"),
                new Item(mNextId++, "call_action_right.png"),
                new Item(mNextId++, "call_rings.png"),
                new Item(mNextId++, "alarm_set_off.png"),
                new Item(mNextId++, "alarm_set_on.png"),
                new Item(mNextId++, "charging_bg_1.png"),
                new Item(mNextId++, "charging_bg_2.png"),
                new Item(mNextId++, "charging_bg_3.png"),
                new Item(mNextId++, "charging_empty.png"),
                new Item(mNextId++, "charging_filling_low.png"),
                new Item(mNextId++, "charging_filling.png"),
                new Item(mNextId++, "charging_full.png"),
                new Item(mNextId++, "digital_alarm_mask.png"),
                new Item(mNextId++, "icon_info_download.png"),
                new Item(mNextId++, "icon_info_download_paused.png"),
                new Item(mNextId++, "voice_bg.png"),
                new Item(mNextId++, "voice_icon.png"),
                new Item(mNextId++, "voice_rings.png"),
                new Item(mNextId++, "voice_rings_glow.png")
        };

        mFileToItemMap = new HashMap<>();
        mRegisteredAssets = new SparseArray<>();
        for (Item item : all) {
            Item existing = mFileToItemMap.get(item.resource);
            // Duplicate file names are registered only once
            if (existing == null) {
                mRegisteredAssets.put(item.id, item);
                mFileToItemMap.put(item.resource, item);
                LookAsset asset = new LookAsset(item.id, item.resource);
                mLoadedAssets.put(item.id, asset);
            }
        }
    }

    private static String extractLook(String path) {
        return path.substring(0, path.indexOf("/", path.indexOf("content://") + "content://".length()));
    }

    /**
     * Uses case-sensitive substring checks, and Day wins over Night. "/x/Day/a.png" gives
     * MODE_DAY, "/x/Night/a.png" gives MODE_NIGHT and "/x/a.png" gives MODE_NEUTRAL.
     */
    private static int extractMode(String resolvedName) {
        return (resolvedName.contains("Day") ? MODE_DAY : resolvedName.contains("Night") ? MODE_NIGHT : MODE_NEUTRAL);
    }

    private static String extractModeTag(String resolvedName) {
        return resolvedName.contains("Day") ? "Day" : "Night";
    }

    /**
     * A missing file shows up as an IOException from openInputStream and is rethrown as a
     * RuntimeException. An undecodable stream instead makes BitmapFactory.decodeStream return
     * null, so callers must handle both outcomes.
     */
    private static Bitmap loadImage(ContentResolver resolver, Uri uri) {
        Bitmap bitmap;
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(
                    String.format("File not found: %s. Make sure the current version of AssetLoader has been run on this device.", uri.toString()), e);
        }
        return bitmap;
    }

    /**
     * Lets lint restrict int parameters to the three mode values. It is kept in source only.
     */
    @IntDef({MODE_NEUTRAL, MODE_DAY, MODE_NIGHT})
    @Retention(RetentionPolicy.SOURCE)
    @interface Mode {
    }

    /**
     * Pairs a registered file name with its id. The id is the key shared by mRegisteredAssets,
     * mLoadedAssets and mPath.
     */
    static class Item {
        public final int id;
        public final String resource;

        Item(int id, String resource) {
            this.id = id;
            this.resource = resource;
        }
    }

    /**
     * done is always delivered on the main thread. canceled can arrive on the main thread or the
     * background thread, depending on where the update stopped.
     */
    public interface WhenDone {
        void canceled(LookData loader);

        void done(LookData loader);
    }


    /**
     * A background job that decodes one asset's bitmap from its URI and reports it with the look
     * and mode it belongs to.
     */
    private static class LoadBitmap implements Runnable {
        final Item item;
        final Uri path;
        final WhenDone callback;
        final String look;
        final int mode;
        private final ContentResolver resolver;
        Bitmap result;
        /**
         * Set by cancel and checked only when run starts.
         */
        boolean mCancel;
        private final WeakReference<LooksContext> mContextRef;

        /**
         * Gets the ContentResolver now, on the caller's thread, so the LooksContext must still be
         * reachable and must be a Context at construction.
         */
        public LoadBitmap(WeakReference<LooksContext> contextRef, Item item, String look, int mode, Uri path, WhenDone callback) {
            mContextRef = contextRef;
            this.item = item;
            this.look = look;
            this.mode = mode;
            this.path = path;
            this.callback = callback;
            final Context context = (Context) contextRef.get();
            resolver = context.getContentResolver();
        }

        public void cancel() {
            mCancel = true;
        }

        @Override
        @WorkerThread
        public void run() {
            // A missing context or a cancel is reported as an IllegalStateException with the
            // requested mode.
            LooksContext context = mContextRef.get();
            if (context == null) {
                callback.done(this, item, look, this.mode, null, new IllegalStateException());
            } else if (mCancel) {
                callback.done(this, item, look, this.mode, null, new IllegalStateException());
            } else {
                try {
                    result = loadImage(resolver, path);
                } catch (Exception e) {
                    ALog.e("LookData exception while loading image '%s", e, item.resource);
                    // Returning here skips the callback, so onItemLoaded never hears about this
                    // item.
                    return;
                }
                // On success the mode comes from the URI's path rather than from the request. This
                // is what lets onItemLoaded reject a bitmap that was resolved for the other mode.
                int mode = extractMode(path.getPath());
                callback.done(this, item, look, mode, result, null);
            }
        }

        interface WhenDone {
            @WorkerThread
            void done(LoadBitmap loader, Item item, String look, int mode, Bitmap result, RuntimeException error);
        }
    }

    /**
     * A background job that asks the image sharing service for content URIs for every registered
     * file name under the context's current look and mode, and reports them as id-to-URI pairs.
     */
    private static class NameResolver implements Runnable {
        final WhenDone callback;
        final SparseArray<Uri> results;
        private final ArrayMap<String, Item> mAssetNameToItem;
        private final WeakReference<LooksContext> mContextRef;
        private boolean mCancel;

        /**
         * The ArrayMap is used to map the names the service returns back to their items.
         */
        public NameResolver(WeakReference<LooksContext> contextRef, SparseArray<Item> assets, WhenDone callback) {
            this.callback = callback;
            results = new SparseArray<>(assets.size());
            mContextRef = contextRef;
            mAssetNameToItem = new ArrayMap<>();
            for (int i = 0, count = assets.size(); i < count; i++) {
                Item item = assets.valueAt(i);
                mAssetNameToItem.put(item.resource, item);
            }
        }

        public void cancel() {
            mCancel = true;
        }

        @Override
        @WorkerThread
        public void run() {
            // A missing context and an unbound service both report ServiceNotReady. A cancel
            // reports neither paths nor an error, which onNamesResolved treats as canceled.
            LooksContext context = mContextRef.get();
            if (context == null) {
                callback.done(this, null, new ServiceNotReady());
            } else if (mCancel) {
                callback.done(this, null, null);
            } else {
                ImageSharingInterface service = (ImageSharingInterface) context.getImageSharingService();
                if (service == null) {
                    callback.done(this, null, new ServiceNotReady());
                } else {
                    try {
                        // Look and mode are read again here, on the background thread, so they can
                        // differ from the values updateMode compared.
                        String look = context.getLook();
                        String mode = context.getMode();
                        // This is a blocking binder call, so mCancel is checked again afterwards.
                        // A RemoteException, including the DeadObjectException raised when the
                        // service process has died, is wrapped so that onNamesResolved can inspect
                        // its cause.
                        Intent result = service.getImagesUri(look, mode, collectImageNames());
                        if (mCancel) {
                            callback.done(this, null, null);
                        } else {
                            onNameResolveFinish(result);
                        }
                    } catch (RemoteException e) {
                        callback.done(this, null, new RuntimeException(e));
                    }
                }
            }
        }

        /**
         * Expects two parallel arrays in the returned Intent, with names and URIs at matching
         * indexes. System.arraycopy checks element types at run time, so an entry that is not a
         * Uri throws ArrayStoreException. If the context is gone, no callback is made at all.
         */
        private void onNameResolveFinish(Intent result) {
            // Resolved string names
            String[] assetNames = result.getStringArrayExtra("image_identifiers");
            // Resolved Content URIs
            Parcelable[] parcelables = result.getParcelableArrayExtra("image_uris");
            Uri[] uris = new Uri[parcelables.length];
            System.arraycopy(parcelables, 0, uris, 0, parcelables.length);
            LooksContext context = mContextRef.get();

            if (context != null) {
                collectNamesAndUris((Context) context, assetNames, uris);
                callback.done(this, results, null);
            }
        }

        /**
         * Pairs names and URIs by index. A URI with a null MIME type is left out of results, so
         * ReloadAssets skips that id. Every returned name must be one sent by collectImageNames,
         * because its item is used without a null check.
         */
        private void collectNamesAndUris(Context context, String[] assetNames, Uri[] uris) {
            ContentResolver resolver = context.getContentResolver();

            for (int i = 0, count = assetNames.length; i < count && !mCancel; i++) {
                Uri uri = uris[i];
                if (uri != null) {
                    // We have Uri for the asset
                    String type = resolver.getType(uri);
                    if (type == null) {
                        // No MIME type means the file is not available
                        ALog.e(String.format("File not found: %s. Make sure the current version of AssetLoader has been run on this device.", uri.toString()));
                    } else {
                        Item item = mAssetNameToItem.get(assetNames[i]);
                        results.put(item.id, uri);
                    }
                } else {
                    ALog.e("Asset item is null!");
                }
            }
        }

        /**
         * Names come out in ArrayMap key order, not registration order. A cancel cuts the list
         * short.
         */
        private List<String> collectImageNames() {
            int count = mAssetNameToItem.size();
            final ArrayList<String> assetNames = new ArrayList<>(count);
            for (int i = 0; i < count && !mCancel; i++) {
                String key = mAssetNameToItem.keyAt(i);
                assetNames.add(key);
            }
            return assetNames;
        }

        // Callback when all the names are resolved and Uris loaded
        interface WhenDone {
            @WorkerThread
            void done(NameResolver loader, SparseArray<Uri> paths, RuntimeException error);
        }

        /**
         * The error reported when the context is gone or the service is not bound at the moment
         * the job runs.
         */
        static class ServiceNotReady extends RuntimeException {

            ServiceNotReady() {
                super("Service is Not Ready!");
            }
        }

    }

    /**
     * A background job that walks every asset and applies the bitmap for its URI in paths. It
     * reuses a loaded bitmap when the URI has not changed.
     */
    private static class ReloadAssets implements Runnable {
        final SparseArray<LookAsset> assets;
        final SparseArray<Uri> paths;
        final WhenDone callback;
        boolean mCancel;
        private final ContentResolver resolver;
        private final WeakReference<LooksContext> mContextRef;


        /**
         * As with LoadBitmap, the context must be reachable and must be a Context at construction.
         * The caller passes the live mLoadedAssets, so bitmaps are set on the same objects that
         * views hold.
         */
        public ReloadAssets(WeakReference<LooksContext> contextRef, SparseArray<LookAsset> assets, SparseArray<Uri> paths, WhenDone callback) {
            mContextRef = contextRef;
            this.assets = assets;
            this.paths = paths;
            this.callback = callback;
            final Context context = (Context) contextRef.get();
            resolver = context.getContentResolver();
        }

        public void cancel() {
            mCancel = true;
        }

        @Override
        @WorkerThread
        public void run() {
            final LooksContext context = mContextRef.get();
            if (context == null) {
                callback.done(this, assets, new IllegalStateException());
            } else if (mCancel) {
                callback.done(this, null, null);
            } else {
                // A decode exception or a null bitmap leaves that asset as it was and moves on to
                // the next, so one bad file does not stop the rest.
                for (int i = 0, count = assets.size(); i < count; i++) {
                    if (mCancel) {
                        callback.done(this, null, null);
                    }
                    LookAsset lookAsset = assets.valueAt(i);
                    Uri uri = paths.get(lookAsset.id);
                    if (uri == null) {
                        // The file is missing, so the asset keeps whatever bitmap it already had.
                        continue;
                    }
                    String resolvedName = uri.toString();
                    if (Objects.equals(lookAsset.mResolvedName, resolvedName) && lookAsset.mBitmap != null) {
                        // It is already loaded
                        lookAsset.setBitmap(lookAsset.mBitmap, resolvedName, lookAsset.mLook, lookAsset.mModeTag);
                    } else {
                        Bitmap bitmap;
                        try {
                            bitmap = loadImage(resolver, uri);
                        } catch (Exception e) {
                            ALog.e("LookData exception while loading image '%s", e, resolvedName);
                            continue;
                        }
                        if (bitmap == null) {
                            ALog.e("LookData not loaded '%s' as '%s'", lookAsset.name, resolvedName);
                        } else {
                            String mode = extractModeTag(resolvedName);
                            String look = extractLook(resolvedName);
                            lookAsset.setBitmap(bitmap, resolvedName, look, mode);
                        }
                    }

                }
                // Reported with a null error even if some assets failed. Those failures appear
                // only in the log.
                callback.done(this, assets, null);
            }
        }

        /**
         * Invoked on whichever thread ran the job. That is the background thread for both posted
         * and directly run reloads in this class.
         */
        interface WhenDone {
            @WorkerThread
            void done(ReloadAssets loader, SparseArray<LookAsset> assets, RuntimeException error);
        }

    }
}
