/*
 * Shows one fragment at a time in a target container, chosen by priority among the screens that
 * have been requested. registerScreen records each fragment class with a tag and an order. present
 * and dismiss add and remove entries in mRequested, which stays sorted by order so that its first
 * entry is the screen that should be shown. Each call returns a Continuation that later runs
 * present, not-present or always callbacks, possibly on a handler. onResume and onPause track
 * whether the host is resumed, and onResume re-applies the top request.
 */
package com.galteria.experiments.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.galteria.experiments.R;
import com.galteria.util.ALog;

public class ScreenManager {

	public interface ScreenManagerProvider {
		ScreenManager getScreenManager();
	}

	/**
	 * The result handle returned by present and dismiss. Each field holds at most one callback of
	 * each kind, and while the continuation is unresolved, a later then or or call of the same
	 * kind overwrites the earlier one.
	 */
	public static class Continuation<T extends Fragment> {
		boolean resolved;
		T fragment;
		ActionIfPresent<T> present;
		ActionIfNotPresent notPresent;
		Action<T> always;
		final Class<T> klass;

		public Continuation(Class<T> klass) {
			this.klass = klass;
		}


		/**
		 * Marks the continuation resolved and posts one task for the callbacks attached so far:
		 * ifPresent plus always for a non-null result, or ifNotPresent plus always for null. If no
		 * callback is attached, the task is null and nothing is posted. A continuation resolved
		 * inside present or dismiss before the caller chains anything therefore runs its later
		 * callbacks synchronously and ignores the handler.
		 */
		Continuation<T> resolve(Fragment result, Handler continuationHandler) {
			resolved = true;
			// klass.cast accepts null, so the not-present path passes through here unchanged.
			fragment = klass.cast(result);
			Runnable task;
			if (result != null) {
				ALog.d("ScreenManager=RESOLVE, FragmentInstance='%s', Action=CALLING_BACK", fragment);
				task = createResolveTask(present, always, fragment);
			} else {
				ALog.d("ScreenManager=RESOLVE, FragmentInstance=NULL, Action=CALLING_BACK");
				task = createResolveTask(notPresent, always);
			}
			post(continuationHandler, task);
			return this;
		}

		public Continuation<T> then(final Action<T> always) {
			// Once resolved, always runs at once with the stored fragment, which may be null.
			if (resolved) {
				ALog.d("ScreenManager=RESOLVE, FragmentInstance='%s', Action=CALLING_BACK", fragment);
				always.done(fragment);
			} else {
				this.always = always;
			}
			return this;
		}

		public Continuation<T> then(final ActionIfPresent<T> presentAction) {
			if (resolved) {
				if (fragment != null) {
					ALog.d("ScreenManager=RESOLVE, FragmentInstance='%s', Action=CALLING_BACK", fragment);
					presentAction.ifPresent(fragment);
				}
			} else {
				this.present = presentAction;
			}
			return this;
		}

		public Continuation<T> or(final ActionIfNotPresent notPresentAction) {
			if (resolved) {
				if (this.fragment == null) {
					ALog.d("ScreenManager=RESOLVE, FragmentInstance=NULL, Action=CALLING_BACK");
					notPresentAction.ifNotPresent();
				}
			} else {
				this.notPresent = notPresentAction;
			}
			return this;
		}

		/**
		 * A null handler runs the task on the calling thread; a null task is skipped.
		 */
		static void post(Handler handler, Runnable task) {
			if (task != null) {
				if (handler != null) {
					handler.post(task);
				} else {
					task.run();
				}
			}
		}

