package com.galteria.fragmentutils;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

/**
 * A fragment class that helps with auto-registration/deregistration of looks-related callbacks.
 */
public abstract class LooksFragment extends Fragment {

    /**
     * Compile-time switch; while false, nothing in this class reads it.
     */
    private static final boolean DEBUG_LOOKS_LOADING = false;

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window.
     */
    LooksActivity mLooksActivity;
    LookAsset.OnUpdate mAssetUpdateCallback;
    LooksContext.OnLooksUpdated mOnLooksUpdated;
    protected static final String[] NO_IMAGES = new String[0];

    AssetDependency mAssetDependency;
    /**
     * Whether onAssetsFullyLoaded has already fired since the last onStart, or since an update
     * missed while paused; later updates then report one asset at a time.
     */
    boolean mWasFullyLoaded;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's class name, so a wrong host fails at
            // attach time.
            mLooksActivity = (LooksActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("Activity %s needs to implement LooksActivity", activity.getClass().getSimpleName()));
        }
    }

    @Override
    public void onDetach() {
        mLooksActivity = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built per view. onStart reads mAssetDependency, so this must run before onStart.
        mAssetUpdateCallback = new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash) {
                if (!isResumed()) {
                    // only run this callback while the fragment is resumed; onResume reports
                    // all assets again for the update missed here
                    mWasFullyLoaded = false;
                    return;
                }
                if (!mAssetDependency.isFullyLoaded()) {
                    // only run this callback when all assets have been fully loaded/updated
                    return;
                }
                if (!mWasFullyLoaded) {
                    mWasFullyLoaded = true;
                    // first time getting loaded, do this
                    onAssetsFullyLoaded(mLooksActivity, mAssetDependency);
                } else {
                    // all assets were already fully loaded before,
                    // so only report the individual asset that got updated
                    onAssetUpdated(mLooksActivity, asset);
                }
            }
        };
        String[] allAssetImages = getAssetNames();
        // Built after the callback so the dependency reports to it. Names come from getAssetNames,
        // which is empty unless overridden.
        mAssetDependency = new AssetDependency(mAssetUpdateCallback, allAssetImages);
    }

    @Override
    public void onDestroyView() {
        // Frees this view's images; the next onViewCreated builds a fresh dependency.
        mAssetDependency.disposeImages();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-checked on every start. If the assets are already loaded, report them all now;
        // otherwise request them and let the callback fire once loading completes.
        mWasFullyLoaded = mAssetDependency.isFullyLoaded();
        if (!mWasFullyLoaded) {
            mAssetDependency.requestAll(mLooksActivity);
        } else {
            onAssetsFullyLoaded(mLooksActivity, mAssetDependency);
        }
        mOnLooksUpdated = new LooksContext.OnLooksUpdated() {
            @Override
            public void onLooksChanged(LooksContext context, boolean lookChanged, boolean modeChanged, boolean formatChanged) {
                // Guards against a looks change arriving after onDetach cleared the activity.
                if (mLooksActivity != null) {
                    LooksFragment.this.onLooksChanged(context, lookChanged, modeChanged, formatChanged);
                }
            }
        };
        // A new callback is made at each start, and onStop unregisters that same instance.
        mLooksActivity.registerForLooksUpdates(mOnLooksUpdated);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assets that finished loading or changed while paused were not reported then.
        if (!mWasFullyLoaded && mAssetDependency.isFullyLoaded()) {
            mWasFullyLoaded = true;
            onAssetsFullyLoaded(mLooksActivity, mAssetDependency);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mLooksActivity.unregisterForLooksUpdates(mOnLooksUpdated);
    }

    public void onLooksChanged(LooksContext context, boolean lookChanged, boolean modeChanged, boolean formatChanged) {

    }

    public LookAsset getAsset(String basename) {
        return mAssetDependency.get(basename);
    }

    public boolean areAssetsLoaded() {
        // Null-safe because this can be called before onViewCreated has run.
        return mAssetDependency != null && mAssetDependency.isFullyLoaded();
    }

    /**
     * This will only get called if all given asset images are loaded
     */
    public void onAssetUpdated(LooksContext context, LookAsset changedAsset) {

    }

    /**
     * This will only get called if all given asset images are loaded
     */
    public void onAssetsFullyLoaded(LooksContext context, AssetDependency assetDependency) {
        // By default each asset is passed to onAssetUpdated, so a subclass that overrides only
        // that method still gets the initial state.
        for (LookAsset changedAsset : assetDependency.assets) {
            onAssetUpdated(context, changedAsset);
        }
    }

    /**
     * Subclasses return the asset basenames to load; the default is an empty array.
     */
    public String[] getAssetNames() {
        return NO_IMAGES;
    }
}
