/*
 * Shows the current navigation step and the time of day, with images taken from looks assets.
 * setData stores the latest NavigationNotification and, while the fragment is resumed, either
 * draws its text and icon or clears the display. onResume re-applies the stored data, and the
 * asset callbacks redraw once an icon or the background has loaded. resolveIcon maps the combined
 * action and direction value to an asset name and remembers the last stacked icon across calls,
 * and updateDirections cross-fades from the previous icon to the next. A minute-tick receiver
 * registered between onStart and onStop keeps the time text current through the fixed-width
 * TimeString.
 */
package com.galteria.navigation;

import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.custom.CustomTextView;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.TopLevelLooksFragment;
import com.galteria.fragmentutils.Transition;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.provider.PairingStateProvider;
import com.galteria.util.ALog;
import com.galteria.util.NavigationUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Standard fragment used for viewing and interacting with navigation data.
 */
public class NavigationFragment extends TopLevelLooksFragment {

    //// VARIABLES
    // view items
    private ImageView mDirectionIconView;
    private CustomTextView mDirectionView;
    private CustomTextView mTimeView;

    // time objects
    private Calendar mCalendar;
    /**
     * Reused for every time update: updateDisplayedTime edits its Clock.Time in place and calls
     * setTime, which rebuilds the characters shown in mTimeView.
     */
    private TimeString mTime = new TimeString(new Clock.Time());

    // action objects
    private BroadcastReceiver mMinuteBroadcast;

    // data objects
    NavigationNotification mCurrentData;

    // local variables
    private String mLastStackedIcon;

    //// FRAGMENT LIFECYCLE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // inflate view and set opacity #asset
        View v = inflater.inflate(R.layout.fragment_navigation, container, false);
        v.findViewById(R.id.opacity_layer).setAlpha(0.5f);

        // find direction views and store references
        mDirectionIconView = (ImageView)v.findViewById(R.id.direction_icon);
        mDirectionView = (CustomTextView)v.findViewById(R.id.direction_text);
        // mCalendar and the views are only created in onCreateView, so setDisplayedTimeInMs and
        // the display methods rely on it having run first.
        mTimeView = (CustomTextView)v.findViewById(R.id.time_text);

        // get calendar instance
        mCalendar = Calendar.getInstance();