		/**
		 * Returns null when neither callback is set; otherwise it returns a task that runs
		 * ifPresent before always.
		 */
		static <T extends Fragment> Runnable createResolveTask(final ActionIfPresent<T> action, final Action<T> always, final T result) {
			if (action != null || always != null) {
                if (action == null) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            always.done(result);
                        }
                    };
                } else {
                    if (always == null) {
                        return new Runnable() {
							@Override
							public void run() {
								action.ifPresent(result);
							}
						};
                    } else {
                        return new Runnable() {
							@Override
							public void run() {
								action.ifPresent(result);
								always.done(result);
							}
						};
                    }
                }
            }
            return null;
		}

		/**
		 * This is the not-present counterpart; always receives null.
		 */
		static <T extends Fragment> Runnable createResolveTask(final ActionIfNotPresent action, final Action<T> always) {
			if (action != null || always != null) {
                if (action == null) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            always.done(null);
                        }
                    };
                } else {
                    if (always == null) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                action.ifNotPresent();
                            }
                        };
                    } else {
                        return new Runnable() {
                            @Override
                            public void run() {
                                action.ifNotPresent();
                                always.done(null);
                            }
                        };
                    }
                }
            }
            return null;
		}
	}

	final FragmentManager mManager;
	final int mTargetViewId;
	/**
	 * Pending requests are keyed by order. SparseArray keeps keys ascending, so valueAt(0) is the
	 * request with the lowest order, and that request wins.
	 */
	final SparseArray<Class<? extends Fragment>> mRequested;
	/**
	 * Holds the registered order of each class. registerScreen removes a class's old entry before
	 * adding the new one, so each class holds one key.
	 */
	final SparseArray<Class<? extends Fragment>> mOrder;
	final ArrayMap<Class<? extends Fragment>, String> mTagMapper;
	/**
	 * Continuations waiting for a requested screen that could not be shown yet; dismiss resolves
	 * one when its class becomes the top request.
	 */
	final ArrayMap<Class<? extends Fragment>, Continuation<? extends Fragment>> mContinuationMapper;
	final PowerManager.WakeLock mScreenWakeLock;

	/**
	 * Set by onResume and cleared by onPause; dismiss removes a fragment only while this is true.
	 */
	boolean resumed;


	public interface Action<T extends Fragment> {
		void done(@Nullable T fragment);
	}

	public interface ActionIfPresent<T extends Fragment> {
		void ifPresent(T fragment);
	}

	public interface ActionIfNotPresent {
		void ifNotPresent();
	}

	public ScreenManager(Context context, final FragmentManager manager, @IdRes int targetViewId) {
		this.mManager = manager;
		this.mTargetViewId = targetViewId;

		mTagMapper = new ArrayMap<>();
		mContinuationMapper = new ArrayMap<>();
		mRequested = new SparseArray<>();
		mOrder = new SparseArray<>();

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// These flags turn the screen on at full brightness when the lock is acquired and keep it
		// on briefly after release.
		mScreenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName() + ".wakeLock");
		// With reference counting off, repeated acquire(500) calls need no matching releases; each
		// one simply times out after 500 ms.
		mScreenWakeLock.setReferenceCounted(false);
	}

	/**
	 * Registers a screen or {@link Fragment} which can be retrieved and set at a later point of time.
	 * Registering the same screen again replaces its previous order. Lower value means higher priority.
	 *
	 * @param order Priority of screen
	 * @param tag Tag of fragment
	 * @param klass Class of screen
	 * @see #present(Class, Handler)
	 */
	public void registerScreen(int order, String tag, @NonNull Class<? extends Fragment> klass) {
		String old = mTagMapper.put(klass, tag);
		if (old != null) {
			ALog.d("ScreenManager=REGISTER, ");
		}
		// indexOfValue compares by identity, which is enough for Class objects.
		int oldIndex = mOrder.indexOfValue(klass);
		if (oldIndex >= 0) mOrder.removeAt(oldIndex);
		mOrder.put(order, klass);
	}

	public void onResume() {
		resumed = true;
		// Reconciles the container with the requests: if any are pending, the top one is shown
		// unless it is already current; otherwise whatever fragment sits in the container is
		// removed.
		if (mRequested.size() > 0) {
			Class<? extends Fragment> klass = mRequested.valueAt(0);
			if (!isCurrent(klass)) {
				replace(klass, mTagMapper.get(klass));
			}
		} else {
			Fragment current = mManager.findFragmentById(mTargetViewId);
			if (current != null) {
				remove(current);
			}
		}
	}

	public void onPause() {
		resumed = false;
	}

	public <T extends Fragment> boolean isCurrent(@NonNull Class<T> klass) {
		Fragment current = mManager.findFragmentById(mTargetViewId);
		return klass.isInstance(current);
	}

	/**
	 * True if the class is on screen or waiting in mRequested at any priority.
	 */
	public <T extends Fragment> boolean isRequestedOrCurrent(@NonNull Class<T> klass) {
		Fragment current = mManager.findFragmentById(mTargetViewId);
		return klass.isInstance(current) || (mRequested.indexOfValue(klass) >= 0);
	}

	public <T extends Fragment> Continuation<T> present(@NonNull Class<T> klass, Handler handler) {
		return present(klass, handler, false);
	}

	public <T extends Fragment> Continuation<T> present(@NonNull Class<T> klass, Handler handler, boolean turnScreenOn) {
		Continuation<T> result;

		String tag = this.mTagMapper.get(klass);

		// An unregistered class resolves at once with null, so only or and always callbacks fire.
		if (mTagMapper.get(klass) == null) {
			ALog.w("ScreenManager=GET, Type='%s', Result=IGNORE, Reason=CLASS_NOT_REGISTERED", klass.getSimpleName());
			result = new Continuation<>(klass).resolve(null, handler);
		} else {
			Fragment current = mManager.findFragmentById(mTargetViewId);
			result = new Continuation<>(klass);
			if (klass.isInstance(current)) {
				ALog.d("ScreenManager=GET, Type='%s', State=PRESENT, Instance='%s'", klass.getSimpleName(), current);
				result = result.resolve(klass.cast(current), handler);
			} else {
				// A class that is already waiting keeps its earlier request, and the new
				// continuation replaces any stored one for that class.
				int requestedOldOrder = mRequested.indexOfValue(klass);
				if (requestedOldOrder >= 0) {
					ALog.w("ScreenManager=GET, Type='%s', Result=IGNORE, Reason=ALREADY_REQUESTED", klass.getSimpleName());
					mContinuationMapper.put(klass, result);
				} else {
					int orderIndex = mOrder.indexOfValue(klass);
					// The request is keyed by the class's registered order, so requests sort by
					// priority.
					int requestOrder = mOrder.keyAt(orderIndex);
					mRequested.put(requestOrder, klass);

					if (current != null) {
						// not present & any fragment is active
						boolean isHighPriority = mRequested.valueAt(0) == klass;
						// Example: with A registered at 10 and B at 20, presenting B while A is
						// shown puts 20:B into mRequested. valueAt(0) is still A, so B's
						// continuation is stored and returned unresolved.
						if (!isHighPriority) {
							// priority is lower than whatever is requested
							ALog.w("ScreenManager=GET, Type='%s', Result=IGNORE, Reason=LOWER_PRIORITY, Current='%s'", klass.getSimpleName(), current.getClass().getSimpleName());
							mContinuationMapper.put(klass, result);
							return result;
						}
						ALog.w("ScreenManager=GET, Type='%s', Result=CHANGE, Reason=HIGHER_PRIORITY, Current='%s'", klass.getSimpleName(), current.getClass().getSimpleName());
					}
					// priority is higher
					ALog.d("ScreenManager=GET, Type='%s', State=NOT_PRESENT, Action=ADDING'", klass.getSimpleName());
					// The wake lock is taken only when a fragment is actually being shown.
					if (turnScreenOn) mScreenWakeLock.acquire(500);
					// replace runs its transaction synchronously. It returns null if instantiation
					// fails, which then resolves as not present.
					T fragment = replace(klass, tag);
					result = result.resolve(fragment, handler);
				}
			}
		}
		return result;
	}

	public <T extends Fragment> Continuation<T> dismiss(Class<T> klass, Handler handler) {
		return dismiss(klass, handler, false);
	}

	public <T extends Fragment> Continuation<T> dismiss(Class<T> klass, Handler handler, boolean turnOnScreen) {
		// The index in mRequested equals the priority rank, so index 0 means the dismissed screen
		// is the one meant to be on top.
		int requestedIndex = mRequested.indexOfValue(klass);
		Continuation<T> result = new Continuation<>(klass);
		if (requestedIndex < 0) {
			ALog.d("ScreenManager=DISMISS, Type='%s', Result=IGNORE, Reason=NOT_REQUESTED", klass.getSimpleName());
			result = result.resolve(null, handler);
		} else {
			mRequested.removeAt(requestedIndex);
			mContinuationMapper.remove(klass);
			Fragment current = mManager.findFragmentById(this.mTargetViewId);
			// A lower-priority request is simply dropped, and the screen shown does not change.
			if (requestedIndex != 0) {
				// is not on top
				ALog.d("ScreenManager=DISMISS, Type='%s', State=NOT_ON_TOP, Result=IGNORE", klass.getSimpleName());
				result = result.resolve(null, handler);
			} else {
				// Example: with requests 10:A and 20:B and A shown, dismissing A leaves 20:B. This
				// call resolves with A, A is replaced by B, and B's stored continuation resolves
				// with the new B.
				if (mRequested.size() > 0) {
					Class<? extends Fragment> newScreen = mRequested.valueAt(0);
					// If old screen == dismissedClass, then resolve with old screen
					if (klass.isInstance(current)) {
						ALog.d("ScreenManager=DISMISS, Type='%s', State=PRESENT, Result=REPLACE, NewScreen='%s'", klass.getSimpleName(), newScreen.getSimpleName());
						result.resolve(klass.cast(current), handler);
					} else {
						// If old screen != dismissed class, then resolve with null
						if (current != null) {
							ALog.d("ScreenManager=DISMISS, Type='%s', State=NOT_PRESENT, Result=REPLACE, NewScreen='%s', OldScreen='%s'", klass.getSimpleName(), newScreen.getSimpleName(), current.getClass().getSimpleName());
							result.resolve(null, handler);
						} else {
							// With no fragment in the container, this result is left unresolved.
							ALog.d("ScreenManager=DISMISS, Type='%s', State=NOT_PRESENT, Result=REPLACE, NewScreen='%s', OldScreen=NONE", klass.getSimpleName(), newScreen.getSimpleName());
						}
					}
					// Only a stored continuation for the new screen is resolved here; a caller of
					// present that chained nothing waiting receives no callback.
					Fragment fragment = replace(newScreen, mTagMapper.get(newScreen));
					// Only a caller waiting on the new screen is resolved, once, and the wake lock is
					// taken only in that case.
					Continuation<? extends Fragment> newScreenContinuation = mContinuationMapper.remove(newScreen);
					if (newScreenContinuation != null) {
						if (turnOnScreen) mScreenWakeLock.acquire(500);

						newScreenContinuation.resolve(fragment, handler);
					}
				} else {
					// this is the only screen
					// If old screen == dissmissed class, then remove and resolve with old screen
					if (klass.isInstance(current)) {
						// Dismissing the last request empties the container, but only while
						// resumed. Otherwise the fragment stays until onResume finds no requests
						// and removes it.
						if (resumed) {
							ALog.d("ScreenManager=DISMISS, Type='%s', State=PRESENT, Result=REMOVE", klass.getSimpleName());
							if (turnOnScreen) mScreenWakeLock.acquire(500);
							remove(current);
						} else {
							// just resolve continuation, cannot remove a fragment while not being resumed
							ALog.d("ScreenManager=DISMISS, Type='%s', Result=IGNORE, Reason=NOT_RESUMED", klass.getSimpleName());
						}
						result.resolve(klass.cast(current), handler);
					} else {
						// The request is dropped, but this result is never resolved.
						ALog.d("ScreenManager=DISMISS, Type='%s', Result=IGNORE, Reason=NOT_PRESENT", klass.getSimpleName());
					}
				}
			}
		}
		return result;
	}

	private void remove(Fragment current) {
		mManager.beginTransaction()
				.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
				.remove(current)
				.commitAllowingStateLoss();
		// executePendingTransactions applies the commit before returning, so findFragmentById
		// reflects the change on the next call. commitAllowingStateLoss lets the transaction run
		// after the state has been saved.
		mManager.executePendingTransactions();
	}

	@Nullable
	private <T extends Fragment> T replace(Class<T> klass, String tag) {
		// Logs the error & returns null if the fragment cannot be instantiated.
		T fragment = null;
		try {
			// This needs a public no-argument constructor, and the fragment is added under the
			// registered tag.
			fragment = klass.newInstance();

			mManager.beginTransaction()
					.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
					.replace(mTargetViewId, fragment, tag)
					.commitAllowingStateLoss();
			mManager.executePendingTransactions();
		} catch (InstantiationException | IllegalAccessException e) {
			ALog.e("ScreenManager=GET, Type='%s', State=ERROR, Reason=CANNOT_INSTANTIATE", e, klass.getSimpleName());
		}
		return fragment;
	}
}
