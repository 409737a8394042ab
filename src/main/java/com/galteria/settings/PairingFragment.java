/*
 * Drives the pairing screens: each PairingState has a layout that is shown as a Scene inside one
 * FrameLayout root, with a fade transition. Numeric pairing progress, read on start or passed to
 * updateState, is mapped to a state. setScreen stores that state and redraws only while resumed,
 * and onResume redraws whatever was stored meanwhile. While started, a broadcast receiver for the
 * GATT client failure action forces the ERROR screen, and the screen brightness is held at a fixed
 * manual level. Taps and long presses become watch messages or screen changes, depending on the
 * current state.
 */
package com.galteria.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.OnStateChangeListener;
import com.galteria.fragmentutils.ToggleableButton;
import com.galteria.server.RequestManager;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;

public class PairingFragment extends Fragment {

    private static final int INITIAL_SCREEN_BRIGHTNESS = 200;


    public static final String PAIRING_FRAGMENT_TAG = "PairingFragmentTag";


    /**
     * Each value names the layout that is inflated when that screen is shown; updateScene adds
     * per-state content after the scene is entered.
     */
    public enum PairingState {
        OPEN_PHONE_APP(R.layout.scene_pairing_0_open_app),
        SEARCHING_FOR_DEVICE(R.layout.scene_pairing_1_searching),
        PAIRING_KEY_DISPLAY(R.layout.scene_pairing_2_bt_key_confirm),
        RETURN_TO_PHONE_APP(R.layout.scene_pairing_n_return_app),
        CONNECTING(R.layout.scene_pairing_3_connecting),
        PAIRING_IN_PROGRESS(R.layout.scene_pairing_4_pairing),
        PAIRING_SUCCESS(R.layout.scene_pairing_5_pairing_success),
        SYNCING_IN_PROGRESS(R.layout.scene_pairing_m_syncing),
        CONNECTED_SUCCESS(R.layout.scene_pairing_6_connected),
        ERROR(R.layout.scene_pairing_e_error);

        public final int layout;

        PairingState(final @LayoutRes int layout) {
            this.layout = layout;
        }

        Scene getScene(final @NonNull ViewGroup root, final Context context) {
            return Scene.getSceneForLayout(root, layout, context);
        }
    }


    private OnStateChangeListener onClickListener;

