/*
 * Shows one Setting as a title, an icon and a button whose background, text colour and text follow
 * the Setting's current State. A click, or a long click when required, advances the Setting and
 * repaints. The fragment also registers as the Setting's change listener and repaints on the main
 * thread when told of a change. The button backgrounds and the icon are Look assets loaded through
 * AssetDependency, and painting waits until both button images are available.
 */
package com.galteria.settings;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.LooksActivity;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

/**
 * Provides the basic Settings setup including title, icon, and control button.
 * Touch on the button can be disabled, which shows the button as off.
 * <p>
 * Takes the {@link State} text and displays it on its button. Offloads the task of changing
 * the text of its component fields to the {@link Setting} maintained {@link State}.
 */
public class SettingFragment extends Fragment implements Setting.OnChangedListener {

    /**
     * A shared main-thread handler, so onChanged may be called from any thread and still update
     * views on the UI thread.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CustomTextView mSettingsTitleView;
    private ImageView mSettingsIconIV;
    private AssetDependency mButtonDependency;
    private AssetDependency mIconDependency;
    private boolean mTouchIsEnabled = true;
    private boolean mRequireLongClick = false;
    private int mButtonTextColor_Off = Setting.BUTTON_TEXT_COLOR_OFF;

    /**
     * Applies the title, listener and icon only while resumed; otherwise onCreateView applies them
     * when the view is built.
     */
    public void setSetting(Setting setting) {
        mSetting = setting;
        if (isResumed()) {
            mSettingsTitleView.setText(mSetting.getTitle());
            mSetting.setOnChangedListener(this);
            loadIcon();
        }
    }

    public void setTouchIsEnabled(boolean touchIsEnabled) {
        mTouchIsEnabled = touchIsEnabled;
        refreshButton();
    }

    public void setButtonTextColor_Off(int buttonTextColor) {
        mButtonTextColor_Off = buttonTextColor;
    }

    public void setButtonText(String buttonText) {
        mButtonText = buttonText;
        if (mSettingsButton != null) {
            mSettingsButton.setText(buttonText);
        }
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created to take effect.
     */
    public void setRequiresLongClick(boolean requiresLongClick) {
        this.mRequireLongClick = requiresLongClick;
    }

    protected LooksActivity mLooksActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mLooksActivity = (LooksActivity) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(String.format("%s must implement LooksContext", activity.getClass().getSimpleName()));
        }

    }

    private Setting mSetting;

    String mButtonText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.setting_layout, container, false);

        mSettingsTitleView = (CustomTextView) rootView.findViewById(R.id.setting_text);
        mSettingsTitleView.setSpacing(5);
        mSettingsIconIV = (ImageView) rootView.findViewById(R.id.setting_icon);

        final View view = rootView.findViewById(R.id.click_area);
        // Exactly one of click or long click is wired on the click area.
        if (mRequireLongClick) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    SettingFragment.this.click(v);
                    return true;
                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SettingFragment.this.click(v);
                }
            });
        }
        if (mSetting != null) {
            mSettingsTitleView.setText(mSetting.getTitle());
            mSetting.setOnChangedListener(this);
            loadIcon();
        }
        mSettingsButton = (CustomTextView) rootView.findViewById(R.id.setting_button);
        mSettingsButton.setSpacing(5);

        // Either nine-patch finishing triggers a repaint, but refreshButton paints only once both
        // are loaded.
        mButtonDependency = new AssetDependency(new LookAsset.OnUpdate() {

            @Override
            public void updated(LookAsset asset, Bitmap old, String oldModeTag, int hashCode) {
                refreshButton();
            }
        }, "button1_on.9.png", "button1_off.9.png");
        mButtonDependency.requestAll((LooksContext) getActivity());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener only if it is still this fragment, so a fragment that took over the
        // Setting keeps its registration.
        if (mSetting != null && mSetting.getOnChangedListener() == this) {
            mSetting.setOnChangedListener(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mButtonDependency.requestAll((LooksContext) getActivity());
    }

    @Override
    public void onChanged(Setting setting) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshButton();
                loadIcon();
            }
        });
    }

    protected void refreshButton() {
        // Nothing is painted until the fragment is added and both button images have loaded;
        // onChanged and the dependency callback try again later.
        if (mButtonDependency != null && mButtonDependency.isFullyLoaded() && isAdded()) {
            LookAsset onBg = mButtonDependency.get("button1_on.9.png"),
                    offBg = mButtonDependency.get("button1_off.9.png");
            if (onBg != null && offBg != null && mSetting != null && mSetting.getState() != null && mSettingsButton != null) {
                NinePatchDrawable buttonBackground;
                // The off background shows when touch is disabled or the State's button is not ON.
                // The text colour comes from mButtonTextColor_Off, white by default, only when
                // touch is disabled.
                if (!mTouchIsEnabled || mSetting.getState().getButtonState() != State.ButtonState.ON) {
                    buttonBackground = offBg.asNinepatch(getResources());
                } else {
                    buttonBackground = onBg.asNinepatch(getResources());
                }
                mSettingsButton.setBackground(buttonBackground);
                int textColor = mTouchIsEnabled ? mSetting.getState().getButtonTextColor() : mButtonTextColor_Off;
                mSettingsButton.setTextColor(textColor);

                // A State with no button text keeps the text already shown.
                if (mSetting.getState().getButtonText() != null) {
                    setButtonText(mSetting.getState().getButtonText());
                }
            }
        }
    }

    private CustomTextView mSettingsButton;

    /**
     * advanceState enters the new State on this thread, running its action, and does not call
     * onChange, so the button is repainted here directly.
     */
    private void click(View v) {
        if (mTouchIsEnabled && mSetting != null) {
            mSetting.advanceState();
            refreshButton();
        }
    }


    /**
     * Keeps the current icon dependency if it already has an asset under the Setting's icon name;
     * otherwise the old images are disposed and a new request for that name starts. mSetting must
     * be set before this runs.
     */
    private void loadIcon() {
        if (mLooksActivity != null) {
            if (mIconDependency != null) {
                LookAsset asset = mIconDependency.get(mSetting.getSettingIconName());
                if(asset != null){
                    return;
                }
                mIconDependency.disposeImages();
            }
            mIconDependency = new AssetDependency(new LookAsset.OnUpdate() {

                @Override
                public void updated(LookAsset asset, Bitmap old, String oldModeTag, int hashCode) {
                    // Updates that arrive after the fragment is detached are dropped.
                    if (isAdded()) {
                        mSettingsIconIV.setImageDrawable(asset.asBitmapDrawable(getResources()));
                    }
                }
            }, mSetting.getSettingIconName());
            mIconDependency.requestAll(mLooksActivity);
        }
    }
}
