/*
 * Draws wedges from a WedgeAdapter into an off-screen bitmap and shows that bitmap. The whole area
 * is filled with the inactive shader, then each arc is filled with the active shader; when the
 * adapter uses a mask and one is set, each shader is its layer bitmap composed with the mask's
 * alpha. Drawing runs in an AsyncTask on the serial executor into the buffer not on screen, and
 * onPostExecute on the main thread swaps the buffer index and invalidates, so onDraw keeps showing
 * the last finished image. Adapter changes, size changes and layer or mask updates each start a
 * new draw and cancel the previous one.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>A pie chart view. <code>WedgeAdapter</code> specifies the data use to draw arcs
 * on the view. The area inside each arc is further filled with shader specified by
 * setActiveLayer or setInactiveLayer methods.
 */

public class WedgeView extends View {
    /**
     * One buffer is shown by onDraw while the background task draws into the other.
     */
    private static final int MAX_BUFFER = 2;
    private Bitmap[] mImageBuffer;
    /**
     * One canvas is reused for every draw, retargeted in doInBackground; the serial executor runs
     * only one task at a time, so two draws never share it at once.
     */
    private Canvas mWedgeLayerCanvas;
    /**
     * Index of the buffer onDraw shows; it changes only in onPostExecute, on the main thread.
     */
    private int mCurrentBuffer;
    private Bitmap mActiveBitmap;
    private Bitmap mInactiveBitmap;
    private Shader mActiveShader;
    private Shader mInactiveShader;
    private Bitmap mMaskBitmap;
    private Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mWedgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private WedgeAdapter mAdapter = null;
    /**
     * Most recent draw task, cancelled when a newer one starts.
     */
    private AsyncTask<Void, Void, Void> mDrawTask;

    public WedgeView(Context context) {
        this(context, null);
    }

