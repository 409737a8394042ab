package com.galteria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.galteria.bletestapp.ImageSharingService;
import com.galteria.bluetoothancs.AssetLoader;
import com.galteria.bluetoothancs.ImageProvider;
import com.galteria.bluetoothancs.StoreProvider;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.messages.Message;
import com.galteria.experiments.R;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.server.request.RequestsContract.Requests;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Registers the stand-ins of stubs/ (the companion app's providers and services) with
 * Robolectric, as the companion app would be installed beside this one.
 */
public final class StandIns {

    private StandIns() {
    }

    public static void register() {
        ProviderInfo store = new ProviderInfo();
        store.authority = String.join(";", StoreProvider.AUTHORITIES);
        Robolectric.buildContentProvider(StoreProvider.class).create(store);
        Application app = RuntimeEnvironment.getApplication();
        AssetLoader.install(app.getContentResolver());
        Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
        Intent images = new Intent().setClassName("com.galteria.bluetoothancs", ImageSharingService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(images, images.getComponent(),
                Robolectric.setupService(ImageSharingService.class).onBind(images));
    }

    /**
     * Puts rows into the stand-in store, as the companion app would hold them: one a line,
     * "<content URI> <JSON object of column values>" (a nested object is stored as its JSON
     * text); blank lines and lines starting with # are skipped.
     */
    public static void insertRows(File rows) throws Exception {
        for (String line : Files.readAllLines(rows.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            JSONObject columns = new JSONObject(line.substring(space + 1));
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = columns.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = columns.get(key);
                if (value instanceof Number) {
                    values.put(key, ((Number) value).longValue());
                } else {
                    values.put(key, value.toString());
                }
            }
            RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(line.substring(0, space)), values);
        }
    }

    /**
     * Starts the launcher and runs the main looper until the first look load has built the
     * pages, then lets their animations end.
     */
    public static ViewPagerActivity startHome() throws InterruptedException {
        // The watch itself: its serial (the unit id; Build.SERIAL as the watch's API 19-20 has it)
        // and its Bluetooth radio's address.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "M1W0001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:43:A8:23:10:F0");
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        View controlHub = activity.findViewById(R.id.control_hub);
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (controlHub.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The first load resolved Auto before the clock face had its clock (to Day); the clock's
        // first tick asks for the mode the clock gives (Night at night). Wait until that load is in.
        while (!lookLoaded(activity) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** Whether the activity's look load, of the mode it resolves now, has ended. */
    private static boolean lookLoaded(ViewPagerActivity activity) {
        return activity.getMode().equals(ReflectionHelpers.getField(activity, "mResolvedMode"))
                && ReflectionHelpers.getField(activity, "mLoadingTask") == null;
    }

    /** Runs the main looper a frame at a time until the condition holds, for up to 10 s: loaders and stores work on other threads. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Registers the stand-ins, puts in the paired watch's rows (the start's own) and starts the launcher. */
    public static ViewPagerActivity startPaired() throws Exception {
        register();
        insertRows(new File("src/test/resources/start/paired.rows"));
        return startHome();
    }

    /** Runs the main looper for that long, a frame at a time, drawing the window on the screen as the display does (the host draws none). */
    public static void frames(Activity activity, Canvas screen, long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(screen);
        }
    }

    /** The payloads of the requests queued for the phone or the watch, oldest first. */
    public static List<String> requests() {
        queued();
        List<String> result = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Requests.CONTENT_URI, new String[]{Requests.COLUMN_NAME_DATA}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                result.add(String.valueOf(Message.decode(cursor.getBlob(0)).getPayload()));
            }
        }
        return result;
    }

    /** The phone call actions queued for the phone, oldest first. */
    public static List<PhoneCallAction.Action> phoneRequests() {
        queued();
        List<PhoneCallAction.Action> actions = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Requests.CONTENT_URI, null, "type = ?", new String[]{"PhoneCallAction"}, "_id")) {
            while (cursor.moveToNext()) {
                Message message = Message.decode(cursor.getBlob(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_DATA)));
                actions.add(((PhoneCallAction) message.getPayload()).getAction());
            }
        }
        return actions;
    }

    /** Waits for the tasks that AsyncTask's serial executor holds: requests queued off the main thread, wedge drawing. */
    public static void queued() {
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        try {
            after.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
