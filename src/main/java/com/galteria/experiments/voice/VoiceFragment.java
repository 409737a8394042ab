/*
 * Shows a full-screen voice control overlay: it asks for voice control to start, watches the phone
 * call state through a cursor loader, and animates between a waiting look and a listening look.
 * onStart enqueues the start request, fades the view in, arms a 10 second timeout and installs the
 * loader. Each loaded call_state row then drives gotoListeningState or close, and mLastState
 * carries the last seen status between the loader, the asset callbacks and onStart. The background
 * art is four named assets stacked in one LayerDrawable whose layers are swapped by id. close runs
 * once per session: it enqueues the end request, plays a fade-out and then asks the host's
 * ScreenManager to dismiss this fragment.
 */
package com.galteria.experiments.voice;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.experiments.R;
import com.galteria.experiments.ui.ScreenManager;
import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.LooksFragment;
import com.galteria.fragmentutils.OnStateChangeListener;
import com.galteria.fragmentutils.ToggleableButton;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import java.util.concurrent.TimeUnit;

public class VoiceFragment extends LooksFragment {
    ViewGroup mRootView;
    TextView mWaitMessageTextView;
    TextView mReadyMessageTextView;
    ImageView mBackgroundImage;
    ToggleableButton mCancelButton;

    /**
     * Built once in onAssetsFullyLoaded, bottom to top: background, rings, ring glow, icon.
     * onAssetUpdated and gotoListeningState look layers up by id, so both rely on it having been
     * built first.
     */
    LayerDrawable mLayerDrawable;
    /**
     * Loaded in onCreateView. Its target is the ring glow drawable, and it is retargeted whenever
     * that asset is replaced, so the blink always drives the layer currently shown.
     */
    Animator mBlinkAnimator;
    ScreenManager.ScreenManagerProvider mScreenManagerProvider;
    // initial call state; voice control is only started from this state
    int mLastState = 6;
    /**
     * Guards close so the end request and the fade-out happen only once per session;
     * gotoRequestedState sets it back to false.
     */
    boolean mCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ScreenManagerProvider, because close uses it to
            // dismiss the fragment; any other activity fails here with a clearer message.
            mScreenManagerProvider = (ScreenManager.ScreenManagerProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity " + activity.getClass().getSimpleName() + " must implement ScreenManagerProvider");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //setup the fade-in fade-out animation for the setup
        FrameLayout animationFix = new FrameLayout(getActivity());
        // The root is inflated into this black FrameLayout and starts at alpha 0, so the fade and
        // scale animations on mRootView play against black.
        animationFix.setBackgroundColor(Color.BLACK);

        // Not attached during inflation; it is added at the end of this method, after its alpha
        // has been set to 0.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_voice, animationFix, false);
        // A tap anywhere on the overlay presses the cancel button, so every cancel goes through
        // the same state listener and close.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCancelButton.performClick();
            }
        });

        mWaitMessageTextView = (TextView) mRootView.findViewById(R.id.wait_text);
        mReadyMessageTextView = (TextView) mRootView.findViewById(R.id.ready_text);
        mBackgroundImage = (ImageView) mRootView.findViewById(R.id.voice_background);
        mCancelButton = (ToggleableButton) mRootView.findViewById(R.id.cancel);

        mBlinkAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.voice_blink_animator);
        mCancelButton.setOnStateChangedListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(ButtonState buttonState) {
                // Closes when the toggle reaches UNPRESSED, meaning after a full press and
                // release.
                if (buttonState.equals(ButtonState.UNPRESSED)) {
                    close();
                }
            }
        });

        // Kept invisible until gotoRequestedState plays scale_fade_in on it.
        mRootView.setAlpha(0f);
        animationFix.addView(mRootView);
        return animationFix;
    }

    @Override
    public void onStart() {
        super.onStart();

        //If no call state has been seen yet, start voice control; otherwise close the screen.
        if (mLastState == 6) {
            ALog.d("PhoneCallAction=UI, Status=STARTING");
            RequestManager.enqueueRequest(getActivity(), PhoneCallStatus.getVoiceControlStartAction());
            gotoRequestedState();
            installLoader();
        } else {
            ALog.d("PhoneCallAction=UI, Status=LISTENING, Raw=%d", mLastState);
            // A state has already been seen, so the overlay closes after a 200 ms delay on the
            // root view's handler instead of starting a new session.
            mRootView.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            }, 200);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        assert getView() != null;
        // Removes the pending timeout so it cannot call close after the fragment has stopped.
        mRootView.removeCallbacks(mTimeoutTimer);
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
        //Get the resources
        Resources res = getResources();
        BitmapDrawable drawable = asset.asBitmapDrawable(res);
        drawable.setGravity(Gravity.CENTER);

        // Each update replaces one layer by id. The names must match getAssetNames, and unknown
        // names are ignored.
        switch (asset.name) {
            case "voice_bg.png":
                mLayerDrawable.setDrawableByLayerId(R.id.voice_layer_bg, drawable);
                // Overrides the CENTER gravity set above, so only the background fills the view
                // while the other layers stay centered.
                drawable.setGravity(Gravity.FILL);
                break;
            case "voice_rings.png":
                mLayerDrawable.setDrawableByLayerId(R.id.voice_layer_ring, drawable);
                break;
            case "voice_rings_glow.png":
                mLayerDrawable.setDrawableByLayerId(R.id.voice_layer_ring_glow, drawable);
                // Retargets the blink to the new glow drawable; otherwise it would keep animating
                // the replaced one.
                mBlinkAnimator.setTarget(drawable);

                //if we're in the listen state, enable the blinker
                if (mLastState == 17)
                    mBlinkAnimator.start();

                    //else set this layer's alpha to zero.
                else
                    drawable.setAlpha(0);
                break;
            case "voice_icon.png":
                mLayerDrawable.setDrawableByLayerId(R.id.voice_layer_icon, drawable);
                // Full alpha (255) while listening (17) and dimmed (128) otherwise, which matches
                // the start and end values used in gotoListeningState.
                drawable.setAlpha(mLastState == 17 ? 255 : 128);
                break;
        }
    }

    @Override
    public void onAssetsFullyLoaded(LooksContext cxt, AssetDependency assets) {

        //set the initial layer drawable if it hasn't been created already.
        if (mLayerDrawable == null) {
            // Runs only on the first full load; later full loads go to the superclass. The array
            // order is the draw order, so the icon is drawn on top.
            Resources res = getResources();
            BitmapDrawable backgroundBmp = assets.get("voice_bg.png").asBitmapDrawable(res),
                    ringBmp = assets.get("voice_rings.png").asBitmapDrawable(res),
                    ringGlowBmp = assets.get("voice_rings_glow.png").asBitmapDrawable(res),
                    iconBmp = assets.get("voice_icon.png").asBitmapDrawable(res);

            BitmapDrawable[] drawables = new BitmapDrawable[]{backgroundBmp, ringBmp, ringGlowBmp, iconBmp};

            //set the geometry on initial setup
            backgroundBmp.setGravity(Gravity.FILL);
            ringBmp.setGravity(Gravity.CENTER);
            ringGlowBmp.setGravity(Gravity.CENTER);
            iconBmp.setGravity(Gravity.CENTER);

            mLayerDrawable = new LayerDrawable(drawables);
            // These ids let onAssetUpdated and gotoListeningState find and replace layers without
            // relying on their indexes.
            mLayerDrawable.setId(0, R.id.voice_layer_bg);
            mLayerDrawable.setId(1, R.id.voice_layer_ring);
            mLayerDrawable.setId(2, R.id.voice_layer_ring_glow);
            mLayerDrawable.setId(3, R.id.voice_layer_icon);

            mBackgroundImage.setImageDrawable(mLayerDrawable);
            // The blink targets the glow layer from the start, so gotoListeningState can start it
            // even if no glow update has arrived.
            mBlinkAnimator.setTarget(ringGlowBmp);

            //hide the ring glow until the listening state
            ringGlowBmp.setAlpha(0);

            //set the microphone icon state to the dim state by default.
            iconBmp.setAlpha(128);
        } else {
            super.onAssetsFullyLoaded(cxt, assets);
        }
    }

    @Override
    public String[] getAssetNames() {
        // These names must match the assets.get keys and the switch cases in onAssetUpdated.
        return new String[]{
                "voice_bg.png",
                "voice_icon.png",
                "voice_rings.png",
                "voice_rings_glow.png"};
    }

    public void close() {
        // A second call, for example from a timeout after a tap, does nothing, so the end request
        // is sent only once.
        if (!mCancel) {
            mCancel = true;
            RequestManager.enqueueRequest(getActivity(), PhoneCallStatus.getVoiceControlEndAction());

            Animator closeAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.scale_fade_out);
            closeAnimator.setTarget(mRootView);

            closeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Dismissal waits for the fade-out to finish, so the animation plays in full
                    // before the fragment is removed.
                    mScreenManagerProvider.getScreenManager().dismiss(VoiceFragment.class, null);
                }
            });

            closeAnimator.start();
        }
    }

    void gotoRequestedState() {
        Animator fadeIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.scale_fade_in);
        fadeIn.setTarget(mRootView);
        fadeIn.start();

        mCancel = false;
        // If no listening state (17) arrives within 10 s, mTimeoutTimer closes the overlay. The view
        // holds it until it is attached to a window.
        mRootView.postDelayed(mTimeoutTimer, TimeUnit.SECONDS.toMillis(10));

        // The width is read in a posted runnable because it is 0 before layout. With a width of
        // 720, the ready text waits at +720 and the wait text starts at -720, then slides to 0.
        mWaitMessageTextView.post(new Runnable() {
            @Override
            public void run() {
                int width = mRootView.getWidth();
                mReadyMessageTextView.setTranslationX(width);
                mWaitMessageTextView.setTranslationX(-width);
                mWaitMessageTextView.animate().alpha(1).translationX(0).start();
            }
        });

        // Both texts are made transparent right away, before the posted runnable runs, so the
        // slide-in starts from invisible.
        mWaitMessageTextView.setAlpha(0);
        mReadyMessageTextView.setAlpha(0);
    }


    /**
     * One shared instance, so the Runnable posted in gotoRequestedState can be removed in onStop
     * and gotoListeningState.
     */
    Runnable mTimeoutTimer = new Runnable() {
        @Override
        public void run() {
            ALog.d("PhoneCallAction=VOICE_UI, What=TIMEOUT");
            close();
        }
    };


    void gotoListeningState() {
        // Listening has arrived, so the 10 second timeout must not close the overlay.
        mRootView.getHandler().removeCallbacks(mTimeoutTimer);
        // Cross-fades the texts: the wait text fades out while the ready text fades in and slides
        // from +width back to 0.
        mWaitMessageTextView.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                mWaitMessageTextView.animate().alpha(0).start();
                mReadyMessageTextView.animate().alpha(1).translationX(0).start();
            }
        });


        //start the light up animation to give the user some idea of the state
        mBlinkAnimator.start();


        Drawable icon = mLayerDrawable.findDrawableByLayerId(R.id.voice_layer_icon);
        // Raises the icon from its dimmed 128 to 255 over the platform's short animation time.
        ObjectAnimator.ofInt(icon, "alpha", 255)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .start();
    }

    private void installLoader() {
        LoaderManager lm = getLoaderManager();
        // Loader id 0; initLoader reuses an existing loader with that id rather than creating a
        // new one.
        lm.initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            Cursor mLastCursor;

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Queries only the call_state column of the PhoneCallStatus table with no
                // selection; onLoadFinished reads just the first row.
                return new CursorLoader(getActivity(), DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), new String[]{"call_state"}, null, null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // A null or empty cursor is only logged, so mLastState and the held cursor stay
                // unchanged.
                if (data != null && data.getCount() != 0) {
                    data.moveToFirst();
                    int status = data.getInt(data.getColumnIndex("call_state"));
                    switch (status) {
                        case 16:
                            ALog.d("PhoneCallAction=VOICE_UI, Status=REQUESTED");
                            break;
                        case 17:
                            ALog.d("PhoneCallAction=VOICE_UI, Status=LISTENING");
                            gotoListeningState();
                            break;
                        default:
                            ALog.d("PhoneCallAction=VOICE_UI, Status=%d", status);

                            // any other status after requested or listening ends the session
                            if (mLastState == 16 || mLastState == 17) {
                                close();
                            }
                            break;
                    }

                    // Stored after the switch so that the default case compares against the
                    // previous status.
                    mLastState = status;
                    // Closes the previously delivered cursor and holds the new one until the next
                    // load or a reset.
                    if (mLastCursor != null) {
                        mLastCursor.close();
                    }

                    mLastCursor = data;
                } else {
                    ALog.d("PhoneCallAction=VOICE_UI, Status=INVALID_CURSOR");
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // On reset, closes the held cursor and forgets it.
                if (mLastCursor != null) {
                    mLastCursor.close();
                }

                mLastCursor = null;
            }
        });
    }
}
