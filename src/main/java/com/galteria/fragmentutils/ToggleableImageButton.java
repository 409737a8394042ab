/*
 * An image view that acts as a two-state button, drawing the button1 on or off nine-patch as its
 * background for PRESSED or UNPRESSED. Construction registers a click listener and then requests
 * both images through an AssetDependency. The background is applied only once both are loaded, and
 * every state change goes through updateBackgroundState. A click either flashes the pressed state
 * for 150 ms or flips it, telling the listener each time.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

/**
 * The button similar to a toggle button, but without actually looking
 * like a toggle button.
 */
public class ToggleableImageButton extends ImageView {
    /**
     * The same image names as the DEFAULT and ONE styles of ToggleableButton, fixed for every
     * instance.
     */
    private static final String BUTTON_ON_9 = "button1_on.9.png";
    private static final String BUTTON_OFF_9 = "button1_off.9.png";
    private static final boolean DEBUG = false;

    private OnStateChangeListener mListener;
    private ButtonState mCurrentState = ButtonState.UNPRESSED;
    private boolean mDoNotTimeoutVisualToggle = false;

    public ToggleableImageButton(Context context) {
        super(context);
        init();
    }

    public ToggleableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToggleableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private AssetDependency mAssetDependency;


    /**
     * Code that initialiazes needed required elements prior to rendering.
     */
    private void init(){
        // The listener is set before the assets are requested. Clicks that come before loading
        // finishes still change state and notify the listener, and the background catches up with
        // the current state once both images arrive.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isClickable()) {
                    return;
                }
                if (mDoNotTimeoutVisualToggle) {
                    toggleWithoutTimeout();
                } else {
                    toggleWithTimeout();
                }
            }

            // PRESSED is reported and drawn at once. After 150 ms the posted runnable reverts to
            // UNPRESSED, drawing before it notifies.
            public void toggleWithTimeout() {
                mCurrentState = ButtonState.PRESSED;
                if (mListener != null) {
                    mListener.onStateChange(mCurrentState);
                }
                updateBackgroundState();

                Runnable toggleColor = new Runnable() {
                    @Override
                    public void run() {
                        mCurrentState = ButtonState.UNPRESSED;
                        updateBackgroundState();
                        if (mListener != null) {
                            mListener.onStateChange(mCurrentState);
                        }
                    }
                };

                ToggleableImageButton.this.postDelayed(toggleColor, 150);
            }

            // In toggle mode the state stays until the next click or a setState call. Any state
            // other than PRESSED becomes PRESSED.
            public void toggleWithoutTimeout() {
                if (mCurrentState.equals(ButtonState.PRESSED)) {
                    mCurrentState = ButtonState.UNPRESSED;
                } else {
                    mCurrentState = ButtonState.PRESSED;
                }
                if (mListener != null) {
                    mListener.onStateChange(mCurrentState);
                }
                updateBackgroundState();
            }
        });

        createAssetDependency();
    }


    public void setOnStateChangedListener(OnStateChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * Sets whether the visual toggle stays set after a click instead of
     * timing out back to the unpressed state.
     */
    public void setDoNotTimeoutVisualToggle(boolean doNotTimeoutVisualToggle) {
        this.mDoNotTimeoutVisualToggle = doNotTimeoutVisualToggle;
    }


    /**
     * Set the state of a toggle button to specified state.
     */
    public void setState(ButtonState state) {
        // Does not notify the listener.
        this.mCurrentState = state;
        updateBackgroundState();
    }

    public ButtonState getState() {
        return mCurrentState;
    }

    /**
     * Edit mode shows green. Otherwise the current background is left as it is until the
     * dependency exists and reports both images loaded. A null image lookup also leaves the
     * background unchanged.
     */
    private void updateBackgroundState() {
        if (isInEditMode()) {
            setBackground(new ColorDrawable(Color.GREEN));
        } else if(mAssetDependency != null && mAssetDependency.isFullyLoaded()) {
            if (mCurrentState.equals(ButtonState.UNPRESSED)) {
                LookAsset offImage = mAssetDependency.get(BUTTON_OFF_9);
                if(offImage != null) {
                    setBackground(offImage.asNinepatch(getResources()));
                }
            } else if (mCurrentState.equals(ButtonState.PRESSED)) {
                LookAsset onImage = mAssetDependency.get(BUTTON_ON_9);
                if(onImage != null) {
                    setBackground(onImage.asNinepatch(getResources()));
                }
            }
        }
    }

    /**
     * Skipped in the layout editor, which leaves the dependency null so updateBackgroundState
     * stays on its green branch. Any earlier dependency's images are disposed before the field is
     * replaced, then both images are requested. The context must implement LooksContext for the
     * cast.
     */
    private void createAssetDependency() {
        if (isInEditMode()) {
            return;
        }

        if(mAssetDependency != null) {
            mAssetDependency.disposeImages();
        }

        mAssetDependency = new AssetDependency(new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                // Fires for each single asset that arrives, so the check waits for the pair.
                if (mAssetDependency.isFullyLoaded()) {
                    updateBackgroundState();
                }
            }
        }, BUTTON_ON_9, BUTTON_OFF_9);

        mAssetDependency.requestAll((LooksContext) getContext());
    }
}
