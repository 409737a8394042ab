package com.galteria.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.View;

import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.util.ALog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A custom view for displaying notification levels. Most of the drawing is
 * handled in a background thread. For this reason, transitions between level
 * changes are needed, which is what {@link #setTransition(float)} does.
 */
public class NotificationWedgeView extends View {
    private static final boolean DEBUG_LEVELS = false;

    /**
     * Length of the cross-fade from the previous buffer to the new one, in milliseconds.
     */
    private static final long LEVEL_TRANSITION_DURATION = TimeUnit.MILLISECONDS.toMillis(200);

    /**
     * Maximum number of levels. Each level value is an index of a drawable
     * inside {@link NotificationWedgeView#mWedges}.
     */
    public static final int MAX_LEVELS = 10;

    /**
     * Maximum number of wedges.
     */
    public static final int MAX_WEDGES = 60;

    /**
     * Invoked on the main thread, because fireFinish posts it through sMainHandler.
     */
    private interface DrawingDone {
        public void onDone(DrawingTask task, Bitmap result);
    }

    /**
     * Background task for drawing the clock face. Each task represents one
     * state update when notifications change. This task also has the number of
     * its request (passed in the constructor). If this number becomes old (that is,
     * another request is made in the meantime), then a newer task will be
     * scheduled once this one finishes.
     */
    private static class DrawingTask implements Runnable {
        /**
         * Compared with mLastDrawBufferRequest when the task finishes. A mismatch means a newer
         * request arrived and another task must follow.
         */
        public final long requestNumber;
        /**
         * Checked only before each wedge is drawn. A canceled task still fires its callback, and
         * onDone then discards the result.
         */
        public boolean canceled;

        Bitmap result;
        Canvas canvas;
        DrawingDone callback;

        final int width, height;
        /**
         * The same array reference as mLevels at scheduling time. setLevels replaces that field
         * rather than writing into it, so a later call does not alter a running task's levels.
         */
        final int[] levels;
        /**
         * This is mWedges itself, so an asset update that replaces a slot during drawing can be
         * seen by this task.
         */
        final BitmapDrawable[] wedges;
        final Paint maskPaint;

        private DrawingTask(long requestNumber, int width, int height, int[] levels, BitmapDrawable[] wedges, Paint maskPaint) {
            this.requestNumber = requestNumber;
            this.width = width;
            this.height = height;
            this.levels = levels;
            this.wedges = wedges;
            this.maskPaint = maskPaint;
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            // The canvas must exist before drawing. fireFinish runs even after an early return
            // from drawWedges.
            createCanvas();
            drawWedges();
            fireFinish();
        }

        public DrawingTask whenDone(DrawingDone callback) {
            this.callback = callback;
            return this;
        }

        private void fireFinish() {
            if (callback != null) {
                // Hop to the main thread so that onDone reads and writes view fields only on the
                // UI thread.
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDone(DrawingTask.this, result);
                    }
                });
            }
        }

        private void createCanvas() {
            // A fresh bitmap for every task. It becomes mCurrentBuffer, so onDraw never shows a
            // bitmap that is still being drawn into.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(result);
        }

        private void drawWedges() {
            final int centerX = width / 2;
            final int centerY = height / 2;

            // Clear the canvas
            canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);

            // Save the matrix so the rotations do not apply to the mask drawn after
            // restoreToCount.
            final int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            try {
                // With 60 levels this is 6 degrees per slot. Every wedge is drawn at the same
                // bounds, and the canvas turns counterclockwise between them.
                final float degrees = 360f / levels.length;
                for (final int level : levels) {
                    if (canceled) {
                        // Task canceled.
                        return;
                    }

                    // Each level must lie in 0..MAX_LEVELS-1, or the lookup throws on the
                    // background thread. A null wedge is skipped but the rotation still happens,
                    // so later slots keep their positions.
                    final BitmapDrawable wedge = wedges[level];
                    if (wedge != null) {
                        wedge.draw(canvas);
                    }

                    // Move on to next level
                    canvas.rotate(-degrees, centerX, centerY);
                }
            } finally {
                canvas.restoreToCount(saveCount);
            }

            // The mask is drawn unrotated over the whole bitmap. With DST_IN it keeps wedge pixels
            // only where the mask is opaque. A canceled task returns before reaching this line.
            canvas.drawRect(0, 0, width, height, maskPaint);
        }
    }

    /**
     * Static, so one handler serves every instance.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    private Paint mPaint;
    private Paint mMaskPaint;

    private BitmapDrawable[] mWedges;
    private Bitmap mPreviousBuffer;
    private Bitmap mCurrentBuffer;

    private ObjectAnimator mTransitionAnimator;

    private DrawingTask mDrawBufferTask;
    private long mLastDrawBufferRequest;

    // Member variables to ensure all usages of Looks assets are maintained for
    // the final app
    private AssetDependency mMaskDependency;
    private AssetDependency mWedgeDependency;

    private float mTransition = 0;

    /**
     * Starts as MAX_WEDGES zeros, which select wedge 0 in every slot.
     */
    private int[] mLevels;
    private long[] mTimestamps;

    public NotificationWedgeView(Context context) {
        super(context);
        init();
    }

    public NotificationWedgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationWedgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mWedges = new BitmapDrawable[MAX_LEVELS];
        mLevels = new int[MAX_WEDGES];
        mTimestamps = new long[MAX_WEDGES];

        if (!isInEditMode()) {
            createAssetDependency();
        }

        // Background thread for drawing the buffer
        mBackgroundThread = new HandlerThread("NotificationWedgeThread", Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after a detach draws on a new background thread.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("NotificationWedgeThread", Process.THREAD_PRIORITY_BACKGROUND);
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
            mDrawBufferTask = null;
            updateBuffer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The drawing thread ends once the tasks already posted to it have run.
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw || h != oldh) {
            // The size changed, so redraw the buffer for the current levels.
            updateBuffer();
        }
    }

    /**
     * Process the buffer. This will either put a drawing task onto the
     * background thread or wait, depending on the current state of the view.
     * Each request is accounted for using a running request number.
     */
    @MainThread
    private void updateBuffer() {
        // Recorded even when returning early, so a running task sees a mismatch when it finishes
        // and reschedules. A count, so requests within the same millisecond differ too.
        mLastDrawBufferRequest++;

        // Before layout the size is zero. onSizeChanged calls this again once a size is known.
        if (getWidth() == 0 || getHeight() == 0) {
            // Wait for layout
            return;
        }

        // Drawing needs both the wedges and the mask. Each asset callback calls this method again
        // when its asset arrives.
        if (mWedgeDependency != null && mWedgeDependency.isFullyLoaded() && mMaskPaint != null) {
            // Only one task runs at a time. Its onDone picks up the latest request.
            if (mDrawBufferTask != null) {
                // Task is running. Will be cleared if this call originated from
                // a newly finished task. If not, the new task will schedule
                // itself.
                return;
            }

            scheduleNewTask(mLastDrawBufferRequest);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mCurrentBuffer != null) {
            // Cross-fade between buffers. At transition 0.25 the previous buffer is drawn at alpha
            // 191 and the current one at alpha 63.
            if (mTransition < 1) {
                if (mPreviousBuffer != null) {
                    mPaint.setAlpha((int) (255 * (1 - mTransition)));
                    canvas.drawBitmap(mPreviousBuffer, 0, 0, mPaint);
                }

                mPaint.setAlpha((int) (255 * mTransition));
                canvas.drawBitmap(mCurrentBuffer, 0, 0, mPaint);
            } else {
                mPaint.setAlpha(255);
                canvas.drawBitmap(mCurrentBuffer, 0, 0, mPaint);
            }
        }
    }

    /**
     * Sets the transition amount. A value of 0 draws only the previous level,
     * and a value of 1 draws only the current level.
     * @param transition a value between 0 and 1 indicating the transition
     *            change between levels
     */
    @MainThread
    public void setTransition(float transition) {
        // Called by the ObjectAnimator in apply through the property name "transition". Renaming
        // this setter or getTransition breaks the animation.
        mTransition = transition;
        invalidate();
    }

    /**
     * Returns the current transition amount. <p>The transition amount is a
     * value between 0 and 1 indicating the degree to which the current wedge is
     * fading in. A value of 0 draws only the previous level, and a value of 1
     * draws only the current level.
     * @return a value between 0 and 1 indicating the transition change between
     *         levels
     */
    public float getTransition() {
        return mTransition;
    }

    public void setLevels(long[] timestamps, int[] values) {
        mTimestamps = timestamps;

        // Identical levels skip the redraw. The timestamps are stored in every case.
        if (!Arrays.equals(mLevels, values)) {
            mLevels = values;
            updateBuffer();
        }
    }

    /**
     * Returns the latest timestamp used for the notification level.
     * @return the latest timestamp or 0
     */
    public long getLatestTimestamp() {
        // The levels come newest first (slot 0 is drawn at the rotation), so the latest is the
        // first element; 0 for the initial array. An empty array throws.
        return mTimestamps[0];
    }

    private void createAssetDependency() {
        LookAsset.OnUpdate maskUpdate = new LookAsset.OnUpdate() {
            @Override
            public void updated(LookAsset asset, Bitmap bm, String imageMode, int imageHash) {
                // A new Paint on every update. A task already running keeps the paint it was
                // given.
                mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                mMaskPaint.setShader(asset.asMask());
                mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                updateBuffer();
            }
        };
        mMaskDependency = new AssetDependency(maskUpdate, "analog_clock_notification_mask.png");
        mMaskDependency.requestAll((LooksContext) getContext());

        final String[] wedgeNames = {
                "analog_clock_notification_0.png",
                "analog_clock_notification_1.png",
                "analog_clock_notification_2.png",
                "analog_clock_notification_3.png",
                "analog_clock_notification_4.png",
                "analog_clock_notification_5.png",
                "analog_clock_notification_6.png",
                "analog_clock_notification_7.png",
                "analog_clock_notification_8.png",
                "analog_clock_notification_9.png"
        };

        LookAsset.OnUpdate wedgeUpdate = new LookAsset.OnUpdate() {
            boolean initialized = false;

            @Override
            public void updated(LookAsset asset, Bitmap bm, String imageMode, int imageHash) {
                // On the first call after everything is loaded, fill all slots at once. Assets
                // that are not found stay null and are skipped when drawing.
                if (!initialized && mWedgeDependency.isFullyLoaded()) {
                    initialized = true;

                    final Resources resources = getResources();

                    // Update all the icons at once on first call, since they
                    // are needed for drawing quickly when the view appears.
                    for (int i = 0; i < wedgeNames.length; i++) {
                        final LookAsset current = mWedgeDependency.get(wedgeNames[i]);
                        if (current == null) {
                            ALog.e("NotificationWedgeView - LookAsset [%s] is not loaded!", wedgeNames[i]);
                            continue;
                        }

                        // Bounds are set before the drawable goes into the array a drawing task reads.
                        final BitmapDrawable wedge = current.asBitmapDrawable(resources);
                        wedge.setBounds(0, 0, wedge.getIntrinsicWidth(), wedge.getIntrinsicHeight());
                        mWedges[i] = wedge;
                    }
                    updateBuffer();
                } else {
                    // Normal flow
                    for (int i = 0; i < wedgeNames.length; i++) {
                        // The slot index is the position in wedgeNames. Level values index into
                        // the same order.
                        if (wedgeNames[i].equals(asset.name)) {
                            final BitmapDrawable wedge = asset.asBitmapDrawable(getResources());
                            wedge.setBounds(0, 0, wedge.getIntrinsicWidth(), wedge.getIntrinsicHeight());
                            mWedges[i] = wedge;
                            break;
                        }
                    }
                    updateBuffer();
                }
            }
        };
        mWedgeDependency = new AssetDependency(wedgeUpdate, Arrays.copyOf(wedgeNames, wedgeNames.length));
        mWedgeDependency.requestAll((LooksContext) getContext());
    }

    private void scheduleNewTask(long requestNumber) {
        mDrawBufferTask = new DrawingTask(requestNumber, getWidth(), getHeight(), mLevels, mWedges, mMaskPaint);
        mDrawBufferTask.whenDone(new DrawingDone() {
            @Override
            public void onDone(DrawingTask task, Bitmap result) {
                // If a newer request came in, start its task right away. This older result is
                // still applied below and then cross-faded away when the new one finishes.
                if (task.requestNumber != mLastDrawBufferRequest) {
                    // Not the current task; schedule the new one
                    scheduleNewTask(mLastDrawBufferRequest);
                } else {
                    // Otherwise, finished with tasks
                    mDrawBufferTask = null;
                }

                if (!task.canceled && result != null) {
                    apply(result);
                }
            }
        });

        mBackgroundHandler.post(mDrawBufferTask);
    }

    private void apply(Bitmap result) {
        // Stop the running fade before swapping buffers, so it no longer drives mTransition. The
        // new animator restarts the fade from 0.
        if (mTransitionAnimator != null) {
            mTransitionAnimator.cancel();
        }

        if (mPreviousBuffer != null) {
            // Only the current and previous buffers are ever drawn, so the buffer two generations
            // old can be released.
            mPreviousBuffer.recycle();
        }

        mPreviousBuffer = mCurrentBuffer;
        mCurrentBuffer = result;
        mTransitionAnimator = ObjectAnimator.ofFloat(this, "transition", 0, 1).setDuration(LEVEL_TRANSITION_DURATION);
        mTransitionAnimator.start();
    }

    private static int[] createDebugNotificationLevels() {
        int[] levels = new int[MAX_WEDGES];
        for (int i = 0; i < levels.length; i++) {
            // Produces the levels 0..9, repeated six times around 60 slots.
            levels[i] = i % MAX_LEVELS;
        }
        return levels;
    }

}