    public WedgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WedgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mWedgeLayerCanvas = new Canvas();
        mWedgePaint.setStyle(Paint.Style.FILL);
    }

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateBuffer();
        }

        @Override
        public void onInvalidated() {
            updateBuffer();
        }
    };

    /**
     * Unregisters from the old adapter so its changes stop causing redraws; setting an adapter
     * does not itself start a draw.
     */
    public void setAdapter(WedgeAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mDataSetObserver);

        mAdapter = adapter;

        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mDataSetObserver);
    }

    public void updateBuffer() {
        // Nothing is drawn until both shaders and the buffers exist; the first later call that
        // finds them all present starts the draw.
        if (isReady()) {
            if (mDrawTask != null) {
                // A cancelled task stops at its next isCancelled check and never swaps buffers.
                mDrawTask.cancel(true);
            }
            mDrawTask = new AsyncTask<Void, Void, Void>() {
                // Fixed when the task is created: with buffer 1 shown, (1 + 1) % 2 gives 0 as the
                // target.
                int nextBuffer = (mCurrentBuffer + 1) % MAX_BUFFER;

                @Override
                protected Void doInBackground(Void... params) {
                    mWedgeLayerCanvas.setBitmap(mImageBuffer[nextBuffer]);

                    if (!isCancelled()) {
                        drawData(mWedgeLayerCanvas);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Invalidate on main thread to ensure consistency.
                    if (!isCancelled()) {
                        // exchange dirty buffer with screen buffer
                        mCurrentBuffer = nextBuffer;
                        invalidate();
                    }
                }

                private void drawData(Canvas canvas) {
                    // The back buffer still holds an older image, so it is cleared to transparent
                    // first.
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                    RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                    mWedgePaint.setShader(mInactiveShader);
                    canvas.drawRect(rect, mWedgePaint);
                    // With no adapter or zero arcs, the result is only the inactive fill.
                    if (mAdapter == null) return;
                    int count = mAdapter.getCount();
                    if (count == 0) return;
                    mWedgePaint.setShader(mActiveShader);
                    // Arcs go into a saved layer restored in finally, so an early return on
                    // cancellation still balances the save.
                    int layerSaveCount = canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG);
                    try {
                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) return;
                            Arc arc = mAdapter.getArc(i);
                            if (arc == null) continue;
                            // Canvas.drawArc takes a start and a sweep in degrees: 30 to 120 gives
                            // a 90-degree sweep, and useCenter true fills it as a pie slice.
                            canvas.drawArc(rect, arc.startAngle, arc.endAngle - arc.startAngle, true, mWedgePaint);

                        }
                    } finally {
                        canvas.restoreToCount(layerSaveCount);
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The buffers are reallocated only when the size actually changes, and not to an empty
        // size, which no bitmap can have. The old content is lost, so a redraw is requested.
        if ((w != oldw || h != oldh) && w > 0 && h > 0) {
            mImageBuffer = new Bitmap[]{
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888),
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            };
            updateBuffer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first non-empty size there are no buffers and nothing is drawn.
        if (mImageBuffer != null) {
            canvas.drawBitmap(mImageBuffer[mCurrentBuffer], 0, 0, mImagePaint);
        }
    }

    @MainThread
    public void setActiveLayer(Bitmap activeLayer) {
        mActiveBitmap = activeLayer;
        // Needs an adapter already set. In mask mode with no mask yet, only the bitmap is stored
        // and setMask builds the shader later.
        if (!mAdapter.useMask()) {
            mActiveShader = new BitmapShader(mActiveBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            updateBuffer();
        } else if (mMaskBitmap != null) {
            Shader shader = new BitmapShader(mActiveBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Shader mask = new BitmapShader(mMaskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // DST_IN keeps the layer's pixels scaled by the mask's alpha, so only the mask's
            // opaque parts show.
            mActiveShader = new ComposeShader(shader, mask, PorterDuff.Mode.DST_IN);
            updateBuffer();
        }
    }

    @MainThread
    public void setInactiveLayer(Bitmap inactiveLayer) {
        mInactiveBitmap = inactiveLayer;
        // Same rules as setActiveLayer, for the fill drawn behind the arcs.
        if (!mAdapter.useMask()) {
            mInactiveShader = new BitmapShader(mInactiveBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            updateBuffer();
        } else if (mMaskBitmap != null) {
            Shader shader = new BitmapShader(mInactiveBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Shader mask = new BitmapShader(mMaskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mInactiveShader = new ComposeShader(shader, mask, PorterDuff.Mode.DST_IN);
            updateBuffer();
        }
    }

    @MainThread
    public void setMask(Bitmap mask) {
        if (mAdapter.useMask()) {
            // Only the mask's alpha is kept, which is all DST_IN uses; without mask mode the call
            // does nothing.
            mMaskBitmap = mask.extractAlpha();
            boolean refresh = false;
            if (mActiveBitmap != null) {
                Shader shader = new BitmapShader(mActiveBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Shader maskShader = new BitmapShader(mMaskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mActiveShader = new ComposeShader(shader, maskShader, PorterDuff.Mode.DST_IN);
                refresh = true;
            }
            if (mInactiveBitmap != null) {
                Shader shader = new BitmapShader(mInactiveBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Shader maskShader = new BitmapShader(mMaskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mInactiveShader = new ComposeShader(shader, maskShader, PorterDuff.Mode.DST_IN);
                refresh = true;
            }
            // A redraw is started only if at least one layer was already set to rebuild.
            if (refresh) {
                updateBuffer();
            }
        }
    }

    private boolean isReady() {
        return !(mActiveShader == null || mInactiveShader == null || mImageBuffer == null);
    }

    /**
     * Angles go to Canvas.drawArc as a start and a sweep, so they are in degrees.
     */
    public static class Arc {
        public float startAngle;
        public float endAngle;

        public Arc(float startAngle, float endAngle) {
            this.startAngle = startAngle;
            this.endAngle = endAngle;
        }
    }
}
