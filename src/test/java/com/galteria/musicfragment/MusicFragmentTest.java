/*
 * Starts the paired home through StandIns, switches the control hub to the music page and checks
 * that page against media records written through the content resolver. startOnMusicPage sets
 * mActivity, which putMediaControl, swipe and tap all use, so it has to run first in each test.
 * Time moves only through idle, which steps the main looper in 16 ms frames. mediaEvents reads
 * back the media actions sent to the phone from StandIns.requests(), and the touch helpers
 * dispatch through the activity, so their events pass through the whole view tree.
 */
package com.galteria.musicfragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galteria.StandIns;
import com.galteria.data.object.media.MediaControl;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    private ViewPagerActivity mActivity;

    @Test
    public void nowPlayingShowsTheMediaRecordAndTicks() throws Exception {
        View page = startOnMusicPage();
        // Playing, 60 s into a 180 s track.
        putMediaControl("Playing", 60000, 180000);
        idle(100);

        assertEquals("The Artist", shown(page, R.id.artist));
        assertEquals("The Title", shown(page, R.id.trackName));
        assertEquals("The Title", shown(page, R.id.album_art_filler));
        // Times show as m:ss: 60000 ms reads 1:00 and 180000 ms reads 3:00.
        assertEquals("1:00", text(page, R.id.current_track_time));
        assertEquals("3:00", text(page, R.id.current_track_length));
        // Drawable levels run from 0 to 10000; 60000 of 180000 is a third, 3333, with a tolerance
        // of 10.
        assertEquals(3333, ((ImageView) page.findViewById(R.id.track_progress)).getDrawable().getLevel(), 10);
        assertEquals(View.GONE, page.findViewById(R.id.pause_icon).getVisibility());

        idle(2000);
        // After 2000 ms more the time reads 1:02 with no new record, so the page advances the time
        // itself while playing.
        assertEquals("1:02", text(page, R.id.current_track_time));

        putMediaControl("Paused", 62000, 180000);
        idle(2000);
        // Paused at 62000, so two more seconds leave the time at 1:02, and the pause icon shows.
        assertEquals("1:02", text(page, R.id.current_track_time));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause_icon).getVisibility());
    }

    @Test
    public void progressIsABarFilledToThePlayPosition() throws Exception {
        View page = startOnMusicPage();
        putMediaControl("Playing", 97000, 245000);
        idle(100);

        View progress = page.findViewById(R.id.track_progress);
        Bitmap bar = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(bar));
        // The count takes every pixel in the middle row that matches the leftmost, filled colour,
        // so the unfilled rest must differ from it.
        int y = bar.getHeight() / 2;
        int filled = 0;
        for (int x = 0; x < bar.getWidth(); x++) {
            filled += bar.getPixel(x, y) == bar.getPixel(0, y) ? 1 : 0;
        }
        // Expects width*97/245 pixels within one; for a 245 px bar that is 97 filled pixels.
        assertEquals(bar.getWidth() * 97 / 245, filled, 1);
        // The alpha of the last pixel is 0xFF, so the unfilled end is drawn opaque rather than
        // left transparent.
        assertEquals(0xFF, bar.getPixel(bar.getWidth() - 1, y) >>> 24);
    }

    @Test
    public void progressShowsTheFilledImageWhilePlayingAndThePausedImageWhilePaused() throws Exception {
        View page = startOnMusicPage();
        ImageView progress = page.findViewById(R.id.track_progress);
        // The progress drawable is a ClipDrawable over a LayerDrawable; the test takes layer 0 as
        // the filled image and layer 1 as the paused one, each by its top-left pixel.
        LayerDrawable layers = (LayerDrawable) ((ClipDrawable) progress.getDrawable()).getDrawable();
        int filled = ((BitmapDrawable) layers.getDrawable(0)).getBitmap().getPixel(0, 0);
        int paused = ((BitmapDrawable) layers.getDrawable(1)).getBitmap().getPixel(0, 0);

        putMediaControl("Playing", 97000, 245000);
        // While playing, the colour at the start of the bar matches layer 0; once paused, it
        // matches layer 1.
        assertEquals(filled, barColourAfterTheFade(progress));
        putMediaControl("Paused", 98000, 245000);
        assertEquals(paused, barColourAfterTheFade(progress));
    }

    /** The colour at the start of the bar, drawn once the play/pause fade has run. */
    private static int barColourAfterTheFade(View progress) {
        Bitmap bar = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
        // Three rounds of a 200 ms idle and a draw, 600 ms in all; the returned pixel comes from
        // the last draw.
        for (int frame = 0; frame < 3; frame++) {
            idle(200);
            progress.draw(new Canvas(bar));
        }
        return bar.getPixel(0, bar.getHeight() / 2);
    }

    @Test
    public void mediaLinkFollowsThePageAndTheScreen() throws Exception {
        startOnMusicPage();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

        // A full pause, stop, restart, start and resume cycle while the music page is showing.
        instrumentation.callActivityOnPause(mActivity);
        instrumentation.callActivityOnStop(mActivity);
        instrumentation.callActivityOnRestart(mActivity);
        instrumentation.callActivityOnStart(mActivity);
        instrumentation.callActivityOnResume(mActivity);
        idle(100);
        ((ControlHubPager) mActivity.findViewById(R.id.control_hub)).setCurrentApp(R.id.page_clock_id);
        idle(2000);

        // Expects CONNECT on entering the page, a single DISCONNECT for the pause and stop
        // together, CONNECT on resume, and DISCONNECT on leaving for the clock page.
        assertEquals(Arrays.asList("CONNECT", "DISCONNECT", "CONNECT",
                "DISCONNECT"), mediaEvents(4));
    }

    @Test
    public void gesturesControlThePhonesPlayer() throws Exception {
        View page = startOnMusicPage();
        putMediaControl("Playing", 60000, 180000);
        idle(100);
        // Frames come with the clock, so the overlay's animation can be watched as it runs.
        ShadowChoreographer.setPaused(true);

        // An upward swipe of 100 px through the middle of the page.
        swipe(160, 160, 160, 60);
        idle(700);
        View overlay = page.findViewById(R.id.volume_overlay);
        // 700 ms after the swipe the volume overlay is showing; 1000 ms later it has gone.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("VOL +", text(page, R.id.volume_indicator));
        idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());

        swipe(160, 160, 160, 260);
        idle(700);
        assertEquals("VOL -", text(page, R.id.volume_indicator));
        idle(1000);

        swipe(220, 160, 100, 160);
        idle(100);
        // A leftward swipe empties the shown track name.
        assertEquals("", shown(page, R.id.trackName));
        swipe(100, 160, 220, 160);
        idle(100);

        tap(160, 160);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause_icon).getVisibility());

        // CONNECT comes from entering the page; each gesture then adds one action, in order.
        assertEquals(Arrays.asList("CONNECT", "VOLUME_UP", "VOLUME_DOWN",
                "NEXT", "PREV", "PAUSE"), mediaEvents(6));
    }

    private View startOnMusicPage() throws Exception {
        mActivity = StandIns.startPaired();
        ((ControlHubPager) mActivity.findViewById(R.id.control_hub)).setCurrentApp(R.id.page_music_id);
        // Two seconds let the switch to the music page finish before the page is looked up.
        idle(2000);
        return mActivity.findViewById(R.id.page_music_id);
    }

    private void putMediaControl(String state, int time, int duration) {
        ContentValues values = new ContentValues();
        values.put(MediaControl.COLUMN_NAME_TOP_TEXT, "The Artist");
        values.put(MediaControl.COLUMN_NAME_BOTTOM_TEXT, "The Title");
        values.put(MediaControl.COLUMN_NAME_MEDIA_STATE, state);
        values.put(MediaControl.COLUMN_NAME_CURRENT_TIME, time);
        values.put(MediaControl.COLUMN_NAME_DURATION, duration);
        // Every media control row is deleted before the insert, so the table holds exactly this
        // one record.
        mActivity.getContentResolver().delete(DatabaseRecordMixins.baseUriForTable(MediaControl.TABLE_NAME), null, null);
        mActivity.getContentResolver().insert(DatabaseRecordMixins.baseUriForTable(MediaControl.TABLE_NAME), values);
    }

    /** The media events queued for the phone, once there are as many as expected (they are queued off the main thread). */
    private static List<String> mediaEvents(int expected) throws InterruptedException {
        List<String> events = new ArrayList<>();
        // A wall-clock deadline of 10 s is used because the events are produced off the main
        // thread.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (events.size() < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // The list is rebuilt from all requests on each round, so no request is counted twice;
            // the loop stops once there are at least as many events as expected, so any extra
            // events make the caller's equality assert fail.
            events.clear();
            for (String request : StandIns.requests()) {
                if (request.startsWith("MediaAction")) {
                    // Strips the "MediaAction{" prefix and the last character, so
                    // "MediaAction{PAUSE}" gives "PAUSE".
                    events.add(request.substring("MediaAction{".length(), request.length() - 1));
                }
            }
        }
        return events;
    }

    private void swipe(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Four moves 20 ms apart, with the up at 100 ms: swipe(160, 160, 160, 60) moves y through
        // 135, 110, 85 and 60.
        for (int i = 1; i <= 4; i++) {
            mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles a second after the release so the tap's effects are visible to the next assert.
        idle(1000);
    }

    /** Runs the main looper for that long, a frame at a time. */
    private static void idle(long millis) {
        for (long frame = 0; frame < millis; frame += 16) {
            // idle(100) makes six 16 ms steps covering 96 ms, then a final 4 ms step, 100 ms in
            // all.
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(16, millis - frame), TimeUnit.MILLISECONDS);
        }
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String shown(View page, int id) {
        // shown reads the TextSwitcher's current child, whereas text reads a plain TextView.
        return ((TextView) ((TextSwitcher) page.findViewById(id)).getCurrentView()).getText().toString();
    }
}
