/*
 * Turns gestures on the music screen into media commands sent from the watch to the phone, and
 * feeds loaded playback information back into the fragment. Swipes map to volume and track
 * changes, and a tap toggles between play and pause depending on the fragment's current state.
 * Each command is assembled and queued on a background task. As a loader callback it creates the
 * media control loader, and then pushes title, play state and progress into the fragment whenever
 * a result arrives.
 */
package com.galteria.musicfragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;

import com.galteria.communication.actions.MediaAction;
import com.galteria.communication.actions.MediaActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.media.MediaControl;
import com.galteria.data.object.media.MediaControlLoader;
import com.galteria.fragmentutils.ControlGestureListener;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

public class MusicController implements ControlGestureListener, LoaderManager.LoaderCallbacks<MediaControl> {

  private MusicFragment mMusicFragment;
  private MediaControlLoader mMediaControlLoader;
  private Context mContext;

  public MusicController(MusicFragment musicFragment, Context context) {
    mMusicFragment = musicFragment;
    mContext = context;
  }

  @Override
  public void onSwipeUp() {
    takeAction(MediaAction.MediaEvent.VOLUME_UP);
  }

  @Override
  public void onSwipeDown() {
    takeAction(MediaAction.MediaEvent.VOLUME_DOWN);
  }

  @Override
  public void onSwipeLeft() {
    takeAction(MediaAction.MediaEvent.NEXT);
  }

  @Override
  public void onSwipeRight() {
    takeAction(MediaAction.MediaEvent.PREV);
  }

  @Override
  public void onTap() {
    // Decides from the fragment's last known state, so an outdated play flag sends the opposite
    // command.
    takeAction(mMusicFragment.isPlaying() ? MediaAction.MediaEvent.PAUSE : MediaAction.MediaEvent.PLAY);
  }

  protected void takeAction(final MediaAction.MediaEvent mediaEvent) {
    // The serial executor runs queued tasks one at a time, so rapid gestures are enqueued in the
    // same order they happened.
    new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... arg0) {
          Message msg = new MessageBuilder()
                              .setSource("watch")
                              .setDestination("phone")
                              .setPayload(new MediaActionBuilder()
                                  .setMediaEvent(mediaEvent)
                                  .setDestination("phone")
                                  .build())
                              .build();
          ALog.d("Media Action Message :"+msg);
          ALog.d("Sending music controller action: %s", mediaEvent.toString());
          // Sending is left to the request manager, and this task returns as soon as the message
          // is queued.
          RequestManager.enqueueRequest(mContext, msg);
          return null;
        }
    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }

  @Override
  public Loader<MediaControl> onCreateLoader(int id, Bundle args) {
    ALog.d("Creating media control loader.");
    // The reference is kept only until onLoaderReset clears it.
    mMediaControlLoader = new MediaControlLoader(mContext);
    return mMediaControlLoader;
  }

  @Override
  public void onLoadFinished(Loader<MediaControl> loader, MediaControl mediaControl) {
    ALog.d("Finished loading media control info: %s", mediaControl);
    // The text fields are applied first, whatever the play state.
    mMusicFragment.setArtistAndTitle(mediaControl.getTopText(), mediaControl.getBottomText());
    if (mediaControl.getMediaState() == MediaControl.MediaState.Playing) {
      mMusicFragment.setIsPlaying(true);
      // A negative current time leaves the progress display untouched; for example, -1 skips
      // setProgress while 30 with duration 200 updates it.
      if (mediaControl.getCurrentTime() >= 0) {
        mMusicFragment.setProgress(mediaControl.getCurrentTime(), mediaControl.getDuration());
      }
    } else {
      mMusicFragment.setIsPlaying(false);
      // The same progress rule applies when paused or stopped, so only the play flag differs
      // between the branches.
      if (mediaControl.getCurrentTime() >= 0) {
        mMusicFragment.setProgress(mediaControl.getCurrentTime(), mediaControl.getDuration());
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<MediaControl> loader) {
    ALog.d("Resetting media control loader.");
    mMediaControlLoader = null;
  }
}
