package com.galteria.musicfragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.galteria.communication.actions.MediaAction;
import com.galteria.communication.actions.MediaActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.ControlGestureDetector;
import com.galteria.fragmentutils.ControlGestureListener;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.TopLevelLooksFragment;
import com.galteria.fragmentutils.Transition;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Watch-side music screen. Gestures go to MusicController and update the local views
 * optimistically. A local one-second timer advances the progress bar between position reports from
 * the host.
 */
public class MusicFragment extends TopLevelLooksFragment implements ControlGestureListener {

    /**
     * The number of steps for full volume
     */
    private static final int VOLUME_MAX_STEPS = 5;

    /**
     * The duration of the play/pause progress fade
     */
    private static final int FADE_DURATION = 250;

    /**
     * Max time diff that we expect the host to catch up. If the difference is more than this then we assume the source
     * has changed and restart the timer
     */
    private static final int MAX_TIME_DIFFERENCE = 2000;

    /**
     * Builder for timer
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    /**
     * Shared by every formatPlayTime call. The builder is cleared before each use, so each result
     * holds only one time.
     */
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * Argument slots 0 to 4 are hours, total minutes, minutes within the hour, total seconds and
     * seconds within the minute. The duration format strings pick from these.
     */
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * The root view of the fragment
     */
    View mRootView;

    /**
     * Android context for music fragment
     */
    private Context mContext;

    /**
     * The view switchers for displaying album art or track name if no album art
     */
    private TextSwitcher mAlbumArtTV, mTitleTextView, mArtistTextView;
    private ImageSwitcher mAlbumArtIV;

    /**
     * The artist and title views used with marquee text view for scrolling.
     * Two views per scrolling text view.
     */
    private CustomTextView mArtistTitle1, mArtistTitle2;

    /**
     * Bitmap used to show pause symbol on top of album art
     */
    private ImageView mIconPauseIV;

    /**
     * Progress view
     */
    private ImageView mProgressView;

    /**
     * Progress transition drawable
     */
    private TransitionDrawable mProgressTransitionDrawable;

    /**
     * Progress clip drawable
     */
    private ClipDrawable mProgressClipDrawable;

    /**
     * The progress time text views
     */
    private CustomTextView mCurrentTrackLength, mCurrentTrackTime;

    /**
     * Temporary current song fields
     */
    private String mCurrentArtist, mCurrentTitle;

    /**
     * Is the song playing or paused
     */
    private boolean mIsPlaying = false;

    /**
     * Is an album art bitmap available
     */
    private boolean mIsAlbumArtAvailable = false;

    /**
     * Current song length and play time in milliseconds
     */
    private int mDuration;
    /**
     * Both values are in milliseconds, and a duration of 0 means unknown. They are only recorded
     * once the progress clip drawable exists.
     */
    private int mPlayPosition;

    /**
     * The play/pause count down timer
     */
    private CountDownTimer mPlayTimeCountDownTimer;

    /**
     * Root view content of the fragment. Used for the view transition
     */
    private View mContentView;

    /**
     * Records the current volume
     */
    int mVolume;
    /**
     * Previous volume. Used in conjunction with the current volume to animate the volume indicator transition.
     */
    private int mPreviousVolume;

    /**
     * The volume overlay layout that contains the volume indicator image view and the text view
     */
    FrameLayout mVolumeOverlay;

    /**
     * The volume indicator view and the text view
     */
    private TextView mVolumeIndicator;
    private ImageView mVolumeIndicatorEdge;

    /**
     * The gesture controller used for controlling the music
     */
    ControlGestureDetector mControlGestureDetector;

    /**
     * Controller that receives the music gestures and loads the media data
     */
    MusicController mController;

    /**
     * The marquee text views scroll only while selected, hence the setSelected(true) calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ALog.d("On create view.");
        super.onCreateView(inflater, container, savedInstanceState);

        /**
         * Inflate the layout for the fragment
         */
        mContext = getActivity().getApplicationContext();
        mRootView = inflater.inflate(R.layout.fragment_music, container, false);

        /**
         * Add gesture listener to the root view
         */
        mControlGestureDetector = new ControlGestureDetector(getActivity(), this);
        mRootView.setOnTouchListener(mControlGestureDetector);

