package com.galteria.looks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galteria.StandIns;
import com.galteria.bletestapp.ImageSharingService;
import com.galteria.bluetoothancs.ImageProvider;
import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.experiments.R;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.fragmentutils.LooksActivity;
import com.galteria.olios.model.record.DataRecords;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LooksTest {

    public static class Host extends LooksActivity {
        /**
         * Counts initView calls; a value above zero is the tests' sign that the first load of
         * looks has finished.
         */
        int mInitViews;

        @Override
        public void initView() {
            mInitViews++;
        }
    }

    /**
     * Accumulates changedMode with OR, so once true it stays true until a test clears it; tests
     * clear it just before the change they want to detect.
     */
    private boolean mModeChanged;
    private final LooksContext.OnLooksUpdated mListener = new LooksContext.OnLooksUpdated() {
        @Override
        public void onLooksChanged(LooksContext context, boolean changedLook, boolean changedMode, boolean changedFormat) {
            mModeChanged |= changedMode;
        }
    };

    @Before
    public void setUp() {
        StandIns.register();
        // Day, whatever the clock says.
        ContentValues day = new ContentValues();
        day.put(LooksContract.CurrentLook.COLUMN_NAME_MODE, "Day");
        RuntimeEnvironment.getApplication().getContentResolver().update(LooksContract.CurrentLook.CONTENT_URI, day, null, null);
    }

    @Test
    public void firstLoadDeliversImagesAndAttributesThenBuildsTheView() {
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        final AssetDependency clock = new AssetDependency(new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
            }
        }, "analog_clock_bg.png", "analog_clock_hand_hour.png");
        // requestAll starts loading both images, and the wait needs both conditions: the first
        // initView and both images loaded.
        clock.requestAll(host);
        waitFor(() -> host.mInitViews > 0 && clock.isFullyLoaded());

        // initView ran exactly once, even though waitFor may have idled many times after it.
        assertEquals(1, host.mInitViews);
        // The loaded background is a decoded bitmap 320 px wide.
        assertEquals(320, clock.get("analog_clock_bg.png").asBitmap().getWidth());
        assertNotNull(host.getCurrentLookValueForAttr(LooksContract.Looks.STOPWATCH));

        // Disposed and requested again, as a view that comes back: the loaded images fill it again.
        clock.disposeImages();
        assertNull(clock.get("analog_clock_bg.png"));
        clock.requestAll(host);
        // There is no waitFor here, so the second requestAll must fill the dependency before it
        // returns.
        assertTrue(clock.isFullyLoaded());
    }

    /** The companion app's images with one file missing on the watch. */
    public static class OneImageMissing extends ImageProvider {
        @Override
        public String getType(Uri uri) {
            // Returning null for voice_icon.png makes that one file look absent; every other URI
            // gets the parent's type.
            return uri.getLastPathSegment().equals("voice_icon.png") ? null : super.getType(uri);
        }
    }

    @Test
    public void aMissingImageFileLeavesTheOthersToLoad() {
        // Registered under ImageProvider's authority before the Host starts, so the Host's image
        // loads go through this provider.
        Robolectric.setupContentProvider(OneImageMissing.class, ImageProvider.AUTHORITY);
        Host host = start();
        // start returned, so the first load finished despite the missing file, and the background
        // still resolves to a bitmap.
        assertNotNull(host.requestImages(new String[]{"analog_clock_bg.png"}).valueAt(0).asBitmap());
    }

    @Test
    public void modeChangeReloadsTheNightImages() {
        Host host = start();
        host.registerForLooksUpdates(mListener);
        // Cleared after registering, so only a callback caused by the setMode below lets the wait
        // pass.
        mModeChanged = false;
        // The same asset object is kept, so it can be checked after the switch; dayBitmap holds
        // the bitmap it had in Day mode.
        LookAsset bg = host.requestImages(new String[]{"analog_clock_bg.png"}).valueAt(0);
        Bitmap dayBitmap = bg.asBitmap();

        host.setMode("Night");
        waitFor(() -> mModeChanged);

        assertEquals("Night", bg.mModeTag);
        // The asset is updated in place: its mode tag becomes Night and it holds a different
        // Bitmap object.
        assertNotSame(dayBitmap, bg.asBitmap());
    }

    @Test
    public void aListenerMayRegisterAnotherWhenCalled() {
        final Host host = start();
        // The flag is an array so the lambdas can read it after the test flips it.
        final boolean[] changing = {false};
        List<LooksContext.OnLooksUpdated> registering = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each of the two listeners registers mListener when it is called while the flag is
            // set, so registration happens during the dispatch of the mode change.
            registering.add((context, changedLook, changedMode, changedFormat) -> {
                if (changing[0]) {
                    host.registerForLooksUpdates(mListener);
                }
            });
            // Registered while the flag is still false, so these registrations add nothing
            // further.
            host.registerForLooksUpdates(registering.get(i));
        }
        mModeChanged = false;
        changing[0] = true;

        host.setMode("Night");
        // Passes once mListener, which was added from inside a callback, reports a mode change; an
        // exception thrown by the nested registration would fail the test instead.
        waitFor(() -> mModeChanged);
    }

    @Test
    public void anEmptyCurrentLookStartsOnTheDefaultLook() {
        // Deleting every current look row leaves no stored look, so the Host must fall back to
        // Model1_Steel.
        RuntimeEnvironment.getApplication().getContentResolver().delete(LooksContract.CurrentLook.CONTENT_URI, null, null);
        assertEquals("Model1_Steel", start().getLook());
    }

    @Test
    public void aListenerGoneBeforeTheFirstLoadIsNotCalledByIt() {
        // Only create runs here, so the listener is added and removed before the activity is
        // started and resumed.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).create();
        final Host host = controller.get();
        host.registerForLooksUpdates(mListener);
        host.unregisterForLooksUpdates(mListener);
        controller.start().resume();
        waitFor(() -> host.mInitViews > 0);
        // One more idle runs anything posted by the end of the load before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh test instance starts with the flag false, so any call carrying a mode change
        // would show up here.
        assertFalse(mModeChanged);
    }

    @Test
    public void buttonImagesAreNinePatches() {
        Host host = start();
        LookAsset button = host.requestImages(new String[]{"button1_on.9.png"}).valueAt(0);

        Rect padding = new Rect();
        // getPadding returns true only when the drawable has padding; the button's nine-patch is
        // expected to give 12, 8, 12, 8.
        assertTrue(button.asNinepatch(host.getResources()).getPadding(padding));
        assertEquals(new Rect(12, 8, 12, 8), padding);
    }

    @Test
    public void firstLoadWaitsForALateImageService() {
        Intent images = new Intent().setClassName("com.galteria.bluetoothancs", ImageSharingService.class.getName());
        // The real service's binder is kept aside for later.
        IBinder binder = Robolectric.setupService(ImageSharingService.class).onBind(images);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Binding first yields a null binder, so the image service is not there when the Host
        // starts.
        app.setComponentNameAndServiceForBindServiceForIntent(images, images.getComponent(), null);
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        // THREAD_POOL_EXECUTOR is declared as an Executor; the cast exposes getActiveCount.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Only a known look and no running AsyncTask are awaited here; initView is awaited only
        // after the binder is supplied.
        waitFor(() -> host.getLook() != null && tasks.getActiveCount() == 0);
        // A dependency given up while its images are still to come hears nothing of them.
        AssetDependency early = new AssetDependency(new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
            }
        }, "analog_clock_bg.png");
        early.requestAll(host);
        early.disposeImages();

        // Binding now yields the real binder, and restartImageSharingService makes the host bind
        // again.
        app.setComponentNameAndServiceForBindServiceForIntent(images, images.getComponent(), binder);
        host.restartImageSharingService();
        waitFor(() -> host.mInitViews > 0);
        assertNotNull(host.requestImages(new String[]{"analog_clock_bg.png"}).valueAt(0).asBitmap());
        // The disposed dependency stays empty even though the same image is now loaded for the
        // host.
        assertNull(early.get("analog_clock_bg.png"));
    }

    @Test
    public void currentLookChangesRethemeTheStartedHomeScreens() throws Exception {
        // Writes the rows of a paired watch from a file before the home screen starts.
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
        ViewPagerActivity home = StandIns.startHome();
        final View drawers = home.findViewById(R.id.drawer_layout);
        final View digitalClock = home.findViewById(R.id.digital_clock);
        // The centre pixel of the drawer background in Day mode, kept to compare after the switch.
        final int day = centre(drawers);
        // The digital clock starts hidden, so its later visibility can only come from the watch
        // face mode.
        assertNotEquals(View.VISIBLE, digitalClock.getVisibility());

        // As the settings' mode page changes the current look.
        ContentValues night = new ContentValues();
        night.put(LooksContract.CurrentLook.COLUMN_NAME_MODE, "Night");
        RuntimeEnvironment.getApplication().getContentResolver().update(LooksContract.CurrentLook.CONTENT_URI, night, null, null);
        // Waits until the background's centre pixel differs from its Day value.
        waitFor(() -> centre(drawers) != day);
        assertEquals("Night", home.getMode());

        // As the phone syncs the watch face mode, which the companion app puts in the current look.
        WatchUi watchUi = WatchUi.get(RuntimeEnvironment.getApplication().getContentResolver());
        watchUi.setWatchFaceMode(WatchUi.WatchFaceMode.DIGITAL);
        // save writes the watch UI back through the resolver; the wait then needs the home screen
        // to show the digital clock.
        watchUi.save(RuntimeEnvironment.getApplication().getContentResolver());
        waitFor(() -> digitalClock.getVisibility() == View.VISIBLE);
    }

    @Test
    public void imagesReloadedWhileTheHomeIsPausedShowWhenItResumes() throws Exception {
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
        ViewPagerActivity home = StandIns.startHome();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Only onPause runs, so the activity stays paused while the Night images load.
        instrumentation.callActivityOnPause(home);
        home.registerForLooksUpdates(mListener);
        // Cleared after registering, so only the Night update below ends the wait.
        mModeChanged = false;

        ContentValues night = new ContentValues();
        night.put(LooksContract.CurrentLook.COLUMN_NAME_MODE, "Night");
        RuntimeEnvironment.getApplication().getContentResolver().update(LooksContract.CurrentLook.CONTENT_URI, night, null, null);
        waitFor(() -> mModeChanged);
        // Runs anything the reload posted before the resume.
        shadowOf(Looper.getMainLooper()).idle();
        // As the host resumes it, fragments included (Instrumentation's call reaches the activity alone).
        ReflectionHelpers.callInstanceMethod(Activity.class, home, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "screen on"));
        shadowOf(Looper.getMainLooper()).idle();

        LookAsset indexes = home.requestImages(new String[]{"analog_clock_indexes.png"}).valueAt(0);
        // After the resume, the indexes image carries the Night tag.
        assertEquals("Night", indexes.mModeTag);
        ImageView shown = (ImageView) home.findViewById(R.id.indices);
        // An identity check: the ImageView shows the very bitmap the asset holds now, not the Day
        // one.
        assertSame(indexes.asBitmap(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void theUnitsLookSetDuringTheFirstLoadTakesEffectWhenItEnds() throws Exception {
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
        ContentValues black = new ContentValues();
        // The unit record's JSON names product sku M1-BLACK, and the selection limits the update
        // to records whose type is unit.
        black.put(DataRecords.COLUMN_NAME_DATA, "{\"unitId\": \"M1W0001\", \"product\": {\"sku\": \"M1-BLACK\"}}");
        RuntimeEnvironment.getApplication().getContentResolver().update(DataRecords.UNIT_CONTENT_URI, black,
                DataRecords.COLUMN_NAME_TYPE + "=?", new String[]{"unit"});
        ViewPagerActivity home = StandIns.startHome();
        // Waits until the home screen's look becomes Model1_Black.
        waitFor(() -> "Model1_Black".equals(home.getLook()));
    }

    /** The centre pixel of the view's background image. */
    private static int centre(View view) {
        // Reads pixel (160, 160), so the background must be a BitmapDrawable at least 161 px on
        // each side; otherwise the cast or getPixel throws.
        return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(160, 160);
    }

    private static Host start() {
        // setup runs create, start and resume; the host is then returned only after initView has
        // run.
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        waitFor(() -> host.mInitViews > 0);
        return host;
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of an idle plus a 5 ms sleep, roughly five seconds of wall time plus
        // the idling; the sleep lets AsyncTask threads progress between idles.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test, with the InterruptedException as its cause.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so one that never holds fails with
        // "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
