/*
 * A text button that shows a pressed or unpressed nine-patch background and a text color taken
 * from one of seven look styles. The style index comes from the ButtonAssetType attribute and
 * picks an on image and an off image from parallel arrays. An AssetDependency loads both, and the
 * background is applied only once both are loaded. A click either flashes the pressed state for
 * 150 ms or flips it, telling the listener of each change. Every state or visibility change goes
 * through updateBackgroundState.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;

import com.galteria.custom.CustomTextView;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The button similar to a toggle button, but without actually looking
 * like a toggle button.
 */
public class ToggleableButton extends CustomTextView {
    private static final boolean DEBUG = false;
    private static final float TEXT_SPACING = 5f;
    /**
     * All four arrays are indexed by mAssetType, so each needs an entry for every value from
     * DEFAULT (0) through SIX (6). DEFAULT and ONE share the same images.
     */
    private static final int[] sTextColor = {R.color.black, R.color.black, R.color.black, R.color.black, R.color.black, R.color.black, R.color.black};
    private static final int[] sAltTextColor = {R.color.white, R.color.white, R.color.orange, R.color.orange, R.color.green, R.color.red, R.color.orange};
    private static final String[] sOnStateImages = {"button1_on.9.png", "button1_on.9.png", "button2_on.9.png", "button3_on.9.png", "button4_on.9.png", "button5_on.9.png", "button6_on.9.png"};
    private static final String[] sOffStateImages = {"button1_off.9.png", "button1_off.9.png", "button2_off.9.png", "button3_off.9.png", "button4_off.9.png", "button5_off.9.png", "button6_off.9.png"};

    /**
     * A source-only marker that limits setAssetType's argument to the constants below for lint
     * checks.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DEFAULT, ONE, TWO, THREE, FOUR, FIVE, SIX})
    @interface AssetType {
    }

    public static final int DEFAULT = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int SIX = 6;

    private OnStateChangeListener mListener;
    private ButtonState mCurrentState = ButtonState.UNPRESSED;
    /**
     * When true, a click flips between the two states. When false, a click shows PRESSED briefly
     * and then reverts.
     */
    private boolean mDoNotTimeoutVisualToggle = false;
    /**
     * Set by setBackground as well as hideBackground, so passing null to setBackground also hides
     * the background on later state updates.
     */
    private boolean mHideBackground;
    private
    @AssetType
    int mAssetType = DEFAULT;

    public ToggleableButton(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private AssetDependency mAssetDependency;


    /**
     * Code that initialiazes needed required elements prior to rendering.
     */
    private void init(Context context, AttributeSet attrs) {
        setSpacing(TEXT_SPACING);
        // Falls back to ONE when the attribute is absent. The TypedArray is recycled in finally
        // even if setAssetType throws, such as on an index outside 0 to 6.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleableButton, 0, 0);
        try {
            setAssetType(a.getInteger(R.styleable.ToggleableButton_ButtonAssetType,
                    ONE));
        } finally {
            a.recycle();
        }

        // Returns early unless the new dependency already reports both images loaded. In that case
        // the load callback applies the background later.
        updateBackgroundState();

        setEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);

        setFontName("Olio-Bold.ttf");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards calls that arrive while the view is not clickable.
                if (!isClickable()) {
                    return;
                }
                if (mDoNotTimeoutVisualToggle) {
                    toggleWithoutTimeout();
                } else {
                    toggleWithTimeout();
                }
            }

            // The listener hears PRESSED before the background changes. After 150 ms the posted
            // runnable sets UNPRESSED, redraws, and only then tells the listener.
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

                ToggleableButton.this.postDelayed(toggleColor, 150);
            }

            // Any state other than PRESSED, not only UNPRESSED, becomes PRESSED.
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
    }

    /**
     * Ignored in the layout editor. A new dependency is built only on the first call or when the
     * type changes, so repeating the current type keeps the loaded images. The old dependency's
     * images are disposed before the field is replaced.
     */
    public void setAssetType(@AssetType int assetType) {
        if (isInEditMode()) {
            return;
        }

        if (mAssetDependency == null || mAssetType != assetType) {
            if (mAssetDependency != null) {
                mAssetDependency.disposeImages();
            }

            mAssetType = assetType;
            // Indexes the arrays directly, so a value outside 0 to 6 throws
            // ArrayIndexOutOfBoundsException.
            String onState = sOnStateImages[mAssetType];
            String offState = sOffStateImages[mAssetType];

            mAssetDependency = new AssetDependency(new LookAsset.OnUpdate() {
                @Override
                public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                    // Fires once per arriving asset, so this waits until both the on and off
                    // images are in before applying either.
                    if (mAssetDependency.isFullyLoaded()) {
                        updateBackgroundState();
                    }
                }
            }, onState, offState);

            // The view's context must be a LooksContext, or this cast throws.
            mAssetDependency.requestAll((LooksContext) getContext());
        }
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
        // Unlike a click, this does not notify the listener.
        this.mCurrentState = state;
        updateBackgroundState();
    }

    public ButtonState getState(){
        return mCurrentState;
    }

    /**
     * Any null background, including the one updateBackgroundState sets when hidden, marks the
     * background as hidden. A non-null background clears that mark.
     */
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        mHideBackground = background == null;
    }

    /**
     * Like resetBackground, this takes visible effect only once the images are loaded, because
     * updateBackgroundState returns early before that.
     */
    public void hideBackground() {
        mHideBackground = true;
        updateBackgroundState();
    }

    public void resetBackground() {
        mHideBackground = false;
        updateBackgroundState();
    }

    /**
     * In the layout editor this paints a plain green background instead. Otherwise nothing changes
     * until both images are loaded.
     */
    private void updateBackgroundState() {
        if (isInEditMode()) {
            setBackground(new ColorDrawable(Color.GREEN));
            return;
        }
        if (mAssetDependency == null || !mAssetDependency.isFullyLoaded()) {
            return;
        }

        if (mHideBackground) {
            setBackground(null);
        } else if (mCurrentState.equals(ButtonState.UNPRESSED)) {
            LookAsset offImage = mAssetDependency.get(sOffStateImages[mAssetType]);
            if (offImage != null) {
                setBackground(offImage.asNinepatch(getResources()));
            }
            setTextColor(getResources().getColor(sAltTextColor[mAssetType]));
        } else if (mCurrentState.equals(ButtonState.PRESSED)) {
            LookAsset onImage = mAssetDependency.get(sOnStateImages[mAssetType]);
            if (onImage != null) {
                setBackground(onImage.asNinepatch(getResources()));
            }
            setTextColor(getResources().getColor(sTextColor[mAssetType]));
        }
    }
}