        /** The root content view */
        mContentView = mRootView.findViewById(R.id.contents);

        /**
         * Initialize the text views that we use for scrolling text
         */
        /** If there is no album art then use the text view */
        mAlbumArtTV = (TextSwitcher) mRootView.findViewById(R.id.album_art_filler);
        mAlbumArtTV.setSelected(true);

        CustomTextView albumArtFiller1 = (CustomTextView) mRootView.findViewById(R.id.album_art_filler_1);
        albumArtFiller1.setSpacing(2f);
        CustomTextView albumArtFiller2 = (CustomTextView) mRootView.findViewById(R.id.album_art_filler_2);
        albumArtFiller2.setSpacing(2f);

        /** Album art */
        mAlbumArtIV = (ImageSwitcher) mRootView.findViewById(R.id.album_art);

        /** Pause/Play icon */
        mIconPauseIV = (ImageView) mRootView.findViewById(R.id.pause_icon);

        /** Track progress */
        mProgressView = (ImageView) mRootView.findViewById(R.id.track_progress);

        /** Current track timers */
        mCurrentTrackLength = (CustomTextView) mRootView.findViewById(R.id.current_track_length);
        mCurrentTrackLength.setSpacing(5f);

        mCurrentTrackTime = (CustomTextView) mRootView.findViewById(R.id.current_track_time);
        mCurrentTrackTime.setSpacing(5f);

        /** Artist */
        mArtistTitle1 = (CustomTextView) mRootView.findViewById(R.id.artist_text_1);
        mArtistTitle1.setSpacing(5f);

        mArtistTitle2 = (CustomTextView) mRootView.findViewById(R.id.artist_text_2);
        mArtistTitle2.setSpacing(5f);

        mArtistTitle1.setSelected(true);
        mArtistTitle2.setSelected(true);

        CustomTextView trackTitle1 = (CustomTextView) mRootView.findViewById(R.id.track_text_1);
        trackTitle1.setSpacing(2f);

        CustomTextView trackTitle2 = (CustomTextView) mRootView.findViewById(R.id.track_text_2);
        trackTitle2.setSpacing(2f);

        trackTitle1.setSelected(true);
        trackTitle2.setSelected(true);

        /**
         * Initialize the views for volume overlay
         */
        mVolumeOverlay = (FrameLayout) mRootView.findViewById(R.id.volume_overlay);
        mVolumeIndicatorEdge = (ImageView) mVolumeOverlay.findViewById(R.id.volume_indicator_edge);
        mVolumeIndicator = (TextView) mVolumeOverlay.findViewById(R.id.volume_indicator);

        /** set animation to use for song name and artist name */
        mArtistTextView = (TextSwitcher) mRootView.findViewById(R.id.artist);
        mTitleTextView = (TextSwitcher) mRootView.findViewById(R.id.trackName);
        // Needs all four switchers assigned first, because it sets their animations.
        setForwardAnimation();

        /** use the same marquee approach here */
        mTitleTextView.setSelected(true);

        // Runs once, after the first layout, so the overlay's height is known. It parks the
        // overlay at half its height and hides it. Returning false skips that frame.
        mVolumeOverlay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mVolumeOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

                // offset the frame by half its height and hide it
                mVolumeOverlay.setTranslationY(mVolumeOverlay.getHeight() / 2);
                mVolumeIndicator.setText("");
                mVolumeOverlay.setVisibility(View.GONE);
                return false;
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ALog.d("Create.");
        super.onActivityCreated(savedInstanceState);

        // The controller survives view recreation, so only one is ever built per fragment
        // instance.
        if (mController == null){
            /** Initialize the controller */
            mController = new MusicController(this, getActivity().getApplicationContext());
        }

