package com.galteria.looks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One named image of the current look. LookData sets its bitmap, possibly on a background thread,
 * and each set is passed on to the OnUpdate listeners.
 */
public class LookAsset {
    public final int id;
    public final String name;
    boolean loading;
    volatile Bitmap mBitmap;
    String mResolvedName;
    String mLook;
    String mModeTag;
    private final CopyOnWriteArrayList<OnUpdate> mListeners = new CopyOnWriteArrayList<>();

    public LookAsset(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setBitmap(Bitmap bitmap, String resolvedName, String look, String modeTag) {
        Bitmap oldBitmap;
        String oldModeTag;
        synchronized (this) {
            oldBitmap = mBitmap;
            oldModeTag = mModeTag;
            mBitmap = bitmap;
            mResolvedName = resolvedName;
            mLook = look;
            mModeTag = modeTag;
        }
        for (OnUpdate listener : mListeners) {
            listener.updated(this, oldBitmap, oldModeTag, imageHash(bitmap));
        }
    }

    /**
     * Adds a listener. When a bitmap is already there, the listener is told at once.
     */
    public void addOnUpdate(OnUpdate listener) {
        mListeners.addIfAbsent(listener);
        Bitmap bitmap = mBitmap;
        if (bitmap != null) {
            listener.updated(this, null, null, imageHash(bitmap));
        }
    }

    public void removeOnUpdate(OnUpdate listener) {
        mListeners.remove(listener);
    }

    public Bitmap asBitmap() {
        return mBitmap;
    }

    /**
     * A new drawable on each call, so callers may change it on their own.
     */
    public BitmapDrawable asBitmapDrawable(Resources res) {
        return new BitmapDrawable(res, mBitmap);
    }

    /**
     * The image as a nine-patch, from the chunk of a compiled .9.png.
     */
    public NinePatchDrawable asNinepatch(Resources res) {
        Bitmap bitmap = mBitmap;
        byte[] chunk = bitmap.getNinePatchChunk();
        // The chunk holds its padding as ints at 12 (left), 16 (right), 20 (top) and 24 (bottom).
        ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        Rect padding = new Rect(buffer.getInt(12), buffer.getInt(20), buffer.getInt(16), buffer.getInt(24));
        return new NinePatchDrawable(res, bitmap, chunk, padding, name);
    }

    public Shader asMask() {
        return new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    /**
     * 0 for no image; the same value for the same bitmap.
     */
    private static int imageHash(Bitmap bitmap) {
        return bitmap == null ? 0 : System.identityHashCode(bitmap);
    }

    public interface OnUpdate {
        void updated(LookAsset asset, Bitmap oldBitmap, String oldModeTag, int imageHash);
    }
}
