package com.galteria.looks;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.ArrayMap;

import com.galteria.util.ALog;

import java.util.Arrays;

/**
 * Tracks a set of LookAsset resources and forwards their updates
 * to a single listener on the main thread. A callback is only
 * posted when the image hash of a resource changes.
 */
public class AssetDependency implements LookAsset.OnUpdate
{
    //The position inside this array corresponds with the one in the
    //hashes of the dependency
    public final LookAsset[] assets;
    /**
     * Sorted in the constructor so that binarySearch works. A varargs array passed in by the
     * caller is sorted in place.
     */
    public final String[] resources;
    /**
     * A 0 in a slot means no hash seen yet, so a first update with hash 0 is not forwarded.
     */
    public final int[] hashes;
    public final LookAsset.OnUpdate updateListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The promises requestAll subscribed to, by position in resources, loaded or not.
     */
    private final LookAsset[] mPromises;

    public AssetDependency(LookAsset.OnUpdate updateListener, String... resources)
    {
        this.updateListener = updateListener;
        this.resources = resources;
        assets = new LookAsset[this.resources.length];
        hashes = new int[this.resources.length];
        mPromises = new LookAsset[this.resources.length];
        Arrays.fill(hashes, 0);
        Arrays.sort(this.resources);
    }

    @Nullable
    public synchronized LookAsset get(String resourceName)
    {
        LookAsset result = null;
        if(resourceName != null)
        {
            int pos = Arrays.binarySearch(resources, resourceName);
            if(pos >= 0)
            {
                result = assets[pos];
            }
        }
        return result;
    }

    @Override
    public synchronized void updated(final LookAsset asset, final Bitmap oldBitmap,
                                     final String oldModeTag, final int imageHash)
    {
        // Names outside resources are logged and dropped.
        int pos = Arrays.binarySearch(resources, asset.name);
        if(pos >= 0)
        {
            // An unchanged hash is dropped, so the listener only sees real changes.
            if(hashes[pos] != imageHash)
            {
                hashes[pos] = imageHash;
                assets[pos] = asset;
                // The listener runs on the main thread, after this lock has been released.
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateListener.updated(asset, oldBitmap, oldModeTag, imageHash);
                    }
                });
            }
        }else
        {
            ALog.d("LookData invalid asset received");
        }
    }

    @MainThread
    public void requestAll(LooksContext looksContext)
    {
        // Subscribes to every returned promise; the asset slots fill only when updated() arrives.
        ArrayMap<String, LookAsset> promises = looksContext.requestImages(resources);
        int size = promises.size();
        for(int i=0; i<size; i++)
        {
            LookAsset promise = promises.valueAt(i);
            mPromises[Arrays.binarySearch(resources, promises.keyAt(i))] = promise;
            promise.addOnUpdate(this);
        }
    }

    /**
     * Unsubscribes from every promise, loaded or not, and clears the slots and the hashes, so a
     * later requestAll fills the slots again.
     */
    public synchronized void disposeImages()
    {
        for (LookAsset asset : mPromises)
        {
            if (asset != null)
            {
                asset.removeOnUpdate(this);
            }
        }
        Arrays.fill(mPromises, null);
        Arrays.fill(assets, null);
        Arrays.fill(hashes, 0);
    }

    public synchronized boolean isFullyLoaded()
    {
        for(LookAsset asset : assets)
        {
            // The dependency counts as loaded only when every slot holds an asset with a bitmap.
            if(asset == null || asset.mBitmap == null)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        disposeImages();
    }
}