    /**
     * Null until the first updateState or setScreen; it picks both the scene and what clicks do.
     */
    private PairingState mState;
    private FrameLayout mRootView;
    @Nullable
    private BroadcastReceiver gattErrorReceiver;
    @Nullable
    private String mPairedDeviceName;
    @Nullable
    private String mCurrentKey;


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The root is the scene root for every state, so entering a scene replaces its children
        // and views must be looked up again each time.
        mRootView = (FrameLayout) inflater.inflate(R.layout.pairing_ui, container, false);
        final Context applicationContext = getActivity().getApplicationContext();
        // A long press anywhere sends turn-off while the phone app prompt is shown, and a
        // Bluetooth reset in any other state, including before a state is set.
        mRootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mState == PairingState.OPEN_PHONE_APP){
                    sendTurnOffDevice(applicationContext);
                }
                else{
                    sendRestartBluetooth(applicationContext);
                }
                return true;
            }
        });

        // Attached to the scene's ToggleableButton only in the OPEN_PHONE_APP and ERROR scenes,
        // and it acts only on the release (UNPRESSED) event.
        onClickListener = new OnStateChangeListener() {

            @Override
            public void onStateChange(ButtonState state) {
                if( state.equals(ButtonState.UNPRESSED)){
                    onClick();
                }
            }

            private void onClick() {
                switch (mState) {
                    case OPEN_PHONE_APP: {
                        setScreen(PairingState.SEARCHING_FOR_DEVICE);
                        break;
                    }
                    case ERROR: {
                        sendRestartBluetooth(applicationContext);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }


        };

        // A tap anywhere is forwarded to the current scene's button. The button is looked up at
        // tap time because scenes swap the views, and scenes without one ignore the tap.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View button = v.findViewById(R.id.button);
                if(button != null){
                    button.callOnClick();
                }
            }
        });


        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();
        mPairedDeviceName = PairingProgress.getDeviceName();
        // A pairing screen that comes back (after a higher overlay) is a new instance: it shows
        // the scene of the current progress.
        if (mState == null) {
            // An unknown status leaves mState null, so the next progress update is still taken as
            // the first screen.
            updateState(PairingProgress.pairingProgress(activity.getContentResolver()));
        }
        // A new receiver is created on each start and dropped in onStop, so at most one is
        // registered at a time.
        gattErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                setScreen(PairingState.ERROR);
            }
        };
        activity.registerReceiver(gattErrorReceiver, new IntentFilter("com.galteria.GattClientConnection.failure"));
        ContentResolver cr = activity.getContentResolver();
        // Manual mode is set first so that the fixed brightness below is applied instead of an
        // automatic level.
        Settings.System.putInt(cr,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, INITIAL_SCREEN_BRIGHTNESS);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check keeps a stop without a matching registration from unregistering anything,
        // and clearing the field keeps a second stop from unregistering twice.
        if (gattErrorReceiver != null) {
            getActivity().unregisterReceiver(gattErrorReceiver);
            gattErrorReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens chosen while not resumed only updated mState, so they are drawn here.
        updateScene();
    }

    /**
     * Both senders wrap a watch settings action in a message addressed to the watch and queue it
     * with RequestManager; they differ only in the action.
     */
    private static void sendTurnOffDevice(@NonNull Context context){
        Message msg = new MessageBuilder().setDestination("watch")
                    .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                            .setDestination("watch")
                            .setAction(WatchSettingsAction.Action.TURN_OFF_DEVICE)
                            .build()).build();
        RequestManager.enqueueRequest(context, msg);
    }

    private static void sendRestartBluetooth(@NonNull Context context){
        Message msg = new MessageBuilder().setDestination("watch")
                .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                        .setDestination("watch")
                        .setAction(WatchSettingsAction.Action.RESET_BLUETOOTH)
                        .build()).build();
        RequestManager.enqueueRequest(context, msg);
    }

    public void setScreen(PairingState state){
        setScreen(state, false);
    }

    /**
     * A repeat of the current state is ignored unless forced, so repeated progress does not replay
     * the fade. Forcing lets a new pairing key redraw the same screen.
     */
    public void setScreen(PairingState state, boolean forceUpdate) {
        if(forceUpdate || mState == null || state != mState) {
            mState = state;
            if (isResumed()) {
                updateScene();
            }
        }
    }

    private void updateScene() {
        if (mState != null) {
            // The enter action runs once the new layout is in place, which is when its text and
            // button can be filled in.
            final Scene nextScene = mState.getScene(mRootView, getActivity());
            nextScene.setEnterAction(new Runnable() {
                @Override
                public void run() {
                    // Reads mState when the scene is entered; states without a case get no extra
                    // setup.
                    switch (mState) {
                        case OPEN_PHONE_APP: {
                            setClickListener();
                            break;
                        }
                        case PAIRING_KEY_DISPLAY: {
                            setPairingKey();
                            break;
                        }
                        // Falls through, so SEARCHING_FOR_DEVICE shows the device name just like
                        // CONNECTING.
                        case SEARCHING_FOR_DEVICE: {
                        }
                        case CONNECTING: {
                            setDeviceName();
                            break;
                        }
                        case ERROR: {
                            setClickListener(); //For handling the click -> reset Bluetooth
                            break;
                        }

                    }
                }

                private void setClickListener() {
                    final ToggleableButton button = (ToggleableButton) mRootView.findViewById(R.id.button);
                    if (button != null) {
                        button.setOnStateChangedListener(onClickListener);
                    }
                }

                private void setPairingKey() {
                    final TextView text = (TextView) mRootView.findViewById(R.id.text);
                    text.setText(mCurrentKey);
                }

                private void setDeviceName() {
                    final TextView text = (TextView) mRootView.findViewById(R.id.text);
                    text.setText(mPairedDeviceName);
                }
            });
            TransitionManager.go(nextScene, new Fade());
        }
    }

    public void updateState(PairingProgress pairingProgress){

        ALog.d("Pairing Progress: %s", pairingProgress.getPairingStatus());
        PairingState state = null;
        boolean shouldForceUpdate = false;
        // For example, status 3 or 4 gives CONNECTING, 5 or 7 gives PAIRING_SUCCESS and 6 gives
        // PAIRING_IN_PROGRESS. Any unlisted status, such as 8, is logged and leaves the screen
        // unchanged.
        switch (pairingProgress.getPairingStatus()){
            case 0: {
                state = PairingState.OPEN_PHONE_APP;
                break;
            }
            case 1: {
                state = PairingState.SEARCHING_FOR_DEVICE;
                break;
            }
            case 2: {
                // A key that differs from a previously shown non-empty key forces a redraw even
                // though the state stays PAIRING_KEY_DISPLAY, so the new key replaces the old
                // text. The first key needs no force when the state changes to
                // PAIRING_KEY_DISPLAY.
                if(mCurrentKey != null && !mCurrentKey.isEmpty() &&
                        !mCurrentKey.equals(pairingProgress.getPairingExtra())){
                    shouldForceUpdate = true;
                }
                mCurrentKey = pairingProgress.getPairingExtra();
                state = PairingState.PAIRING_KEY_DISPLAY;
                break;
            }
            case 3: //intentional fall through
            case 4: {
                state = PairingState.CONNECTING;
                break;
            }
            case 5: //intentional fall through
            case 7: {
                state = PairingState.PAIRING_SUCCESS;
                break;
            }
            case 6: {
                state = PairingState.PAIRING_IN_PROGRESS;
                break;
            }
            default:{
                // Records the unknown status with the time and the watch firmware version; state
                // stays null, so no screen change follows.
                AnalyticsLog.logError(System.currentTimeMillis(), CurrentDevice.getWatchProfile().getFirmwareVersion(),
                        new RuntimeException(String.format("Unknow pairing state: %d",
                                pairingProgress.getPairingStatus())), getActivity().getContentResolver());

            }
        }
        if(state != null) {
            setScreen(state, shouldForceUpdate);
        }
    }
}
