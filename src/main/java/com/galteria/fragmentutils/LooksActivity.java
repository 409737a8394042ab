/*
 * Keeps the current look (name, mode, format) in step with a content provider row and delivers the
 * look's attribute values to listeners. A loader watches the current-look URI and passes each row
 * to loadLook. loadLook reads attribute values on a LoadThemeTask, waits for LookData to refresh
 * when needed, then merges the values and notifies listeners. setLook and setMode only write to
 * the provider; the change comes back through the loader. Until the first load ends, listeners
 * that register early are queued and further load requests are deferred; when it ends, initView
 * runs before any listener fires. The activity also binds an image sharing service whose
 * connection is reported to LookData.
 */
package com.galteria.fragmentutils;

import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.ArrayMap;
import android.view.Menu;

import com.galteria.Constants;
import com.galteria.ImageSharingInterface;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LookData;
import com.galteria.looks.LooksContext;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

import java.util.Calendar;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class LooksActivity extends FragmentActivity implements LooksContext {

  private static final int CURRENT_LOOK_LOADER_ID = 6174;
  /**
   * One shared placeholder value; both weak maps are used as sets of listeners held weakly, so a
   * listener no longer referenced elsewhere drops out without unregistering.
   */
  private static final Object sValueForLooksListeners = new Object();
  private static final String CURRENT_LOOKS_PROJECTION[] =
      new String[] {"name", "mode", "format"};

  /*
   * Stores the current look attributes.
   */
  private ArrayMap<String, ContentValues> mCurrentLookValues = new ArrayMap<>();

  /**
   * Listeners called on every update; fireLooksUpdate moves the queued ones from the second map
   * into this one after calling them once.
   */
  private final WeakHashMap<OnLooksUpdated, Object> mLooksChangesListeners = new WeakHashMap<>();
  private final WeakHashMap<OnLooksUpdated, Object> mNewLooksChangesListeners =
      new WeakHashMap<>();
  String mCurrentLook;
  String mCurrentMode;
  String mCurrentFormat;
  /**
   * The Day or Night value getMode gave at the last load; comparing against it tells when the
   * clock alone has switched the mode.
   */
  String mResolvedMode;
  private LookData mLookData;
  private ImageSharingServiceConnection mConnection;
  private ImageSharingInterface mService;
  AsyncQueryHandler mQueryHandler;
  /**
   * True from onCreate until the first task's callback runs.
   */
  private boolean mFirstLoad;
  /**
   * Set while a task is in flight and cleared by that task's callback.
   */
  private LoadThemeTask mLoadingTask;
  /** The last look, mode and format requested during the first load. */
  private String[] mDeferredLoad;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Connection callbacks arrive on the main thread after onCreate returns, so mLookData is
    // already assigned when onServiceConnected uses it.
    initService();

    mFirstLoad = true;
    mQueryHandler = new LocalAsyncQueryHandler(getContentResolver());

    mLookData = new LookData(this);
    mLookData.start();

    getLoaderManager().initLoader(CURRENT_LOOK_LOADER_ID, null,
        new LoaderManager.LoaderCallbacks<Cursor>() {
          // Holds the last delivered cursor; it starts as an empty cursor so the first close has
          // something to close.
          Cursor mLastDataReceived = new MatrixCursor(CURRENT_LOOKS_PROJECTION);

          @Override
          public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader re-queries when the URI is reported changed, which is how writes from
            // setLook and setMode reach loadLook.
            return new CursorLoader(LooksActivity.this, LooksContract.CurrentLook.CONTENT_URI,
                CURRENT_LOOKS_PROJECTION, null, null, "_id ASC");
          }

          @Override
          public void onLoadFinished(Loader<Cursor> l, Cursor data) {
            if (data == null || data.getCount() == 0) {
              // No row data at all (no cursor, or no current-look row yet) falls back to a default
              // look.
              loadLook("Model1_Steel", "Auto", "ANALOG");
            } else {
              final int nameIndex = data.getColumnIndex("name");
              final int modeIndex = data.getColumnIndex("mode");
              final int formatIndex = data.getColumnIndex("format");

              // Only the first row is read, which with "_id ASC" is the one with the lowest id.
              data.moveToFirst();
              loadLook(data.getString(nameIndex), data.getString(modeIndex),
                  data.getString(formatIndex));
              mLastDataReceived.close();
              mLastDataReceived = data;
            }
          }

          @Override
          public void onLoaderReset(Loader<Cursor> loader) {
            // Nothing to do.
          }
        });
  }

  @Override
  protected void onDestroy() {
    // LookData is stopped and the binding released before the framework tears the activity down.
    mLookData.stop();
    releaseService();
    super.onDestroy();
    ALog.d("LooksActivity: asset: onDestroy");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes getIntent return the newest intent rather than the one that started the activity.
    setIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown.
    return false;
  }

  public void setLook(String look) {
    // While the first load is pending a write is always issued; afterwards an unchanged name is
    // skipped.
    if (mFirstLoad || !Objects.equals(mCurrentLook, look)) {
      ALog.d("Looks=SET, Name='%s', Action=SAVE_TO_DATABASE", look);

      ContentValues values = new ContentValues(1);
      values.put("name", look);
      // The update runs off the main thread with a null selection, and its completion is not
      // handled, since LocalAsyncQueryHandler overrides no callback.
      mQueryHandler.startUpdate(-1, null, LooksContract.CurrentLook.CONTENT_URI, values, null, null);
    } else {
      ALog.w("Looks=SET, Name='%s', Action=IGNORE, Reason=ALREADY_SET", look);
    }
  }

  @Override
  public String getLook() {
    return mCurrentLook;
  }

  @Override
  public String getMode() {
    // Only "Day" and "Night" are taken as given; anything else, "Auto" or null included, is
    // decided by the clock.
    if (Objects.equals(mCurrentMode, "Day") ||
        Objects.equals(mCurrentMode, "Night")) {
      return mCurrentMode;
    }
    /* Resolve auto mode. */
    return resolveAutoMode();
  }

  @NonNull
  protected String resolveAutoMode() {
    final long dayStart = startOfDayMillis();
    final long millis = System.currentTimeMillis();
    final long dayModeStart = dayStart + Constants.DAY_NIGHT_MODE_AM_THRESHOLD;
    final long dayModeEnd = dayStart + Constants.DAY_NIGHT_MODE_PM_THRESHOLD;
    // The day window is half-open: a time exactly at the end threshold counts as Night.
    return (millis >= dayModeStart && millis < dayModeEnd) ?
        "Day" : "Night";
  }

  /**
   * Auto updates mode theme according to current time. If values have not changed, nothing happens.
   */
  public void tryToAutoUpdateTheme() {
    final String currentModeResolved = getMode();
    // The stored values are reloaded unchanged so that loadLook sees only the resolved mode differ
    // and refreshes for it.
    if (!Objects.equals(currentModeResolved, mResolvedMode)) {
      loadLook(mCurrentLook, mCurrentMode, mCurrentFormat);
    }
  }

  @Override
  public String getFormat() {
    // A null format reads as "ANALOG".
    return (mCurrentFormat == null) ? "ANALOG" : mCurrentFormat;
  }

  @Override
  public Object getImageSharingService() {
    return mService;
  }

  @Override
  public void restartImageSharingService() {
    // The earlier binding is released first, so each restart holds one connection.
    releaseService();
    initService();
  }

  @Override
  public ContentValues getCurrentLookValueForAttr(String attribute) {
    // Returns null for an unknown attribute; the map is only merged into, so attributes of an
    // earlier look stay unless the new look overwrites them.
    return mCurrentLookValues.get(attribute);
  }

  public void setMode(String mode) {
    // Unlike setLook, the raw mode is compared even during the first load.
    if (!Objects.equals(mCurrentMode, mode)) {
      ContentValues values = new ContentValues(1);
      ALog.d("LooksActivity: asset: Setting new mode: %s", mode);
      values.put("mode", mode);
      mQueryHandler.startUpdate(-1, null, LooksContract.CurrentLook.CONTENT_URI, values, null, null);
    }
  }

  @Override
  @MainThread
  public ArrayMap<String, LookAsset> requestImages(String ids[]) {
    ArrayMap<String, LookAsset> result = new ArrayMap<>();
    for (String id : ids) {
      // Each id maps to whatever LookData.request returns; a repeated id keeps a single entry.
      LookAsset asset = mLookData.request(id);
      assert asset != null;
      result.put(id, asset);
    }
    return result;
  }

  @Override
  @MainThread
  public void registerForLooksUpdates(OnLooksUpdated looksFragment) {

    // A listener already in the main set is not called or added again.
    if (mLooksChangesListeners.containsKey(looksFragment)) {
      ALog.d("Looks=REGISTER, Who='%s', Action=DENIED, Reason=ALREADY_REGISTERED", looksFragment);
      return;
    }

    /*
     * If this is the first load of the activity and the loading task has not started yet, add it
     * to the queue. It will be updated when the loading task is done.
     */
    else if (mFirstLoad && mLoadingTask == null) {
      ALog.d("Looks=REGISTER, Who='%s', Action=WAITING_THEME", looksFragment);
      mNewLooksChangesListeners.put(looksFragment, sValueForLooksListeners);
    } else {
      // Once the first task is running, a listener joins the main set directly; with no values yet
      // it is not called now but still gets the update fired when that task ends.
      mLooksChangesListeners.put(looksFragment, sValueForLooksListeners);
      if (!mCurrentLookValues.isEmpty()) {
        ALog.d("Looks=REGISTER, Who='%s', Action=APPLY_THEME", looksFragment);
        looksFragment.onLooksChanged(this, true, true, true);
      } else {
        ALog.d(
            "Looks=REGISTER, Who='%s', Action=APPLY_THEME, Status=NOT_APPLIED, Reason=NO_ATTRIBUTE_VALUES_SET_FOR_THEME",
            looksFragment);
      }
    }
  }

  @Override
  @MainThread
  public void unregisterForLooksUpdates(OnLooksUpdated looksFragment) {
    ALog.d("Looks=UNREGISTER, Who='%s'", looksFragment);
    if (mLooksChangesListeners.containsKey(looksFragment)) {
      mLooksChangesListeners.remove(looksFragment);
    }
    // One still waiting for the first load is dropped too, so that load neither calls nor adds it.
    mNewLooksChangesListeners.remove(looksFragment);
  }

  @MainThread
  private void fireLooksUpdate(boolean changedLook, boolean changedMode, boolean changedFormat) {
    // Listeners are still called when no values were loaded.
    if (mCurrentLookValues.isEmpty()) {
      ALog.e("Looks=UPDATE, Status=CAN_FAIL, Reason=NO_ATTRIBUTE_VALUES_SET_FOR_THEME");
    }
    ALog.d(
        "Looks=UPDATE, Action=FIRE_LISTENERS, ListenerCount=%d, ChangedLook=%s, ChangedMode=%s, "
            + "ChangedFormat=%s",
        mLooksChangesListeners.size(), changedLook, changedMode, changedFormat);
    // A snapshot, because a listener may register or unregister listeners from its callback.
    final Set<OnLooksUpdated> refs = mLooksChangesListeners.keySet();
    for (OnLooksUpdated ref : refs.toArray(new OnLooksUpdated[0])) {
      ref.onLooksChanged(this, changedLook, changedMode, changedFormat);
    }

    ALog.d("Looks=UPDATE, Action=FIRE_AND_ADD_NEW_LISTENERS, NewListenerCount=%d",
        mNewLooksChangesListeners.size());
    final OnLooksUpdated[] newRefs =
        mNewLooksChangesListeners.keySet()
            .toArray(new OnLooksUpdated[mNewLooksChangesListeners.size()]);
    // Each queued listener gets one full update with all flags true and then joins the main set.
    for (OnLooksUpdated ref : newRefs) {
      ref.onLooksChanged(this, true, true, true);
      mLooksChangesListeners.put(ref, sValueForLooksListeners);
    }
    ALog.d("Looks=UPDATE, Action=CLEAN_UP_NEW_LISTENERS");
    // Cleared afterwards so each queued listener is called once.
    mNewLooksChangesListeners.clear();
  }

  /** Performs all the initialization that happens in the view-specific activity implementations. */
  @MainThread
  public abstract void initView();

  private void initService() {
    mConnection = new ImageSharingServiceConnection();
    Intent intent = new Intent();
    // An explicit component in another package; BIND_AUTO_CREATE starts the service if it is not
    // running.
    intent.setClassName("com.galteria.bluetoothancs",
        "com.galteria.bletestapp" + ".ImageSharingService");
    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    // Service connection logic will finish on onServiceConnected in ImageSharingServiceConnection
  }

  private void releaseService() {
    // Unbinds the connection that initService stored, so each call must follow a bind.
    unbindService(mConnection);
    mConnection = null;
  }

  private synchronized void loadLook(final String lookToLoad, final String modeToLoad,
      final String formatToLoad) {

    final ContentResolver resolver = getContentResolver();

    // With no resolver nothing is loaded and nothing is deferred.
    if (resolver == null) {
      ALog.w("Could not get content resolver.");
      return;
    }

    ALog.d("Looks=LOAD_REQUEST, Values=['%s', '%s', '%s']", lookToLoad, modeToLoad, formatToLoad);

    if (mFirstLoad) {
      // Requests during the first load wait for it to end; the last one is loaded then.
      if (mLoadingTask != null && !mLoadingTask.isCancelled()) {
        ALog.d("Looks=FIRST_LOAD, Action=DEFER, Reason=ALREADY_LOADING");
        // Only the last request is kept; earlier deferred ones are overwritten.
        mDeferredLoad = new String[] {lookToLoad, modeToLoad, formatToLoad};
        return;
      }

      // The fields are set before getMode so the resolved mode comes from the values being loaded.
      mCurrentLook = lookToLoad;
      mCurrentMode = modeToLoad;
      mCurrentFormat = formatToLoad;
      mResolvedMode = getMode();

      ALog.d("Looks=FIRST_LOAD, Action=STARTING_TASK, Values=['%s', '%s', '%s'], ResolvedMode='%s'",
          lookToLoad, modeToLoad, formatToLoad, mResolvedMode);

      // The first task always refreshes LookData.
      mLoadingTask =
          new LoadThemeTask(resolver, true, mLookData, new LoadThemeTask.OnLooksAttributesResolved() {
            @Override
            public void onAttributesResolved(LoadThemeTask instance,
                ArrayMap<String, ContentValues> lookValues) {

              ALog.d("Looks=FIRST_LOAD_TASK_FINISHED, Action=FIRE_CHANGE, Result=['%s', '%s', '%s'], "
                      + "ResolvedMode='%s'", lookToLoad, modeToLoad, formatToLoad,
                  mResolvedMode);

              mCurrentLookValues.putAll(lookValues);
              initView();
              // The flag and task are cleared before listeners fire, so registrations made from
              // callbacks, and the deferred load, take the normal path.
              mFirstLoad = false;
              mLoadingTask = null;
              fireLooksUpdate(true, true, true);
              if (mDeferredLoad != null) {
                // The deferred values are compared against those just loaded, so a repeat of them
                // is ignored.
                loadLook(mDeferredLoad[0], mDeferredLoad[1], mDeferredLoad[2]);
              }
            }
          });
      mLoadingTask.execute();
    } else {

      boolean changedLook = !Objects.equals(mCurrentLook, lookToLoad);
      // Modes are compared as resolved: with Auto resolving to Night, a request for "Night" counts
      // as no change and returns before mCurrentMode is stored.
      boolean changedMode =
          !Objects.equals(mResolvedMode, findMode(modeToLoad, resolveAutoMode()));
      boolean changedFormat = !Objects.equals(mCurrentFormat, formatToLoad);

      if (!changedLook && !changedMode && !changedFormat) {
        ALog.d("Looks=LOAD, Action=IGNORE, Reason=NO_CHANGES");
        return;
      }

      /* Cancel current load task, if in progress. */
      if (mLoadingTask != null && !mLoadingTask.isCancelled()) {
        ALog.d("Looks=LOAD, Action=CANCEL_PREVIOUS_TASK, Reason=NEW_REQUEST");
        // cancel(true) may interrupt the worker; the callback's own checks drop the results either
        // way.
        mLoadingTask.cancel(true);
      }

      mCurrentMode = modeToLoad;

      // If the mode or look changed, refresh look data.
      boolean needToRefresh = changedMode || changedLook;

      // Update new values for the task.
      mCurrentLook = lookToLoad;
      mCurrentFormat = formatToLoad;
      mResolvedMode = getMode();

      ALog.d("Looks=LOAD, Action=STARTING_TASK, Values=['%s', '%s', '%s'], ResolvedMode='%s'",
          lookToLoad, modeToLoad, formatToLoad, mResolvedMode);

      final boolean finalChangedLook = changedLook;
      final boolean finalChangedMode = changedMode;
      final boolean finalChangedFormat = changedFormat;
      mLoadingTask =
          new LoadThemeTask(resolver, needToRefresh, mLookData,
              new LoadThemeTask.OnLooksAttributesResolved() {
                @Override
                public void onAttributesResolved(LoadThemeTask instance,
                    ArrayMap<String, ContentValues> lookValues) {
                  // Results are dropped if a newer task has replaced this one or this one was
                  // cancelled.
                  if (instance != mLoadingTask) {
                    ALog.d("Looks=LOAD_TASK_FINISHED, Action=IGNORE, Reason=NOT_THE_SAME_TASK");
                    return;
                  } else if (instance.isCancelled()) {
                    ALog.d("Looks=LOAD_TASK_FINISHED, Action=IGNORE, Reason=TASK_CANCELLED");
                    return;
                  }
                  ALog.d(
                      "Looks=LOAD_TASK_FINISHED, Action=FIRE_CHANGE, Result=['%s', '%s', '%s'], ResolvedMode="
                          + "'%s'", lookToLoad, modeToLoad, formatToLoad, mResolvedMode);
                  mCurrentLookValues.putAll(lookValues);
                  mLoadingTask = null;
                  fireLooksUpdate(finalChangedLook, finalChangedMode, finalChangedFormat);
                }
              });
      mLoadingTask.execute();
    }
  }

  /**
   * Explicit Day or Night passes through; anything else takes the auto value.
   */
  private static String findMode(String mode, String autoMode) {
    return Objects.equals(mode, "Day") ||
        Objects.equals(mode, "Night") ? mode : autoMode;
  }

  public static long startOfDayMillis() {
    // Midnight of today in the default time zone, as epoch milliseconds.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0); //set hours to zero
    cal.set(Calendar.MINUTE, 0); // set minutes to zero
    cal.set(Calendar.SECOND, 0); //set seconds to zero
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  class ImageSharingServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The interface stays null until connected and returns to null on disconnect.
      mService = ImageSharingInterface.Stub.asInterface(service);
      mLookData.serviceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      mService = null;
    }
  }

  /**
   * No callbacks are overridden, so finished operations are not observed.
   */
  private static class LocalAsyncQueryHandler extends AsyncQueryHandler {
    public LocalAsyncQueryHandler(ContentResolver cr) {
      super(cr);
    }
  }

  private static class LoadThemeTask extends AsyncTask<Void, Void, ArrayMap<String, ContentValues>> {

    final ContentResolver resolver;
    /**
     * Chooses whether onPostExecute waits for LookData.updateMode before calling back.
     */
    final boolean refreshLookData;
    final LookData lookData;
    final OnLooksAttributesResolved postExecuteAction;

    interface OnLooksAttributesResolved {
      void onAttributesResolved(LoadThemeTask instance, ArrayMap<String, ContentValues> lookValues);
    }

    private LoadThemeTask(@NonNull ContentResolver resolver, boolean refreshLookData,
        LookData lookData, @NonNull OnLooksAttributesResolved postExecuteAction) {
      this.resolver = resolver;
      this.refreshLookData = refreshLookData;
      this.lookData = lookData;
      this.postExecuteAction = postExecuteAction;
    }

    @Override
    protected ArrayMap<String, ContentValues> doInBackground(Void... voids) {
      ArrayMap<String, ContentValues> values = new ArrayMap<>();
      // Runs on the worker thread, filling the map from the Looks content URI.
      LooksContract.Looks.getValuesForLook(values, resolver, LooksContract.Looks.CONTENT_URI);
      return values;
    }

    @Override
    protected void onPostExecute(final ArrayMap<String, ContentValues> lookValues) {
      if (isCancelled()) {
        return;
      }
      if (refreshLookData) {
        lookData.updateMode(new LookData.WhenDone() {
          @Override
          public void done(LookData data) {
            // A cancel that comes while updateMode is pending suppresses the callback.
            if (!LoadThemeTask.this.isCancelled()) {
              postExecuteAction.onAttributesResolved(LoadThemeTask.this, lookValues);
            }
          }

          @Override
          public void canceled(LookData data) {
            // Nothing to do.
          }
        });
      } else {
        postExecuteAction.onAttributesResolved(this, lookValues);
      }
    }
  }

}