        /** Initialize the loader */
        getLoaderManager().initLoader(1235813, null, mController);
    }

    /**
     * Example: 3725000 ms is 3725 s, which uses the long format with args 1, 62, 2, 3725, 5.
     * Anything under 3600 s uses the short format.
     */
    public String formatPlayTime(int milliSeconds) {

        int seconds = milliSeconds / 1000;

        String format = getString(seconds < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        sFormatBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = TimeUnit.SECONDS.toHours(seconds);
        timeArgs[1] = TimeUnit.SECONDS.toMinutes(seconds);
        timeArgs[2] = TimeUnit.SECONDS.toMinutes(seconds) % 60;
        timeArgs[3] = seconds;
        timeArgs[4] = seconds % 60;
        return sFormatter.format(format, timeArgs).toString();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * A null or empty artist or title clears everything. Unchanged values are skipped so the
     * switchers don't replay their slide animation for the same text.
     */
    public void setArtistAndTitle(String artist, String title) {

        // Do we have valid info?
        if (artist == null || artist.isEmpty() || title == null || title.isEmpty()) {
            clearAlbumInfo();
        } else {
            /** If we have a new title or artist then update */
            if (!Objects.equals(artist, mCurrentArtist) || !Objects.equals(title, mCurrentTitle)) {
                mCurrentArtist = artist;
                mCurrentTitle = title;
                updateAlbumArt();
            }
        }
    }

    public void setIsAlbumArtAvailable(boolean isAlbumArtAvailable) {
        mIsAlbumArtAvailable = isAlbumArtAvailable;
        updateAlbumArt();
    }

    /**
     * Without art, the title is shown in the filler text switcher in place of the image.
     */
    public void updateAlbumArt() {
        /** If no album info is available then use the scrollable text view */
        if (!mIsAlbumArtAvailable) {
            mAlbumArtTV.setVisibility(View.VISIBLE);

            mAlbumArtTV.setText(mCurrentTitle);
            mAlbumArtIV.setVisibility(View.GONE);
        } else {
            mAlbumArtTV.setVisibility(View.GONE);
            mAlbumArtIV.setVisibility(View.VISIBLE);
        }

        mTitleTextView.setText(mCurrentTitle);
        mArtistTextView.setText(mCurrentArtist);
    }

    /**
     * Empty strings rather than null, so any later non-empty artist or title compares as new and
     * is shown.
     */
    private void clearAlbumInfo() {
        ALog.d("Clearing album info.");

        /* Clear model */
        mCurrentArtist = "";
        mCurrentTitle = "";

        /* Clear UI */
        mAlbumArtTV.setText("");
        mTitleTextView.setText("");
        mArtistTextView.setText("");
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Repeated calls with the same state do nothing.
     */
    public void setIsPlaying(boolean isPlaying) {

        /** If the play state does not reflect then update */
        if (mIsPlaying != isPlaying) {
            ALog.d("Updating isPlaying: %b", isPlaying);
            mIsPlaying = isPlaying;

            /** If we are playing then set the progress for timekeeping */
            if (mIsPlaying) {
                // The timer is null here, so setProgress always restarts it from the saved
                // position.
                setProgress(mPlayPosition, mDuration);
            } else {
                /** We are paused so stop the count down timer and null it */
                if (mPlayTimeCountDownTimer != null) {
                    mPlayTimeCountDownTimer.cancel();
                }
                // Nulled so that the next setProgress sees no timer and builds a fresh one.
                mPlayTimeCountDownTimer = null;
            }

            /** We manually save play position as well ahead of the actual call
            * so that we can smoothy update */
            setProgressInternal(mPlayPosition, mDuration, true);
            // The setProgressInternal call just above passes true, forcing the play/pause fade to
            // run even when the position is unchanged.
            updatePauseState();
        }
    }

    /**
     * Host reports that differ from the stored position by at most MAX_TIME_DIFFERENCE, with the
     * same duration and a running timer, are ignored so the local timer keeps ticking smoothly.
     */
    public void setProgress(int playPosition, int duration) {

        // Negative positions are dropped.
        if (playPosition < 0) {
            return;
        }

        ALog.d("current position: %d, duration: %d, isPlaying: %b", playPosition, duration, mIsPlaying);

        boolean isTimeDifferenceTooLarge = Math.abs(mPlayPosition - playPosition) > MAX_TIME_DIFFERENCE;

        /** Check the play time and duration to see if we should reset the count down timer */
        if (isTimeDifferenceTooLarge || mDuration != duration || mPlayTimeCountDownTimer == null) {

            // Rounds to the nearest second so ticks land on whole seconds. For example, 61499
            // becomes 61000 and 61500 becomes 62000.
            int roundedStartTime = (playPosition + 500) / 1000 * 1000;

            /** If not playing, then no need to run the timer */
            if (mIsPlaying && duration >= 0) {
                if (mPlayTimeCountDownTimer != null) {
                    mPlayTimeCountDownTimer.cancel();
                }

                /** An unknown duration counts down from the largest possible time */
                int timeLeft = duration == 0 ? Integer.MAX_VALUE : (duration - roundedStartTime);

                // The timer counts down the time left in the track. With a 180000 ms track started
                // at 60000, it counts 120000 ms.
                mPlayTimeCountDownTimer = new CountDownTimer(timeLeft, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        // The current position is the duration minus the remaining time. This
                        // reads the field, not the captured duration.
                        int currentProgress = mDuration - (int) millisUntilFinished;
                        if (mDuration == 0) {
                            // With unknown duration, the position is elapsed time plus the start.
                            // For example, a start of 30000 with 5000 ms elapsed gives 35000.
                            currentProgress = Integer.MAX_VALUE - (int) millisUntilFinished + roundedStartTime;
                        }
                        setProgressInternal(currentProgress, mDuration, false);
                    }

                    @Override
                    public void onFinish() { }
                };

                ALog.d("Starting countdown timer. Start time: %d, Duration: %d", roundedStartTime, duration);

                mPlayTimeCountDownTimer.start();
            }

            /**
             * If the time difference is too large, the source may have changed or the track
             * was rewound or fast forwarded, so take the position reported by the host.
             */
            ALog.d("Setting progress from host: %d", playPosition);

            /** set play position to new play position */
            setProgressInternal(playPosition, duration, false);
        }
    }

    /**
     * The clip level scales play position into ClipDrawable's 0 to 10000 range. For example, 45000
     * of 180000 gives 0.25, which is level 2500.
     */
    private void setProgressInternal(int playPosition, int duration, boolean isPlayToggled) {

        /**
         * Avoid drawing the same progress in many places. This happens frequently when updated from both host and
         * local time count down.
         * Also update if isPlayToggled which will indicate running of play/pause animation. The progress might not
         * be changed from the previous, but we still need to update the animation drawable for play/pause.
         */
        if (mPlayPosition != playPosition || mDuration != duration || isPlayToggled) {
            // Until both progress assets have arrived, nothing is drawn or stored.
            if (mProgressClipDrawable != null) {
                mPlayPosition = playPosition;

                /** If duration has changed update the track duration. This will not change often */
                if (mDuration != duration) {
                    mCurrentTrackLength.setText(formatPlayTime(duration));
                    mDuration = duration;
                }

                mCurrentTrackTime.setText(formatPlayTime(mPlayPosition));

                /** Size of progress layer should be proportional to relative play position */
                float progress = (float) mPlayPosition / (float) mDuration;
                // A position past the end, or a zero duration with a non-zero position, which
                // gives infinity, shows a full bar. A 0/0 NaN casts to level 0.
                if (progress > 1) {
                    progress = 1;
                }
                mProgressClipDrawable.setLevel((int) (10000 * progress));

                /** If play state has been toggled then run the animation */
                if (isPlayToggled) {
                    ALog.d("Running play/pause animation.");

                    // Layer 0 is the filled image and layer 1 the paused image. Pausing fades to
                    // the paused image, and playing fades back.
                    if (mIsPlaying) {
                        mProgressTransitionDrawable.reverseTransition(FADE_DURATION);
                    } else {
                        mProgressTransitionDrawable.startTransition(FADE_DURATION);
                    }
                }
            }
        }
    }

    /**
     * Swipes change mVolume by one relative step. The controller sends the real volume change.
     */
    @Override
    public void onSwipeUp() {

        ALog.d("Volume up");
        mVolume++;

        if (mController != null) {
            mController.onSwipeUp();
        }

        /** starts the animation to the next volume level */
        updateVolumeBarIV();
    }

    @Override
    public void onSwipeDown() {

        ALog.d("Volume down");
        mVolume--;

        if (mController != null) {
            mController.onSwipeDown();
        }

        /** starts the animation to the next volume level */
        updateVolumeBarIV();
    }

    /**
     * Helper class to animate the volume indicator
     */
    private static class VolumeAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        /**
         * The largest indicator travel is a quarter of half the overlay height.
         */
        private static final int VOLUME_AREA_FRACTION = 4;

        /**
         * Half a sine cycle moves the overlay to its target by mid-animation and back to rest at
         * the end.
         */
        private static final CycleInterpolator INTERPOLATOR = new CycleInterpolator(0.5f);

        final MusicFragment mFragment;
        final ViewGroup mRootView;
        final View mVolumeLabel;
        final TextView mVolumeIndicator;
        final ViewGroup mVolumeOverlay;

        /**
         * Fixed at construction, from the overlay's current height and mVolume.
         */
        final int halfHeight;
        final int maxOffset;
        final int targetTranslationY;

        /**
         * Starting another animate() on the overlay cancels the running one, which then still gets
         * onAnimationEnd. This flag keeps the cancelled animation from zeroing the volume and
         * hiding the overlay while its replacement runs.
         */
        boolean mCanceled;

        public VolumeAnimator(MusicFragment musicFragment) {

            mFragment = musicFragment;

            mRootView = (ViewGroup) mFragment.mRootView;

            mVolumeLabel = mRootView.findViewById(R.id.volume_label);

            mVolumeIndicator = mFragment.mVolumeIndicator;

            mVolumeOverlay = mFragment.mVolumeOverlay;

            halfHeight = mVolumeOverlay.getHeight() / 2;

            maxOffset = halfHeight / VOLUME_AREA_FRACTION;

            // Example: a 400 px overlay gives halfHeight 200, maxOffset 50 and 10 px per step.
            // Volume 3 targets 170 and volume -2 targets 220. Positive volume moves the overlay
            // up.
            targetTranslationY = halfHeight - (int) (maxOffset / (float) VOLUME_MAX_STEPS) * mFragment.mVolume;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!mCanceled) {
                // reset the volume and hide the overlay
                mVolumeIndicator.setText("");
                mFragment.mVolume = 0;
                TransitionManager.beginDelayedTransition(mRootView);

                mVolumeLabel.setVisibility(View.GONE);
                mVolumeOverlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            mCanceled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            float translationY = mVolumeOverlay.getTranslationY();

            // Measures how far above rest the overlay sits, in units of maxOffset. Positive means
            // up.
            float ratio = 0 - ((translationY - halfHeight) / maxOffset);

            float fraction = animation.getAnimatedFraction();

            // On the return half, mVolume follows the overlay back toward 0. A swipe made then
            // continues from that decayed value. Rounding away from zero keeps it non-zero until
            // the overlay reaches rest.
            if (ratio < 0) {
                if (fraction > 0.5f) {
                    mFragment.mVolume = (int) Math.floor(ratio * VOLUME_MAX_STEPS);
                }
                mVolumeIndicator.setText(R.string.music_volume_down);
            } else {
                if (fraction > 0.5f) {
                    mFragment.mVolume = (int) Math.ceil(ratio * VOLUME_MAX_STEPS);
                }
                mVolumeIndicator.setText(R.string.music_volume_up);
            }
        }

        /**
         * Overlay animations last 600 ms after a 200 ms delay. The end callback then resets the
         * volume and hides the overlay.
         */
        public void start() {

            // move the frame to the target offset and back

            mVolumeOverlay.animate()
                    .translationY(targetTranslationY)
                    .setListener(this)
                    .setUpdateListener(this)
                    .setInterpolator(INTERPOLATOR)
                    .setDuration(600)
                    .setStartDelay(200)
                    .start();
        }
    }

    /**
     * A hidden overlay is shown first, then reset to rest after layout, before animating. A
     * visible one animates straight from where it is.
     */
    public void expand() {

        if (mVolumeOverlay.getVisibility() != View.VISIBLE) {

            TransitionManager.beginDelayedTransition((ViewGroup) mRootView);

            View volumeLabel = mRootView.findViewById(R.id.volume_label);
            volumeLabel.setVisibility(View.VISIBLE);

            mVolumeOverlay.setVisibility(View.VISIBLE);

            mVolumeOverlay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mVolumeOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

                    // offset the frame by half its height before animating
                    mVolumeOverlay.setTranslationY(mVolumeOverlay.getHeight() / 2);
                    mVolumeIndicator.setText("");
                    // Built after layout: a page hidden at the first layout leaves the overlay
                    // with no height until now.
                    new VolumeAnimator(MusicFragment.this).start();
                    return false;
                }
            });
        } else {
            new VolumeAnimator(this).start();
        }
    }

    /**
     * Clamps the volume and shows the volume indicator for the new sound level
     */
    private void updateVolumeBarIV() {
        /** Under/Over volume boundary check */
        mVolume = Math.max(-VOLUME_MAX_STEPS, Math.min(VOLUME_MAX_STEPS, mVolume));

        /** calculate volume image size */
        float multiplier = mVolume / (float) VOLUME_MAX_STEPS;
        // Maps volume -5..5 onto 0..274. For example, volume 2 gives 137 × 0.4 + 137 = 191.8,
        // which rounds to 192.
        int height = Math.round(137.f * multiplier + 137.f);
        ALog.i("Volume height: volume:%d   height:%d", mVolume, height);

        /**A trick to calculate same dimensions for previous volume level */
        float prevMultiplier = mPreviousVolume / (float) VOLUME_MAX_STEPS;
        int prevHeight = Math.round(137.f * prevMultiplier + 137.f);
        ALog.i("Volume PREV height: volume:%d   height:%d", mPreviousVolume, prevHeight);

        // Must come after the clamp, since the animator reads mVolume when it is built.
        expand();

        /** Store the old volume */
        mPreviousVolume = mVolume;
    }


    /**
     * The controller is told first, then the local play state flips without waiting for the host.
     */
    @Override
    public void onTap() {

        if (mController != null) {
            mController.onTap();
        }

        if (mIsPlaying) {
            pause();
        } else {
            play();
        }

        setIsPlaying(!mIsPlaying);
    }

    private void pause() {

        ALog.d("Pause");
    }

    private void play() {

        ALog.d("Play");
    }

    /**
     * The forward slide is set before clearing, so the outgoing text slides left toward the next
     * track.
     */
    @Override
    public void onSwipeLeft() {
        setForwardAnimation();
        clearAlbumInfo();

        if (mController != null) {
            mController.onSwipeLeft();
        }
        ALog.d("Next");
    }

    /**
     * The backward slide uses the platform's own slide animations.
     */
    @Override
    public void onSwipeRight() {
        setBackwardAnimation();
        clearAlbumInfo();

        if (mController != null) {
            mController.onSwipeRight();
        }
        ALog.d("Previous");
    }


    /**
     * One pair of Animation instances is shared by all four switchers.
     */
    public void setForwardAnimation() {
        Animation in = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left);

        mArtistTextView.setInAnimation(in);
        mArtistTextView.setOutAnimation(out);

        mTitleTextView.setInAnimation(in);
        mTitleTextView.setOutAnimation(out);

        mAlbumArtTV.setInAnimation(in);
        mAlbumArtTV.setOutAnimation(out);

        mAlbumArtIV.setInAnimation(in);
        mAlbumArtIV.setOutAnimation(out);

    }

    public void setBackwardAnimation() {
        Animation in = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);

        mArtistTextView.setInAnimation(in);
        mArtistTextView.setOutAnimation(out);

        mTitleTextView.setInAnimation(in);
        mTitleTextView.setOutAnimation(out);

        mAlbumArtTV.setInAnimation(in);
        mAlbumArtTV.setOutAnimation(out);

        mAlbumArtIV.setInAnimation(in);
        mAlbumArtIV.setOutAnimation(out);

    }


    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> map = new HashMap<>();
        map.put(mContentView, Transition.createList(ScaleTransition.STANDARD));
        return map;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        return new AnimatorSet();
    }

    @Override
    public void onEnter() {
        /**
         * Enqueue a message to connect to the phone's media player
         */
        Message actionMessage = new MessageBuilder()
                .setDestination("phone")
                .setPayload(new MediaActionBuilder()
                                .setMediaEvent(MediaAction.MediaEvent.CONNECT)
                                .build()
                )
                .build();

        // Entering the screen asks the phone to connect to its media player.
        RequestManager.enqueueRequest(getActivity().getApplicationContext(), actionMessage);
    }

    @Override
    public void onExit() {
        /**
         * Enqueue a message to disconnect from the phone's media player
         */
        Message actionMessage = new MessageBuilder()
                .setDestination("phone")
                .setPayload(new MediaActionBuilder()
                                .setMediaEvent(MediaAction.MediaEvent.DISCONNECT)
                                .build()
                )
                .build();

        RequestManager.enqueueRequest(getActivity().getApplicationContext(), actionMessage);

        clearAlbumInfo();

        /** Cancel the current play time count down time and its internal timer */
        if (mPlayTimeCountDownTimer != null) {
            // Stops the ticks from updating views after leaving the screen.
            mPlayTimeCountDownTimer.cancel();
            mPlayTimeCountDownTimer = null;
        }
    }

    @Override
    public void onLooksChanged(LooksContext looksContext, boolean changedLook, boolean changedMode,
                               boolean changedFormat) {
        setLooksForFonts(looksContext);
    }

    @Override
    public void onAssetUpdated(LooksContext looksContext, LookAsset asset) {
        // Only the progress drawables need more than one asset.
        switch (asset.name) {
            case "music_bg.png":
                mRootView.setBackground(asset.asBitmapDrawable(getResources()));
                break;

            case "music_fg.png":
                mContentView.setBackground(asset.asBitmapDrawable(getResources()));
                break;

            case "music_paused.png":
                mIconPauseIV.setBackground(asset.asBitmapDrawable(getResources()));
                // Matches the pause icon to the current play state when its image arrives.
                mIconPauseIV.setVisibility(mIsPlaying ? View.GONE : View.VISIBLE);
                break;

            case "music_volume.png":
                mVolumeIndicatorEdge.setBackground(asset.asBitmapDrawable(getResources()));
                break;

            case "music_progress_empty.png":
                mProgressView.setBackground(asset.asBitmapDrawable(getResources()));
                break;

            case "music_progress_filled.png":
                // The transition needs both progress images. Whichever arrives second builds it.
                if (getAsset("music_progress_paused.png") != null) {
                    createProgressTransition();
                }
                break;

            case "music_progress_paused.png":
                if (getAsset("music_progress_filled.png") != null) {
                    createProgressTransition();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[] {
                "music_bg.png",
                "music_fg.png",
                "music_paused.png",
                "music_volume.png",
                "music_progress_empty.png",
                "music_progress_filled.png",
                "music_progress_paused.png"};
    }

    @Override
    public String getTitle() {
        return "MUSIC";
    }

    private void setLooksForFonts(LooksContext looksContext){

        final String accentColorAttr;
        // Any mode other than "Day" uses the night accent color.
        if (looksContext.getMode().equals("Day")) {
            accentColorAttr = "day_accent_color";
        } else {
            accentColorAttr = "night_accent_color";
        }

        String fontColor = looksContext.getCurrentLookValueForAttr(accentColorAttr).getAsString("typeFace");

        // Color.parseColor throws IllegalArgumentException on an unparseable color string.
        mArtistTitle1.setTextColor(Color.parseColor(fontColor));
        mArtistTitle2.setTextColor(Color.parseColor(fontColor));
    }

    private void updatePauseState() {
        ViewGroup group = (ViewGroup) mRootView.findViewById(R.id.pause_icon_holder);
        // Animates the pause icon's visibility change within its holder.
        TransitionManager.beginDelayedTransition(group);
        mIconPauseIV.setVisibility(mIsPlaying ? View.GONE : View.VISIBLE);
    }

    private void createProgressTransition() {

        ALog.d("Create progress transition.");

        mProgressTransitionDrawable = new TransitionDrawable(
                new Drawable[] {getAsset("music_progress_filled.png").asBitmapDrawable(getResources()),
                        getAsset("music_progress_paused.png").asBitmapDrawable(getResources())});
        // Built while paused, the bar starts on the paused image, so that playing fades back to the filled one.
        if (!mIsPlaying) {
            mProgressTransitionDrawable.startTransition(0);
        }

        // Clips from the start edge horizontally, so the level reveals the bar from left to right.
        mProgressClipDrawable = new ClipDrawable(mProgressTransitionDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        mProgressView.setImageDrawable(mProgressClipDrawable);
    }
}