        /*
             onClick method for generating test notifications from itself;
              it is not attached to any view
         */
        new View.OnClickListener() {
            // Passed to NavigationUtils.createTestNotification for each generated notification.
            Random r = new Random();
            // The index is advanced before it is used, so the first click shows messages[1]; with
            // 28 messages, the click after index 27 wraps back to index 0.
            private int i = 0;
            String[] messages = new String[]{"Take the 1st left",
                    "Take the 2nd right",
                    "Turn left at Next St",
                    "Turn right onto Next St",
                    "Exit Onto Next St",
                    "At the roundabout, continue straight",
                    "At the roundabout, take the 3rd exit",
                    "At the roundabout, take the first exit",
                    "Take the Named exit towards Next St",
                    "Turn left to merge onto Next St",
                    "Merge Onto Next St",
                    "Turn right to merge onto Next St",
                    "Merge Onto Next St",
                    "Take the ramp on the left onto Next St",
                    "Take the ramp to Next St",
                    "Take the ramp on the right onto Next St",
                    "Take the ramp to Next St",
                    "Keep Left at the fork",
                    "Keep Right at the fork to continue towards Next St",
                    "Slight Left",
                    "Slight Right onto Next St",
                    "Sharp left at Next St",
                    "Sharp right at Next St",
                    "Make a U-Turn at Next St",
                    "Continue onto Next St",
                    "Head southeast on Current St toward Next St",
                    "Pass by Landmark",
                    "This is a random navigation notification to see if uknown directions can be handled"
            };

            @Override
            public void onClick(View v) {
                // The hosting activity must implement PairingStateProvider, or this cast throws
                // ClassCastException; a notification is only built and added when it reports
                // pairing state 2.
                PairingStateProvider statePuller = (PairingStateProvider)getActivity();
                if(statePuller.getPairingState() == 2) {
                    i = (i + 1) % messages.length;
                    ANCSNotification notification = NavigationUtils.createTestNotification(
                            new ANCSNotification(), r);
                    notification.setMessage(messages[i]);
                    ANCSNotification.conditionalAddANCSNotification(notification, getActivity().getContentResolver());
                }
            }
        };

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // create and register broadcast receiver for ticking minutes
        //  if new broadcast, update displayed time and register
        if (mMinuteBroadcast == null) {
            // ACTION_TIME_TICK arrives once a minute and can only be received by a receiver
            // registered in code; the null check keeps a repeated onStart from registering a
            // second receiver, and the time is then set once immediately so it is right before the
            // first tick.
            mMinuteBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setDisplayedTimeInMs(System.currentTimeMillis());
                }
            };
            getActivity().registerReceiver(mMinuteBroadcast, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

        // initialize time
        setDisplayedTimeInMs(System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        // Data that came in through setData while the fragment was not resumed was only stored;
        // after super.onResume, isResumed() is true, so re-applying it draws it now.
        super.onResume();

        // set fragment view
        setData(mCurrentData);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregister minute broadcast when no longer running
        if (mMinuteBroadcast != null) {
            // Unregistering and nulling the receiver lets the next onStart create and register a
            // fresh one.
            getActivity().unregisterReceiver(mMinuteBroadcast);
            mMinuteBroadcast = null;
        }
    }

    @Override
    public void onAssetUpdated(LooksContext looksContext, LookAsset loadedAsset) {
        // if there is data and the loaded asset is required for display, force update view
        if (mCurrentData != null && Objects.equals(resolveIcon(mCurrentData), loadedAsset.name)) {
            // Redrawing with the same data makes prevIcon equal nextIcon in updateDirections, so
            // the newly loaded icon is set directly without a cross-fade.
            updateView(mCurrentData);
        }

        // set bg once the background asset is updated
        if(isResumed() && Objects.equals(loadedAsset.name, "navigation_bg.png")) {
            // Both background paths check isResumed() before using getView().
            getView().setBackground(getAsset("navigation_bg.png").asBitmapDrawable(getResources()));
        }
    }

    @Override
    public void onAssetsFullyLoaded(LooksContext looksContext, AssetDependency loadedDependency) {
        // can assume asset is loaded, set view based on state
        if (mCurrentData != null) {
            updateView(mCurrentData);
        } else {
            // With no data, the text and icon image are cleared.
            showStop();
        }

        // set bg
        if(isResumed()) {
            getView().setBackground(getAsset("navigation_bg.png").asBitmapDrawable(getResources()));
        }
    }

    /**
     * Return list of asset names needed to display this view
     */
    @Override
    public String[] getAssetNames() {
        // TODO: append any new assets to this list
        return new String[]{
                "navigation_bg.png",                    // BACKGROUND
                "navigation_circle_left.png",
                "navigation_circle_right.png",
                "navigation_circle_straight.png",
                "navigation_exit_left.png",
                "navigation_exit_right.png",
                "navigation_fork_left.png",
                "navigation_fork_right.png",
                "navigation_merge_left.png",
                "navigation_merge_right.png",
                "navigation_slight_left.png",
                "navigation_slight_right.png",
                "navigation_straight.png",
                "navigation_turn_left.png",
                "navigation_turn_right.png",
                "navigation_uturn.png"
        };
    }

    //// DISPLAY STATE MANAGEMENT

    public void setDisplayedTimeInMs(long timeInMs) {
        // Takes epoch milliseconds; mCalendar turns them into the local hour and minute that
        // updateDisplayedTime reads.
        mCalendar.setTimeInMillis(timeInMs);
        updateDisplayedTime();
    }

    @Override
    public String getTitle() {
        return "NAVIGATION";
    }

    //// VIEW TRANSITION CALCS

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        // transition self
        HashMap<View, List<Transition>> transitions = new HashMap<View, List<Transition>>();
        // Only the root view is animated, with the standard scale transition.
        transitions.put(getView(), Transition.createList(ScaleTransition.STANDARD));
        return transitions;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        // An empty set, so nothing runs after the transition.
        return new AnimatorSet();
    }

    //// DISPLAY MANAGMENT

    public void setData(NavigationNotification data) {
        // While the fragment is not resumed, the view is left alone and the data is only stored.
        if (isResumed()) {
            // data not null, so update view
            if (data != null) {
                updateView(data);
            } else {
                // data is null, show stop.
                showStop();
            }
        }
        // Stored only after drawing, because updateDirections reads mCurrentData as the previous
        // notification when it decides between setting the icon and cross-fading; storing it first
        // would make previous and next identical.
        mCurrentData = data;
    }

    private void updateDisplayedTime() {
        // time is the very object TimeString holds, so its fields are edited in place and setTime
        // then recomputes the characters; seconds are zeroed because TimeString shows only hours
        // and minutes.
        Clock.Time time = mTime.getTime();
        time.hours = mCalendar.get(Calendar.HOUR_OF_DAY);
        time.minutes = mCalendar.get(Calendar.MINUTE);
        time.seconds = 0;
        mTime.setTime(time);
        // The TimeString itself is the text and is always eight characters; for example, 13:05
        // becomes "01:05 pm".
        mTimeView.setText(mTime);
    }

    private void updateView(NavigationNotification data) {
        // if direction is valid, display
        if (data.action != NavigationNotification.ACTION_UNKNOWN) {
            // A known action shows the icon and the target text and leaves the image choice to
            // updateDirections; the log prints action and direction in hex.
            ALog.d("Navigation=UPDATE, Direction=(0x%X, 0x%X), Action=SHOW_FORMATTING"
                    , data.action, data.direction);
            mDirectionIconView.setVisibility(View.VISIBLE);
            mDirectionView.setText(data.target);
            // #important Set Directions
            updateDirections(data);
        }
        // if direction is not valid, display raw message data
        else {
            ALog.d("Navigation=UPDATE, Direction=UNKNOW, Action=SHOW_RAW, MSG=%s"
                    , data.target);
            // An unknown action hides the icon and shows only the target text; the icon's image is
            // left as it was.
            mDirectionIconView.setVisibility(View.GONE);
            mDirectionView.setText(data.target);
        }
    }

    private void showStop() {
        // TODO set stopped text
        mDirectionView.setText("");
        // Clears the icon image but leaves its visibility unchanged.
        mDirectionIconView.setImageBitmap(null);
    }

    private void updateDirections(NavigationNotification data) {
        // resolve icons
        String prevIcon = resolveIcon(mCurrentData);
        // The previous icon is resolved before the next because resolveIcon updates
        // mLastStackedIcon: after a 114, the value 80 or 112 resolves to
        // navigation_merge_left.png, but if the previous value fell into the default branch it
        // cleared the memory, and an 80 then resolves to null.
        String nextIcon = resolveIcon(data);

        Resources resources = getResources();
        // if there is no previous icon or both are equal, just set the image
        if (prevIcon == null || Objects.equals(prevIcon, nextIcon)) {
            // set image
            ALog.d("Navigation=SET_IMAGE, AssetName='%s'", nextIcon);
            if (nextIcon != null) {
                LookAsset asset = getAsset(nextIcon);
                // An icon still loading is set once it arrives (onAssetsFullyLoaded, onAssetUpdated).
                mDirectionIconView.setImageDrawable(asset == null ? null : asset.asBitmapDrawable(resources));
            } else {
                // A null name clears the icon, as when 80 or 112 arrives with no stacked icon
                // remembered.
                mDirectionIconView.setImageBitmap(null);
            }
        }
        // if they aren't equal, transition
        else {
            ALog.d("Navigation=SET_IMAGE, AssetName='%s', PrevAssetName='%s'", nextIcon, prevIcon);

            // find prev and next assets
            LookAsset prev = getAsset(prevIcon);
            LookAsset next = getAsset(nextIcon);

            // Either asset may be missing; each null case falls back to setting a plain image, or
            // none, instead of a transition.
            if (prev == null) {
                ALog.d("Navigation=SET_IMAGE, Error=PREV_ASSET_IS_NULL'");
                mDirectionIconView.setImageDrawable(next == null ? null : next.asBitmapDrawable(resources));
            } else if (next == null) {
                ALog.d("Navigation=SET_IMAGE, Error=NEXT_ASSET_IS_NULL'");
                mDirectionIconView.setImageDrawable(null);
            }
            // neither assets are null, transition from prev to next
            else {
                // create transition drawable
                Drawable[] layers = new Drawable[]{prev.asBitmapDrawable(resources), next.asBitmapDrawable(resources)};
                // Layer 0 is the old icon and layer 1 the new one; startTransition fades from the
                // first layer to the second.
                TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

                // set drawable
                mDirectionIconView.setImageDrawable(transitionDrawable);

                // transition
                transitionDrawable.setCrossFadeEnabled(true);
                // With cross-fade enabled the old layer also fades out instead of staying under
                // the new one; the duration is the platform's short animation time in
                // milliseconds.
                transitionDrawable.startTransition(resources.getInteger(android.R.integer.config_shortAnimTime));
            }
        }
    }

    /**
     * Returns the asset file name for data.action OR data.direction, or null when data is null or
     * the value has no mapping; every name it can return is listed in getAssetNames.
     */
    private String resolveIcon(NavigationNotification data) {
        String res = null;
        if (data != null) {
            // Both fields are merged with a bitwise OR and matched as one value against the cases
            // below.
            int actionDirection = data.action | data.direction;
            // depends on if stacked or not
            switch (actionDirection) {
                // 80 and 112 have no icon of their own and reuse the one remembered from the last
                // 115, 114, 82 or 83; that memory survives further 80 or 112 values and is cleared
                // by any other value or by null data.
                case 80:
                case 112:
                    res = mLastStackedIcon;
                    break;
                case 115:
                    res = "navigation_merge_right.png";
                    mLastStackedIcon = res;
                    break;
                case 114:
                    res = "navigation_merge_left.png";
                    mLastStackedIcon = res;
                    break;
                case 82:
                    res = "navigation_exit_left.png";
                    mLastStackedIcon = res;
                    break;
                case 83:
                    res = "navigation_exit_right.png";
                    mLastStackedIcon = res;
                    break;
                default:
                    // Any value outside the stacked group clears the remembered icon; a value
                    // matching no inner case leaves res null.
                    mLastStackedIcon = null;
                    // account for more than just action and direction
                    switch (actionDirection) {
                        case 17:
                            res = "navigation_straight.png";
                            break;
                        case 34:
                        case 50:
                        case 178:
                            res = "navigation_turn_left.png";
                            break;
                        case 35:
                        case 51:
                        case 179:
                            res = "navigation_turn_right.png";
                            break;
                        case 146:
                            res = "navigation_uturn.png";
                            break;
                        case 163:
                            res = "navigation_slight_right.png";
                            break;
                        case 162:
                            res = "navigation_slight_left.png";
                            break;
                        // Unlike 83, 64 gives the exit-right icon without remembering it as the
                        // stacked icon.
                        case 64:
                            res = "navigation_exit_right.png";
                            break;
                        case 131:
                            res = "navigation_fork_right.png";
                            break;
                        case 130:
                            res = "navigation_fork_left.png";
                            break;
                        case 97:
                            res = "navigation_circle_straight.png";
                            break;
                        case 98:
                            res = "navigation_circle_left.png";
                            break;
                        case 99:
                            res = "navigation_circle_right.png";
                            break;
                    }
                    break;
            }
        } else {
            // Null data also clears the memory, so a later 80 or 112 resolves to null.
            mLastStackedIcon = null;
            ALog.d("Navigation=RESOLVE_ICON, Action=IGNORE, Reason=DATA_NULL");
        }
        return res;
    }

    //// EMBEDDED

    /**
     * This class is a CharSequence implementation
     *  simply meant to help set the given time
     *  to a single TextView using the format hh:mm am/pm
     *  This is done so it can be assumed that the width
     *  of the view will not need to update based on the time shown.
     */
    private static class TimeString implements CharSequence {

        //// VARIABLES

        private Clock.Time mTime;
        /**
         * A fixed buffer in the form hh:mm am; only indexes 0, 1, 3, 4 and 6 are ever rewritten,
         * so the colon, the space and the final 'm' never change.
         */
        private final char[] mValue = new char[]{'1','2',':','0','0',' ','a','m'};
        private static final char sColon = ':';
        private static final char[] sDigits = new char[]{'0','1','2','3','4','5','6','7','8','9'};
        /**
         * Indexed by hours % 12, so hours 0 and 12 both map to '12' and hour 9 maps to '09'.
         */
        private static final char[][] sHourDigits = new char[][]{
            {'1','2'},
            {'0','1'},
            {'0','2'},
            {'0','3'},
            {'0','4'},
            {'0','5'},
            {'0','6'},
            {'0','7'},
            {'0','8'},
            {'0','9'},
            {'1','0'},
            {'1','1'}
        };

        //// CONSTRUCTOR

        public TimeString(Clock.Time time) {
            setTime(time);
        }

        //// UNIQUE METHODS

        public void setTime(Clock.Time time) {
            // The given object is kept, so later edits to it show only after setTime runs again;
            // hours must be 0–23 and minutes 0–59, since a negative hour or minutes of 100 or more
            // index outside the digit tables and throw.
            mTime = time;

            // update hours set am vs pm
            char[] hDigits = sHourDigits[mTime.hours % 12];
            mValue[0] = hDigits[0];
            mValue[1] = hDigits[1];
            mValue[3] = sDigits[mTime.minutes / 10];
            mValue[4] = sDigits[mTime.minutes % 10];
            // Hours 0–11 give 'a'; 12 and above give 'p'.
            mValue[6] = mTime.hours < 12 ? 'a' : 'p';
        }

        public Clock.Time getTime() {
            return mTime;
        }

        //// CHARSEQUENCE INTERFACE IMPLEMENTATION

        @Override
        public int length() {
            // Always 8, whatever the time.
            return mValue.length;
        }

        @Override
        public char charAt(int i) {
            // Indexes outside 0–7 throw ArrayIndexOutOfBoundsException.
            return mValue[i];
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // copyValueOf takes a count, not an end index
            return String.copyValueOf(mValue, start, end - start);
        }

        @NonNull
        @Override
        public String toString() {
            // Builds a new String from the current characters on each call.
            return String.copyValueOf(mValue);
        }
    }
}
