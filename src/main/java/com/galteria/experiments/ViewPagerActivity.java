/*
 * Runs the watch's main screen: a control-hub pager with an earlier-notifications drawer on the
 * left and a later-notifications drawer on the right, plus a ScreenManager that lays full-screen
 * overlays on top. The overlays are temperature warning, pairing, voice, charging and update.
 * onCreate builds the views, registers the overlays, receivers and the unit loader, and reads the
 * first pairing state. initView must be called once, after the main UI is ready, and installs the
 * navigation loader, the phone and complication receivers, and the service-category loader.
 * mPairedTo is fed by updatePairingState from onCreate and from a loader that runs only between
 * onStart and onStop, and it decides whether the pairing screen is shown. Urgent notification
 * broadcasts fill a one-item pending slot, and a task posted to the pager drains it by opening the
 * matching drawer.
 */
package com.galteria.experiments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.broadcom.bt.hfdevice.BluetoothHfDevice;
import com.galteria.Constants;
import com.galteria.charging.ChargingFragment;
import com.galteria.communication.actions.MediaAction;
import com.galteria.communication.actions.MediaActionBuilder;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.bluetooth_status.PairingProgressLoader;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.data.object.unit.ui.services.ServiceCategory;
import com.galteria.data.object.unit.ui.services.SortedServiceCategories;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.experiments.ui.ScreenManager;
import com.galteria.experiments.voice.VoiceFragment;
import com.galteria.fragmentutils.DrawerLayoutTransitionManager;
import com.galteria.fragmentutils.EdgeSwipeableDrawerLayout;
import com.galteria.fragmentutils.EmbeddableDrawerLayout;
import com.galteria.fragmentutils.LooksActivity;
import com.galteria.fragmentutils.TouchForwarder;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.navigation.NavigationFragment;
import com.galteria.notificationsfragment.NotificationsFragment;
import com.galteria.olios.analytics.DefaultExceptionHandler;
import com.galteria.olios.model.loaders.AlwaysRun;
import com.galteria.olios.model.loaders.OnUpdate;
import com.galteria.olios.model.loaders.UnitLoaderConfig;
import com.galteria.olios.model.loaders.UserLoaderConfig;
import com.galteria.phone.PhoneCallEventHandler;
import com.galteria.phone.PhoneFragment;
import com.galteria.provider.PairingStateProvider;
import com.galteria.server.RequestManager;
import com.galteria.server.request.RequestsContract;
import com.galteria.settings.LoadingScreenProvider;
import com.galteria.settings.PairingFragment;
import com.galteria.settings.UpdateFragment;
import com.galteria.state.CurrentDevice;
import com.galteria.state.Product;
import com.galteria.state.Unit;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ViewPagerActivity extends LooksActivity implements BluetoothProfile.ServiceListener, LoadingScreenProvider,
		ScreenManager.ScreenManagerProvider, PairingStateProvider {
	private static final String TAG = "ViewPagerActivity";
	private static final boolean DEBUG = false;

	/**
	 * Static, so one pair is shared by every instance of this activity. Both are created on the
	 * first onCreate that finds them null. The loading-screen lock wakes and brightens the display
	 * and is only acquired with timeouts, for short wakeups on category changes (500 ms) and calls
	 * (100 ms). The CPU-only lock covers the background work in dismissVoiceScreen.
	 */
	private static PowerManager.WakeLock sLoadingScreenWakeLock;
	private static PowerManager.WakeLock sCPUOnlyWakeLock;
	
	/**
	 * Window in which a pending notification may still open its drawer, and in which a drawer left
	 * in detail mode survives a stop and start.
	 */
	private static final long GLANCE_TIMEOUT = TimeUnit.SECONDS.toMillis(7);
	/**
	 * onStart returns the pager to its default complication when the screen was off longer than
	 * this, the watch is paired and initView has run.
	 */
	private static final long BACK_TO_DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
	/**
	 * Length of the vibration on the long press that opens the voice screen; the TimeUnit call
	 * returns its argument unchanged.
	 */
	private static final long VIBRATION_TIME = TimeUnit.MILLISECONDS.toMillis(500);

	private ControlHubPager mControlHub;

	/**
	 * Holds the two notification drawers. The listener installed in onCreate locks the opposite
	 * drawer closed while one is sliding or open, so at most one can be pulled out.
	 */
	private EdgeSwipeableDrawerLayout mDrawerLayout;
	private NotificationsFragment mEarlierFragment;
	private NotificationsFragment mLaterFragment;

	private BroadcastReceiver mDrawerBroadcastReceiver;
	private BroadcastReceiver mPhoneBroadcastReceiver;
	private BroadcastReceiver mSwitchComplicationBroadcastReceiver;
	private BroadcastReceiver mChargingBroadcastReceiver;
	private BroadcastReceiver mUpdateWatchBroadcastReceiver;

	/**
	 * Watchdog posted to mControlHub for 45 s once the pairing screen shows a paired state but no
	 * unit data has arrived yet. It is removed by the unit loader when data comes, or clears
	 * itself when it fires. While it is non-null, updatePairingState posts no second one.
	 */
	private Runnable mWaitForUnitData = null;

	private ScreenManager mScreenManager;
	/**
	 * Time a drawer was last brought into view or an urgent notification arrived. onStart compares
	 * it with GLANCE_TIMEOUT to decide whether a drawer left in detail mode is closed.
	 */
	private long mLastSeenDrawer;
	/**
	 * Set in onPause. It starts at 0, so the first onStart sees a very large delta, and the paired
	 * and initialized checks there decide what happens.
	 */
	private long mPauseTimestamp;
	/**
	 * One-item slot. A newer urgent notification overwrites an older one that
	 * mOpenPendingNotificationTask has not yet consumed.
	 */
	private PendingNotification mPendingNotification;

	/**
	 * Immutable record of one urgent notification: the broadcast action naming the drawer side,
	 * the time it arrived, and the item to show.
	 */
	static class PendingNotification {
		public final String side;
		public final long timestamp;
		public final StreamItem notification;

		PendingNotification(String side, long timestamp, StreamItem notification) {
			this.side = side;
			this.timestamp = timestamp;
			this.notification = notification;
		}
	}

	// 0 = nothing, 2 = iOS, 4 = Android
	private int mPairedTo = 0;
	/**
	 * Read once in onCreate. When true, pairing state is never loaded, isPairing answers false and
	 * isPaired answers true.
	 */
	private boolean mRetailModeEnabled = false;

	/**
	 * Created in onStart and dropped in onStop, so pairing updates reach updatePairingState only
	 * while the activity is started.
	 */
	private PairingProgressLoader mPairingProgressLoader;
	private ImageView mShadow;

	/**
	 * Counts initView calls; a second call throws. onStart uses a value above 0 to know that the
	 * main UI exists.
	 */
	int mInitializationCount = 0;

	/**
	 * Runs on the pager's thread and consumes the slot. Example: a notification for
	 * OPEN_LATER_DRAWER arrives at t=0 and the task runs at t=3 s. That is within 7 s and the left
	 * drawer is closed, so the right drawer opens on the item's detail page. Had the task run at
	 * t=8 s, the item would be dropped.
	 */
	final Runnable mOpenPendingNotificationTask = new Runnable() {
		@Override
		public void run() {
			if (mPendingNotification == null) {
				ALog.d("PendingNotificationTask=IGNORE, Reason=NO_PENDING_NOTIFICATIONS");
				return;
			}

			final long now = System.currentTimeMillis();
			// The age is checked first, so a stale entry is dropped without touching either
			// drawer.
			if ((mPendingNotification.timestamp + GLANCE_TIMEOUT) < now) {
				ALog.d("PendingNotificationTask=IGNORE, Reason=TIMEOUT, DeltaT=%d",
						TimeUnit.MILLISECONDS.toSeconds(now - mPendingNotification.timestamp));
				mPendingNotification = null;
				return;
			}

			final String side = mPendingNotification.side;
			final StreamItem notification = mPendingNotification.notification;

			// Refreshed before opening, so an onStart soon after does not treat the detail page as
			// stale and close it.
			mLastSeenDrawer = now;
			// The side is the broadcast action, and a drawer is opened only while the opposite one
			// is closed. openDrawer can still refuse a locked side, but showDetailPage is called
			// either way.
			if (Objects.equals(side, "OPEN_EARLIER_DRAWER") && !isLaterOpen()) {
				ALog.d("PendingNotificationTask=OPEN_LEFT_SIDE_NOTIFICATION, Notification='%s'",
						notification.getDetailTitle());
				openDrawer(NotificationsFragment.SIDE_LEFT);
				mEarlierFragment.showDetailPage(notification);
			} else if (Objects.equals(side, "OPEN_LATER_DRAWER") && !isEarlierOpen()) {
				ALog.d("PendingNotificationTask=OPEN_RIGHT_SIDE_NOTIFICATION, Notification='%s'",
						notification.getDetailTitle());
				openDrawer(NotificationsFragment.SIDE_RIGHT);
				mLaterFragment.showDetailPage(notification);
			} else {
				ALog.d("PendingNotificationTask=IGNORE, Reason=UNKNOWN_SIDE, Id='%s', IntentSide='%s'",
						mPendingNotification.notification.getNotificationId(), side);
			}

			// Cleared on every path past the timeout check, so the next addPendingNotification
			// finds the slot empty and posts the task again.
			mPendingNotification = null;
		}
	};

	/**
	 * Tracks two look assets. When either one is loaded or reloaded, the background is applied to
	 * the drawer layout or the bitmap to the shadow view; other names change nothing. requestAll
	 * in onStart and after setLook triggers these updates.
	 */
	final private AssetDependency mAssetDependency = new AssetDependency(new LookAsset.OnUpdate() {
		@Override
		public void updated(final LookAsset asset, Bitmap previousBitmap, String previousModeTag, int imageHash) {
			switch (asset.name) {
				case "analog_clock_bg.png":
					mDrawerLayout.setBackground(asset.asBitmapDrawable(getResources()));
					break;
				case "analog_clock_shadow.png":
					mShadow.setImageBitmap(asset.asBitmap());
			}
		}
	}, "analog_clock_bg.png", "analog_clock_shadow.png");

	/**
	 * Lists every running service (Integer.MAX_VALUE as the limit) and compares each component by
	 * package and class with the bluetooth service. The service is started with an explicit intent
	 * only when no match is found.
	 */
	private void ensureBluetoothServiceIsRunning() {
		Boolean serviceIsRunning = false;
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

		ComponentName bluetoothServiceComponent = new ComponentName("com.galteria.bluetoothancs",
				"com.galteria.bluetooth.bluetooth3.BluetoothService");
		for (ActivityManager.RunningServiceInfo service : services) {
			ALog.v("SERVICE COMPONENT: " + service.service.getPackageName() + " CLASS: " + service.service.getClassName());
			if (service.service.equals(bluetoothServiceComponent)) {
				serviceIsRunning = true;
				break;
			}
		}

		if (!serviceIsRunning) {
			Intent explicitLaunchIntent = new Intent();
			explicitLaunchIntent.setComponent(bluetoothServiceComponent);

			startService(explicitLaunchIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logging level and tag are set before super.onCreate, so any ALog output from the base
		// activity's setup already uses them.
		ALog.setLevel(BuildConfig.LOG_LEVEL);
		ALog.setTag("Olio");
		super.onCreate(savedInstanceState);
		DefaultExceptionHandler.getInstance().setContentResolver(getContentResolver());
		DumpsysBatteryStatsHelper.getInstance().open(getBaseContext(), BuildConfig.LOG_BATTERY_STATS);

		mRetailModeEnabled = SharedUtils.bootInRetailMode(this);
		// In retail mode a request to turn the watch's Bluetooth off is queued, and the
		// pairing-state read further down is skipped.
		if (mRetailModeEnabled) {
			ALog.d("Retail Mode enabled - turning off Bluetooth");
			Message btOffMessage = new MessageBuilder()
					.setDestination("watch")
					.setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
							.setDestination("watch")
							.setAction(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF)
							.build())
					.build();
			RequestManager.enqueueRequest(this, btOffMessage);
		}

		SharedPreferences sharedPreferences = getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
		// auto_mode defaults to true only when the key is absent, so a stored choice survives
		// restarts.
		if (!sharedPreferences.contains("auto_mode")) {
			sharedPreferences.edit().putBoolean("auto_mode", true).apply();
		}

		// Zero animation resources make the activity appear with no window transition.
		overridePendingTransition(0, 0);

		ensureBluetoothServiceIsRunning();

		setContentView(R.layout.outer_activity);

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// The null check on the loading lock guards both locks, since both are created together.
		if (sLoadingScreenWakeLock == null) {
			sLoadingScreenWakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
							PowerManager.ACQUIRE_CAUSES_WAKEUP |
							PowerManager.ON_AFTER_RELEASE,
					"com.galteria.loading-screen");
			// Not reference counted, so any number of acquires is undone by a single release or
			// timeout.
			sLoadingScreenWakeLock.setReferenceCounted(false);

			sCPUOnlyWakeLock = powerManager.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
					"com.galteria.view-pager-activity-wakelock");
			sCPUOnlyWakeLock.setReferenceCounted(false);
		}

		mShadow = (ImageView) findViewById(R.id.shadow);
		mControlHub = (ControlHubPager) findViewById(R.id.control_hub);

		mDrawerLayout = ((EdgeSwipeableDrawerLayout) findViewById(R.id.drawer_layout));
		// Two listeners are attached: the transition manager, and the lock logic below that keeps
		// only one drawer usable at a time.
		mDrawerLayout.addDrawerListener(new DrawerLayoutTransitionManager(mDrawerLayout));
		mDrawerLayout.addDrawerListener(new EmbeddableDrawerLayout.DrawerListener() {
			final FrameLayout leftDrawer = (FrameLayout) findViewById(R.id.left_drawer);
			final FrameLayout rightDrawer = (FrameLayout) findViewById(R.id.right_drawer);

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// When the slide offset is back to 0, both drawers are unlocked. While the right
				// one slides, the left is locked closed, and the other way round.
				if (slideOffset <= 0f) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawer);
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);
				} else if (drawerView == rightDrawer) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawer);
				} else if (drawerView == leftDrawer) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView == rightDrawer) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawer);
				} else if (drawerView == leftDrawer) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawer);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);

				// Closing either drawer resets both fragments to their centred list, with any
				// detail page closed.
				mEarlierFragment.closeDetailPage();
				mEarlierFragment.center();

				mLaterFragment.closeDetailPage();
				mLaterFragment.center();
			}
		});

		mEarlierFragment = NotificationsFragment.newInstance(NotificationsFragment.SIDE_LEFT);
		mLaterFragment = NotificationsFragment.newInstance(NotificationsFragment.SIDE_RIGHT);

		FragmentManager fm = getFragmentManager();

		fm.beginTransaction()
				.add(R.id.left_drawer, mEarlierFragment)
				.add(R.id.right_drawer, mLaterFragment)
				.commit();
		// Executed at once, so both drawer fragments are attached before the ScreenManager and the
		// later code use this fragment manager.
		fm.executePendingTransactions();

		// Overlays are shown in the full_screen container. Ids 0 to 4 are registered, and the
		// voice screen only when Constants.isVoiceControlEnabled(3) holds. onResume here starts
		// the manager, onStop pauses it, and onResume resumes it again through a post.
		mScreenManager = new ScreenManager(getBaseContext(), fm, R.id.full_screen);
		mScreenManager.registerScreen(0, "TEMP-SCREEN", TemperatureWarningFragment.class);
		mScreenManager.registerScreen(1, "PAIRING-SCREEN", PairingFragment.class);
		if (Constants.isVoiceControlEnabled(3)) {
			mScreenManager.registerScreen(2, "VOICE-SCREEN", VoiceFragment.class);
		}
		mScreenManager.registerScreen(3, "CHARGING-SCREEN", ChargingFragment.class);
		mScreenManager.registerScreen(4, "UPDATE-SCREEN", UpdateFragment.class);
		mScreenManager.onResume();

		mDrawerBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Non-urgent broadcasts are dropped; only urgent ones go to the pending slot.
				final boolean isUrgent = intent.getBooleanExtra("urgency", false);
				if (!isUrgent) {
					return;
				}

				final StreamItem notification = intent.getParcelableExtra("notification");
				// The intent action (OPEN_EARLIER_DRAWER or OPEN_LATER_DRAWER) is passed on as the
				// drawer side.
				addPendingNotification(intent.getAction(), notification);
			}
		};

		mChargingBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onChargingReceived(intent);
			}
		};

		mUpdateWatchBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The update screen is presented only when the force flag is true; the flag
				// defaults to false.
				if (intent.getBooleanExtra("open_force_update_screen", false)) {
					mScreenManager.present(UpdateFragment.class, mControlHub.getHandler());
				}
			}
		};

		IntentFilter filter = new IntentFilter("OPEN_EARLIER_DRAWER");
		filter.addAction("OPEN_LATER_DRAWER");
		registerReceiver(mDrawerBroadcastReceiver, filter);


		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state to
		// onChargingReceived right away.
		final IntentFilter chargingFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mChargingBroadcastReceiver, chargingFilter);


		final IntentFilter updateWatchFilter = new IntentFilter("force_update_watch");
		registerReceiver(mUpdateWatchBroadcastReceiver, updateWatchFilter);


		// The first pairing state is read synchronously from the content resolver instead of
		// waiting for the loader in onStart, so the isPairing checks below already see it.
		if (!mRetailModeEnabled) {
			ALog.d("retail mode OFF");
			updatePairingState(PairingProgress.pairingProgress(getContentResolver()));
		}

		// Unit loader with id 1, destroyed in onDestroy. A null unit or product is ignored.
		// Otherwise the look is applied, and while pairing, dismissal of the pairing screen is
		// scheduled 5 s later and any watchdog is cancelled. closingPairing stops a second
		// dismissal from being scheduled during those 5 s. The else branch is taken both while a
		// close is pending and when not pairing at all.
		new UnitLoaderConfig<>()
				.activity(this)
				.loaderId(1)
				.type(Unit.TYPE_NAME).key(CurrentDevice.unitId())
				.updater(new OnUpdate<Unit>() {
					public boolean closingPairing;

					@Override
					public void onUpdate(final Unit unit) {
						if (unit == null) {
							ALog.d("UnitLoader=ON_LOAD, Action=IGNORE, Reason=UNIT_NULL");
							return;
						}
						if (unit.getProduct() == null) {
							ALog.d("UnitLoader=ON_LOAD, Action=IGNORE, Reason=PRODUCT_NULL");
							return;
						} else {
							ALog.d("UnitLoader=ON_LOAD, Unit='%s', Product='%s'",
									unit.getUnitId(), unit.getProduct());
						}

						// Posted, so setLookForUnit runs on the pager's thread.
						mControlHub.post(new Runnable() {
							@Override
							public void run() {
								setLookForUnit(unit);
							}
						});

						if (isPairing() && closingPairing == false) {
							ALog.d("UnitLoader=ON_LOAD, Action=CLOSING_PAIRING_SCREEN");
							closingPairing = true;
							if (mWaitForUnitData != null) {
								mControlHub.removeCallbacks(mWaitForUnitData);
								mWaitForUnitData = null;
							}
							mControlHub.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (closingPairing) {
										mScreenManager.dismiss(PairingFragment.class, null);
										closingPairing = false;
									}
								}
							}, TimeUnit.SECONDS.toMillis(5));
						} else {
							ALog.d("UnitLoader=ON_LOAD, Action=PAIRING_SCREEN_ALREADY_CLOSING");
						}
					}
				}).register();

		// The charging-state check runs only outside pairing.
		ChargingFragment.DISABLE_CHECK_CHARGING_STATE = BuildConfig.DISABLE_CHECK_CHARGING_STATE;
		if (!isPairing()) {
			ChargingFragment.checkChargingState();
		}
	}

	/**
	 * Main-thread, one-shot setup of the pager: it collects its fragments, becomes visible on the
	 * default complication, and then installs the listeners that need the pager. A second call
	 * throws after logging.
	 */
	@MainThread
	@Override
	public void initView() {
		ALog.d("Main=INIT_MAIN_UI, BuildConfig=%b", BuildConfig.DEBUG);
		if (++mInitializationCount > 1) {
			ALog.e("Main=INIT_MAIN_UI, BuildConfig=%b, Error=INITIALIZING_TWICE", BuildConfig.DEBUG);
			throw new RuntimeException("Initializing Twice!");
		}

		mControlHub.collectFragments(getFragmentManager());
		mControlHub.setVisibility(View.VISIBLE);
		mControlHub.showDefaultComplication();

		initViewDependentListeners();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DumpsysBatteryStatsHelper.getInstance().close();

		// Ids 1 and 43179 are the unit and navigation loaders. Each receiver is null-checked
		// because the phone and complication receivers exist only after initView.
		getLoaderManager().destroyLoader(1);
		getLoaderManager().destroyLoader(43179);
		if (mDrawerBroadcastReceiver != null) {
			unregisterReceiver(mDrawerBroadcastReceiver);
		}
		if (mPhoneBroadcastReceiver != null) {
			unregisterReceiver(mPhoneBroadcastReceiver);
		}
		if (mSwitchComplicationBroadcastReceiver != null) {
			unregisterReceiver(mSwitchComplicationBroadcastReceiver);
		}
		if (mChargingBroadcastReceiver != null) {
			unregisterReceiver(mChargingBroadcastReceiver);
		}
		if (mUpdateWatchBroadcastReceiver != null) {
			unregisterReceiver(mUpdateWatchBroadcastReceiver);
		}
	}

	@Override
	protected void onPause() {
		ALog.d("On pause.");
		super.onPause();
		mPauseTimestamp = System.currentTimeMillis();

		// If the music page is showing and the watch's Bluetooth is connected, a media DISCONNECT
		// is sent to the phone. onResume sends the matching CONNECT.
		if (mControlHub.isAppCurrent(R.id.page_music_id) && BluetoothStatus.isBluetoothConnected(getContentResolver(), BluetoothNotificationObserver.Platform.WATCH)) {
			ALog.d("BluetoothConnectionStatus ViewPagerActivity Disconnect AVRCP");
			Message actionMessage = new MessageBuilder().setDestination("phone").setPayload(
					new MediaActionBuilder().setMediaEvent(MediaAction.MediaEvent.DISCONNECT).build()).build();
			RequestManager.enqueueRequest(this, actionMessage);
		}

		// && binds tighter than ||. A drawer showing a detail page stays open and its time is
		// recorded, so onStart can close it after GLANCE_TIMEOUT. In every other case both drawers
		// close now.
		if (isEarlierOpen() && mEarlierFragment.inDetailMode() || isLaterOpen() && mLaterFragment.inDetailMode()) {
			mLastSeenDrawer = System.currentTimeMillis();
		} else {
			mDrawerLayout.closeDrawers();
		}

		dismissVoiceScreen();
		mControlHub.onPause();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Example: paused at 100 s and started at 112 s gives 12 s, which is above 10 s. If the
		// watch is paired and initView has run, the default complication is posted.
		final long screenOffDeltaT = System.currentTimeMillis() - mPauseTimestamp;
		ALog.d("TimeSinceScreenOff=%.02fs!", screenOffDeltaT / 1E3f);

		if (screenOffDeltaT > BACK_TO_DEFAULT_TIMEOUT && mPairedTo != 0 && mInitializationCount > 0) {
			mControlHub.post(new Runnable() {
				@Override
				public void run() {
					ALog.d("ControlHub=SCREEN_TIMEOUT, Action=BACK_TO_DEFAULT_COMPLICATION");
					mControlHub.showDefaultComplication();
				}
			});
		}

		mPairingProgressLoader = new PairingProgressLoader(getApplicationContext());
		// A new loader is made on every start and keyed by the string's hash. It starts only
		// outside retail mode, and onStop stops and drops it.
		mPairingProgressLoader.registerListener("PairingFragmentTag".hashCode(),
				new Loader.OnLoadCompleteListener<PairingProgress>() {
					@Override
					public void onLoadComplete(Loader<PairingProgress> loader, PairingProgress data) {
						ALog.d("pairing progress loader onLoadComplete");
						updatePairingState(data);
					}
				}
		);
		if (!mRetailModeEnabled) mPairingProgressLoader.startLoading();

		// Example: a left drawer in detail mode was last seen at 50 s, and the activity starts at
		// 58 s. 8 s is more than 7 s, so both drawers close.
		if (isEarlierOpen() && mEarlierFragment.inDetailMode() || isLaterOpen() && mLaterFragment.inDetailMode()) {
			final long deltaT = System.currentTimeMillis() - mLastSeenDrawer;
			if (deltaT > GLANCE_TIMEOUT) {
				mDrawerLayout.closeDrawers();
			}
		}

		mAssetDependency.requestAll(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPairingProgressLoader != null) {
			mPairingProgressLoader.stopLoading();
			mPairingProgressLoader = null;
		}
		mScreenManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Posted to the pager's queue, so the media CONNECT check and the manager resume run after
		// the work already queued there.
		mControlHub.post(new Runnable() {
			@Override
			public void run() {
				if (mControlHub.isAppCurrent(R.id.page_music_id) && BluetoothStatus.isBluetoothConnected(getContentResolver(), BluetoothNotificationObserver.Platform.WATCH)) {
					ALog.d("BluetoothConnectionStatus ViewPagerActivity connect AVRCP");
					Message actionMessage = new MessageBuilder().setDestination("phone").setPayload(
							new MediaActionBuilder().setMediaEvent(MediaAction.MediaEvent.CONNECT).build()).build();
					RequestManager.enqueueRequest(ViewPagerActivity.this, actionMessage);
				}
				mScreenManager.onResume();
			}
		});
	}

	/**
	 * The auto mode is whatever the control hub pager resolves.
	 */
	@Override
	@NonNull
	protected String resolveAutoMode() {
		return mControlHub.resolveAutoMode();
	}

	/**
	 * Static, and takes the pager explicitly. restartLoader replaces any earlier loader under the
	 * same id. onUpdate keeps only categories whose service stream is 2, in their sorted order,
	 * and hands them to the pager; an empty list is passed when none match. Each change also wakes
	 * the screen for 500 ms.
	 */
	private static void startCheckForServicesCategoryChanges(int loaderId, Activity activity, final ControlHubPager controlHubPager) {

		LoaderManager.LoaderCallbacks<SortedServiceCategories> callback =
				new UserLoaderConfig<>()
						.activity(activity)
						.loaderId(loaderId)
						.type(SortedServiceCategories.TYPE_NAME)
						.updater(new OnUpdate<SortedServiceCategories>() {
							@Override
							public void onUpdate(final SortedServiceCategories data) {
								ALog.d("SetupControlHub=UPDATE");

								if (data == null) {
									ALog.d("SetupControlHub=UPDATE, Data=NULL");
									return;
								}

								// Only categories of service stream 2 are app settings
								final ArrayList<ServiceCategory> appSettings = new ArrayList<>();
								for (ServiceCategory category : data.getSortedCategories()) {
									switch (category.getServiceStream()) {
										case 2:
											appSettings.add(category);
											break;
										default:
											break;
									}
								}

								ALog.d("SetupControlHub=UPDATE, Data='%s'", data);
								controlHubPager.setAppSettings(appSettings);
							}
						})
						.runWhenChange(new AlwaysRun<SortedServiceCategories>() {
							@Override
							public void run(Loader<SortedServiceCategories> loader) {
								ALog.d("SetupControlHub=RECEIVED_WHILE_SLEEPING, Action=WAKING_UP");
								sLoadingScreenWakeLock.acquire(500);
							}
						})
						.createLoader();

		activity.getLoaderManager().restartLoader(loaderId, null, callback);
	}

	/**
	 * Queries the notification provider for the single navigation notification row and drives the
	 * pager's navigation page. The pager is held weakly, so the loader callback does not keep it
	 * alive.
	 */
	private static class NavigationLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		final Context context;
		final WeakReference<ControlHubPager> pagerRef;

		private NavigationLoaderCallback(Context context, ControlHubPager pager) {
			this.context = context;
			this.pagerRef = new WeakReference<>(pager);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(
					context,
					NotificationContract.Notifications.CONTENT_URI,
					new String[]{"data"},
					"notificationID=?",
					new String[]{"com.galteria.apps.NavigationItem.ID"},
					null
			);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Checks run in order: a disposed pager, then a disabled navigation page. Either one
			// ends the update without closing anything.
			final ControlHubPager pager = pagerRef.get();
			if (pager == null) {
				ALog.w("Error=PAGER_REF_DISPOSED");
				return;
			}

			if (!pager.isAppEnabled(R.id.page_navigation_id)) {
				ALog.w("Ignore=NAVIGATION_DISABLED");
				return;
			}

			// No row means the navigation notification was removed, so the page is deactivated.
			if (data == null || data.getCount() == 0) {
				ALog.d("Event=CLOSE, Category=LOCATION, Reason=NOTIFICATION_DELETED");
				closeNavigation(pager);
				return;
			}

			// Only the first row is read. Its stored notification is cast to
			// NavigationNotification, and a null result also closes navigation.
			data.moveToFirst();
			final NavigationNotification notification = (NavigationNotification)
					NotificationContract.Notifications.originalNotificationFromCursor(data);

			if (notification == null) {
				ALog.d("Event=CLOSE, Category=LOCATION, Reason=NOTIFICATION_NOT_FOUND");
				closeNavigation(pager);
				return;
			}

			ALog.d("Event=UPDATE, Category=LOCATION, Direction='%s', Target='%s'",
					notification.direction, notification.target);
			final NavigationFragment navigationFragment =
					(NavigationFragment) pager.app(NavigationFragment.class, R.id.page_navigation_id);
			navigationFragment.setData(notification);

			// The fragment is updated either way. The page is activated and switched to only when
			// it is not already current.
			if (pager.isAppCurrent(R.id.page_navigation_id)) {
				ALog.d("Event=UPDATE, Category=LOCATION, Action=NAV_SCREEN_PRESENT");
			} else {
				ALog.d("Event=UPDATE, Category=LOCATION, Action=CHANGE_TO_NAV_SCREEN");
				pager.setAppActive(R.id.page_navigation_id, true);
				pager.setCurrentApp(R.id.page_navigation_id);
			}
		}

		/**
		 * Deactivates the navigation page, and moves to the clock only if navigation was the page
		 * showing, so another page in view is left alone.
		 */
		private static void closeNavigation(ControlHubPager pager) {
			final boolean wasOnNavigation = pager.isAppCurrent(R.id.page_navigation_id);
			pager.setAppActive(R.id.page_navigation_id, false);
			if (wasOnNavigation) {
				pager.setCurrentApp(R.id.page_clock_id);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}

	/**
	 * Switches the pager to the complication id carried by the broadcast. It holds the pager
	 * weakly, like the navigation callback.
	 */
	private static class SwitchComplicationBroadcastReceiver extends BroadcastReceiver {
		final WeakReference<ControlHubPager> pagerRef;

		public SwitchComplicationBroadcastReceiver(ControlHubPager pager) {
			this.pagerRef = new WeakReference<>(pager);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final ControlHubPager pager = pagerRef.get();
			if (pager == null) {
				ALog.w("Error=PAGER_REF_DISPOSED");
				return;
			}

			// Intents without the extra are ignored, so the default 0 below is never applied.
			if (!intent.hasExtra("switch_complication_id")) {
				return;
			}

			final int complicationId = intent.getIntExtra("switch_complication_id", 0);

			pager.setCurrentComplication(complicationId);
		}
	}

	/**
	 * Turns phone call state broadcasts into pager and voice-screen changes. The pager and the
	 * screen manager are held weakly, and nothing is done once either is gone.
	 */
	private static class PhoneBroadcastReceiver extends BroadcastReceiver {
		final Context context;
		final WeakReference<ControlHubPager> pagerRef;
		final WeakReference<ScreenManager> screenManagerRef;

		public PhoneBroadcastReceiver(Context context, ControlHubPager pager, ScreenManager screenManager) {
			this.context = context;
			this.pagerRef = new WeakReference<>(pager);
			this.screenManagerRef = new WeakReference<>(screenManager);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final ControlHubPager pager = pagerRef.get();
			final ScreenManager screenManager = screenManagerRef.get();
			if (pager == null || screenManager == null) {
				ALog.w("Error=PAGER_REF_DISPOSED");
				return;
			}

			// Call states: 6 = idle, 4 = ringing, 16 = voice recognition requested, 17 = voice recognition listening
			final int callState = intent.getIntExtra("phone_call_state", 6);

			// A missing extra counts as idle (6). On idle, the phone page is deactivated, and the
			// clock is shown only if the phone page was current.
			if (callState == 6) {
				ALog.d("PhoneCallAction=STATE_CHANGED, ToState=CALL_SETUP_STATE_IDLE");

				if (pager.isAppEnabled(R.id.page_phone_id)) {
					final boolean wasOnPhone = pager.isAppCurrent(R.id.page_phone_id);
					pager.setAppActive(R.id.page_phone_id, false);
					if (wasOnPhone) {
						pager.setCurrentApp(R.id.page_clock_id);
					}
				}

				// When a voice screen is requested or showing, present hands back the fragment to
				// close. If it turns out not to be present, the voice-control end action is sent
				// instead.
				if (screenManager.isRequestedOrCurrent(VoiceFragment.class)) {
					screenManager.present(VoiceFragment.class, null)
							.then(new ScreenManager.ActionIfPresent<VoiceFragment>() {
								@Override
								public void ifPresent(VoiceFragment fragment) {
									ALog.d("VoiceControl=DISMISS, Result=PRESENT, Action=CLOSING");
									fragment.close();
								}
							})
							.or(new ScreenManager.ActionIfNotPresent() {
								@Override
								public void ifNotPresent() {
									ALog.d("VoiceControl=DISMISS, Result=NOT_PRESENT");
									RequestManager.enqueueRequest(context, PhoneCallStatus.getVoiceControlEndAction());
								}
							});
				}
			} else {
				if (callState == 16) {
					ALog.d("PhoneCallAction=IGNORE, ToState=CALL_STATE_VR_REQUESTED");
					return;
				}

				if (callState == 17) {
					ALog.d("PhoneCallAction=IGNORE, ToState=CALL_STATE_VR_LISTENING");
					return;
				}
				// For other states: ringing (4) wakes and rings the phone page. The page is then
				// activated and brought into view with a 100 ms screen wake, but only when it is
				// not already current.
				if (pager.isAppEnabled(R.id.page_phone_id)) {
					if (callState == 4) {
						final PhoneFragment phoneFragment =
								(PhoneFragment) pager.app(PhoneFragment.class, R.id.page_phone_id);

						phoneFragment.wakeupAndRing();
					}

					ALog.d("PhoneCallAction=STATE_CHANGED, ToState=%d", callState);

					if (!pager.isAppCurrent(R.id.page_phone_id)) {
						sLoadingScreenWakeLock.acquire(TimeUnit.MILLISECONDS.toMillis(100));
						pager.setAppActive(R.id.page_phone_id, true);
						pager.setCurrentApp(R.id.page_phone_id);
					}
				} else {
					ALog.w("Ignore=PHONE_DISABLED");
				}
			}
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		ALog.e("onServiceConnected for HFDevice profile in Experiments - should never happen");
		// The proxy is cast to the hands-free device type. A call event handler is registered and
		// audio disconnected, and any exception from these calls is logged.
		BluetoothHfDevice bluetoothHfDevice = (BluetoothHfDevice) proxy;
		if (bluetoothHfDevice != null) {
			try {
				PhoneCallEventHandler eventHandler = new PhoneCallEventHandler(this);
				bluetoothHfDevice.registerEventHandler(eventHandler);
				bluetoothHfDevice.disconnectAudio();
			} catch (Exception ex) {
				ALog.e("Bluetooth problem: %s", ex.getMessage());
			}
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {
	}

	/**
	 * Maps the unit's product to a look theme. It builds a map from two parallel resources,
	 * sku_key[i] to ui_theme[i], so ui_theme needs at least as many entries. The SKU is looked up
	 * first, and the product name only when the SKU is null. Example: a SKU at index 2 gets
	 * ui_theme[2]. It returns true only when a non-empty theme was applied and the assets were
	 * requested again.
	 */
	boolean setLookForUnit(Unit unit) {
		boolean updated = false;
		Product product = unit.getProduct();
		if (product != null) {
			String theme = null;
			String sku = null;

			final String[] skuArray = getResources().getStringArray(R.array.sku_key);
			final String[] themeArray = getResources().getStringArray(R.array.ui_theme);
			final ArrayMap<String, String> skuMap = new ArrayMap<>(skuArray.length);
			for (int index = 0; index < skuArray.length; ++index) {
				final String key = skuArray[index];
				final String value = themeArray[index];
				skuMap.put(key, value);
			}
			sku = product.getSku();
			if (sku != null) {
				theme = skuMap.get(sku);
				ALog.d("Looks=UNIT_SET, Unit='%s', Sku='%s', Theme='%s'",
						unit.getUnitId(), sku, theme);
			} else {
				final String productName = product.getName();
				if (productName != null) {
					theme = skuMap.get(productName);
					ALog.d("Looks=UNIT_SET, Unit='%s', Sku=NULL, ProductName='%s', Theme='%s'",
							unit.getUnitId(), productName, theme);
				}
			}

			if (theme != null && !theme.isEmpty()) {
				setLook(theme);
				mAssetDependency.requestAll(this);
				ALog.d("Unit %s - %s", unit.getUnitId(), theme);
				updated = true;
			} else {
				ALog.d("Looks=UNIT_SET, Unit='%s', Action=IGNORE, Reason=CANNOT_FIND_A_THEME",
						unit.getUnitId());

			}
		} else {
			ALog.d("Looks=UNIT_SET, Unit='%s', Action=IGNORE, Reason=PRODUCT_NULL",
					unit.getUnitId());
		}
		return updated;
	}

	/**
	 * Handles battery broadcasts. EXTRA_TEMPERATURE is in tenths of a degree Celsius: 605 gives
	 * 60.5, which is above 60, so the warning is shown and nothing else is checked. 600 gives
	 * 60.0, which is not above 60. A missing extra reads as 0.
	 */
	void onChargingReceived(Intent intent) {
		int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		boolean overheating = temperature / 10f > 60f;

		if (overheating) {
			ALog.d("Charging=OVERHEATING");
			mScreenManager.present(TemperatureWarningFragment.class, mControlHub.getHandler());
			return;
		}

		// Leaving the overheating state dismisses the warning only if it is requested or showing.
		if (mScreenManager.isRequestedOrCurrent(TemperatureWarningFragment.class)) {
			ALog.d("Charging=NOT_OVERHEATING");
			mScreenManager.dismiss(TemperatureWarningFragment.class, mControlHub.getHandler());
		}

		final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		// A full battery counts as charging, so the charging screen stays up while the watch sits
		// on the charger at 100%.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;

		if (isCharging) {
			ALog.d("Charging=CHARGING");
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Status, level and scale go to the charging fragment once it is present. A missing
			// level or scale reaches it as -1.
			mScreenManager.present(ChargingFragment.class, mControlHub.getHandler(), true)
					.then(new ScreenManager.ActionIfPresent<ChargingFragment>() {
						@Override
						public void ifPresent(ChargingFragment fragment) {
							ALog.d("Charging=CHARGING, Action=CALLBACK");
							fragment.setChargingStatus(status, level, scale);
						}
					});
		} else {
			ALog.d("Charging=NOT_CHARGING");
			mScreenManager.dismiss(ChargingFragment.class, mControlHub.getHandler(), true);
		}
	}

	/**
	 * Status 5 sets mPairedTo to 4 with voice flag 2, status 7 sets 2 with flag 1, and any other
	 * status sets 0 with flag 0. The flag decides the long-touch override on the root view.
	 */
	void updatePairingState(final PairingProgress pairingProgress) {

		ALog.d("updatePairingState");
		// Voice control flag: 2 = Android, 1 = iOS, 0 = nothing
		int flag;
		switch (pairingProgress.getPairingStatus()) {
			case 5: {
				ALog.d("Paired to Android");
				mPairedTo = 4;
				flag = 2;
				break;
			}
			case 7: {
				ALog.d("Paired to iOS");
				mPairedTo = 2;
				flag = 1;
				break;
			}
			default: {
				ALog.d("Paired to Nothing");
				mPairedTo = 0;
				flag = 0;
				break;
			}
		}

		final boolean enableLongTouch = Constants.isVoiceControlEnabled(flag);
		TouchForwarder touchForwarder = (TouchForwarder) findViewById(R.id.root_view);
		touchForwarder.setLongTouchEnableOverride(enableLongTouch);

		// The pairing screen is presented when unpaired, or refreshed when it is already current.
		// Once it is present and paired with no watchdog pending, a 45 s watchdog is posted. If it
		// fires, it asks the watch to power-cycle Bluetooth and sets the error screen.
		if (mPairedTo == 0 || mScreenManager.isCurrent(PairingFragment.class)) {
			ALog.d("paired to nothing or on pairing screen");
			mScreenManager.present(PairingFragment.class, mControlHub.getHandler())
					.then(new ScreenManager.ActionIfPresent<PairingFragment>() {
						@Override
						public void ifPresent(final PairingFragment fragment) {
							ALog.d("Pairing=IS_PRESENT, Progress=%s", pairingProgress);

							if (mPairedTo != 0 && mWaitForUnitData == null) {
								mWaitForUnitData = new Runnable() {
									@Override
									public void run() {
										// Paired but no unitData received. Power cycle BT
										Message btCycleMessage = new MessageBuilder()
												.setDestination("watch")
												.setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
														.setDestination("watch")
														.setAction(WatchSettingsAction.Action.POWER_CYCLE_BLUETOOTH)
														.build())
												.build();
										RequestManager.enqueueRequest(ViewPagerActivity.this, btCycleMessage);
										if (fragment != null)
											fragment.setScreen(PairingFragment.PairingState.ERROR);
										mWaitForUnitData = null;
									}
								};
								mControlHub.postDelayed(mWaitForUnitData, 45000);
							}

							fragment.updateState(pairingProgress);
						}
					});
		}
	}

	/**
	 * Outside retail mode, pairing means either no paired platform or a pairing screen that is
	 * requested or showing.
	 */
	@Override
	public boolean isPairing() {
		if (mRetailModeEnabled) {
			ALog.d("PairingProvider=IS_PAIRING_STATE, Result=NOT_PAIRING, REASON=IN_RETAIL_MODE");
			return false;
		}
		return mPairedTo == 0
				|| mScreenManager.isRequestedOrCurrent(PairingFragment.class);
	}

	@Override
	public boolean isPaired() {
		if (mRetailModeEnabled) {
			ALog.d("PairingProvider=IS_PAIRED_STATE, Result=PAIRED, REASON=IN_RETAIL_MODE");
			return true;
		}
		return mPairedTo != 0;
	}

	/**
	 * Returns mPairedTo unchanged, using the codes noted on that field.
	 */
	@Override
	public int getPairingState() {
		return mPairedTo;
	}

	@Override
	public ScreenManager getScreenManager() {
		return mScreenManager;
	}

	/**
	 * Replaces whatever is in the full-screen container with a fading loading fragment for the
	 * tag, and executes the change at once.
	 */
	@Override
	public void showLoadingScreen(String tag) {
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
				.replace(R.id.full_screen, LoadingScreenFragment.newInstance(tag))
				.commit();
		getFragmentManager().executePendingTransactions();
	}

	/**
	 * The task is posted only when the slot is empty, and the slot is overwritten every time.
	 * Example: two urgent broadcasts before the task runs post one task, which shows the second
	 * notification.
	 */
	private void addPendingNotification(String side, StreamItem notification) {
		mLastSeenDrawer = System.currentTimeMillis();

		final PendingNotification pendingNotification =
				new PendingNotification(side, mLastSeenDrawer, notification);

		final boolean canIssuePendingNotificationTask = mPendingNotification == null;
		if (canIssuePendingNotificationTask) {
			ALog.d("PendingNotification=ENQUEUEING");
			mControlHub.post(mOpenPendingNotificationTask);
		}

		mPendingNotification = pendingNotification;
	}

	/**
	 * START is the left, earlier drawer; END, below, is the right, later drawer.
	 */
	private boolean isEarlierOpen() {
		return mDrawerLayout.isDrawerOpen(Gravity.START);
	}

	private boolean isLaterOpen() {
		return mDrawerLayout.isDrawerOpen(Gravity.END);
	}

	/**
	 * Opens a drawer unless the opposite one is open or this one is locked closed. Any side value
	 * other than left or right does nothing.
	 */
	public void openDrawer(@NotificationsFragment.Side int side) {
		if (side == NotificationsFragment.SIDE_LEFT) {
			if (isLaterOpen()) {
				ALog.d("LeftDrawer=REQUEST_OPEN, Result=DENIED, Reason=RIGHT_DRAWER_OPEN");
				return;
			}
			if (mDrawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
				ALog.d("LeftDrawer=REQUEST_OPEN, Result=DENIED, Reason=LEFT_DRAWER_LOCKED");
				return;
			}
			ALog.d("LeftDrawer=REQUEST_OPEN, Result=DONE");
			mDrawerLayout.openDrawer(Gravity.START);
		} else if (side == NotificationsFragment.SIDE_RIGHT) {
			if (isEarlierOpen()) {
				ALog.d("RightDrawer=REQUEST_OPEN, Result=DENIED, Reason=LEFT_DRAWER_OPEN");
				return;
			}
			if (mDrawerLayout.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
				ALog.d("RightDrawer=REQUEST_OPEN, Result=DENIED, Reason=RIGHt_DRAWER_LOCKED");
				return;
			}
			ALog.d("RightDrawer=REQUEST_OPEN, Result=DONE");
			mDrawerLayout.openDrawer(Gravity.END);
		}
	}

	/**
	 * The navigation loader uses initLoader, so an existing loader with that id is reused. The
	 * null checks register each receiver only once. The category loader is restarted under id
	 * 700784.
	 */
	private void initViewDependentListeners() {
		ALog.d("Init=LOADER, Action=INSTALL, Type=NAVIGATION, Id=0xA8AB");
		getLoaderManager().initLoader(43179, null, new NavigationLoaderCallback(getApplicationContext(), mControlHub));

		if (mPhoneBroadcastReceiver == null) {
			ALog.d("Init=RECEIVER, Action=INSTALL, Type=PHONE_CALLS");
			mPhoneBroadcastReceiver = new PhoneBroadcastReceiver(getApplicationContext(), mControlHub, mScreenManager);
			IntentFilter phoneFilter = new IntentFilter("phone_calls");
			registerReceiver(mPhoneBroadcastReceiver, phoneFilter);
		}


		if (mSwitchComplicationBroadcastReceiver == null) {
			ALog.d("Init=RECEIVER, Action=INSTALL, Type=SWITCH_COMPLICATION");
			mSwitchComplicationBroadcastReceiver = new SwitchComplicationBroadcastReceiver(mControlHub);
			IntentFilter switchComplicationFilter = new IntentFilter("switch_complication");
			registerReceiver(mSwitchComplicationBroadcastReceiver, switchComplicationFilter);
		}


		ALog.d("Init=LOADER, Action=INSTALL, Type=CATEGORY, Id=0xAB170");
		startCheckForServicesCategoryChanges(700784, this, mControlHub);

		// When voice control is enabled for 3, a long press on the root view is consumed. It posts
		// the vibration and presents the voice screen at once.
		if (Constants.isVoiceControlEnabled(3)) {
			View view = findViewById(R.id.root_view);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ALog.d("Long touch detected!");
					v.post(new Runnable() {
						@Override
						public void run() {
							Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(VIBRATION_TIME);
						}
					});
					mScreenManager.present(VoiceFragment.class, null);
					return true;
				}
			});
		}
	}

	/**
	 * Acts only when the voice screen is current. A 300 ms CPU wake lock covers a background
	 * thread that reads the call status from the provider. If the state is voice-recognition
	 * requested or listening, the thread inserts the end request straight into the requests
	 * provider. The thread's single release ends the lock, since it is not reference counted.
	 */
	public void dismissVoiceScreen() {
		if (mScreenManager.isCurrent(VoiceFragment.class)) {
			ALog.d("VoiceControl=ACTIVITY_PAUSE, Action=DISMISSING_VOICE_CONTROL");
			sCPUOnlyWakeLock.acquire(300);
			mScreenManager.dismiss(VoiceFragment.class, null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					ALog.d("VoiceControl=ACTIVITY_PAUSE, Action=THREAD_START");
					final ContentResolver resolver = getContentResolver();
					final PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(resolver);
					final int phoneCallState = phoneCallStatus.getCallState();
					// 16 = voice recognition requested, 17 = voice recognition listening
					if (phoneCallState == 16
							|| phoneCallState == 17) {
						ALog.d("VoiceControl=ACTIVITY_PAUSE, Action=SEND_DISMISS");
						resolver.insert(RequestsContract.Requests.CONTENT_URI,
								RequestsContract.Requests.contentValuesFor(
										PhoneCallStatus.getVoiceControlEndAction()));
					}
					sCPUOnlyWakeLock.release();
				}
			}).start();
		}
	}
}
