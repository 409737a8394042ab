package com.galteria.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

/**
 * Each settings entry has an underlying Setting class.
 *
 * It is responsible to provide all the data necessary for its {@link SettingFragment} to
 * display it and the {@link Runnable} code that will be executed when the user changes one of
 * its {@link State}s.
 * <p>
 * For a {@link SettingFragment} to inflate and update the views, a {@link Setting} object must
 * inform it of the necessary {@link State} data. In order to do that we have a few abstract
 * requirements, such as the current state, the list of all states, and transition logic.
 * <p>
 * Implementations are required to specify a Look icon to display next to a title, and to
 * specify whether the button should be pressed with a short or long click.
 * <p>
 * It may also define the {@link android.net.Uri} that will identify the {@link Setting}
 * to the {@link SettingsNotificationObserver}.
 */
public abstract class Setting {

    protected static final String ON = "ON";
    protected static final String OFF = "OFF";
    protected static final int BUTTON_TEXT_COLOR_ON = Color.BLACK;
    protected static final int BUTTON_TEXT_COLOR_OFF = Color.WHITE;

    /**
     * The context is static and shared by every Setting; each construction overwrites it.
     * getContext() therefore returns the most recently passed context for all instances.
     */
    private static Context mContext;
    protected SharedPreferences sharedPreferences;
    /**
     * Retrieve the current {@link State} of the setting.
     * <p>
     * This is used by the {@link Setting} to get the initial {@link State}
     */
    public abstract CurrentStateReader getCurrentStateReader();

    /**
     * Each call to getNextState should move the state to the next state specified by the
     * {@link NextStateReader}. Implementations of the {@link NextStateReader} will determine
     * the sort of behavior required.
     *
     * @return null signals that {@link Setting} should manage the order of the next states.
     * A non-null {@link NextStateReader} implementation will be consulted for the correct
     * next {@link State}
     */
    public abstract NextStateReader getNextStateReader();

    /**
     * Return the title to be displayed by the {@link SettingFragment}.
     */
    public abstract String getTitle();

    /**
     * Specify the name of the icon resource to load from the attached Look.
     *
     * @return the name of the icon resource.
     */
    public abstract String getSettingIconName();

    public abstract boolean requireLongClick();

    public interface CurrentStateReader {
        public State getCurrentState();
    }

    public interface NextStateReader {

        /**
         * The current {@link State} which will determine the next {@link State} in the
         * queue.
         *
         * @param currentState the current {@link State} of the {@link Setting}
         * @return a {@link State} which should be next in line.
         */
        public State getNextState(State currentState);
    }

    public Setting(Context context, SettingsNotificationObserver notificationObserver) {
        mContext = context;
        sharedPreferences = context.getSharedPreferences(
                "settings_prefs",
                Context.MODE_PRIVATE
        );
        // This call runs before any subclass constructor body, so implementations of
        // getCurrentStateReader must not rely on their own fields. The initial state is only
        // stored and is not entered, so no enter action runs at construction.
        mState = getCurrentStateReader().getCurrentState();
        // Registers for content change notifications only when the subclass reports a non-null
        // Uri.
        if (getUri() != null) {
            notificationObserver.registerUri(
                    context.getContentResolver(),
                    getUri(),
                    this
            );
        }
    }

    private OnChangedListener mOnChangeListener = null;

    /**
     * Registers an {@link OnChangedListener} with the setting.
     */
    public void setOnChangedListener(OnChangedListener listener) {
        mOnChangeListener = listener;
    }

    public OnChangedListener getOnChangedListener() {
        return mOnChangeListener;
    }

    /**
     * Used to tell listeners that the {@link Setting} has changed.
     */
    public interface OnChangedListener {
        public void onChanged(Setting setting);
    }

    /**
     * Without a registered listener, a change notifies no one.
     */
    protected void onChange() {
        if (mOnChangeListener != null) {
            mOnChangeListener.onChanged(this);
        }
    }

    /**
     * Provides the {@link SettingFragment} access to the current {@link State}.
     *
     * @return the {@link State} that is currently defined as Current. May be null
     * if {@link Setting} is not ready.
     */
    public State getState() {
        return mState;
    }

    private State mState;

    /**
     * Stores the new {@link State} and calls its enter method.
     *
     * @param state the next {@link State} for this Setting.
     */
    private void setState(State state) {
        // The state must not be null, because it is entered immediately.
        mState = state;
        mState.enter();
    }

    /**
     * If {@link #shouldRestartState()} allows it, set the current state of the {@link Setting}
     * to the first {@link State} in its loop.
     */
    public void resetState(){
        if(shouldRestartState()){
            // Returns to the first state without entering it, so no enter action runs; listeners
            // are still notified.
            mState = getStates()[0];
            onChange();
        }

    }

    protected boolean shouldRestartState(){
        return false;
    }

    /**
     * Move to the next state in the {@link Setting}'s loop. If the {@link State} is the last
     * in the loop, go back to the first one.
     */
    public void advanceState() {
        // A non-null NextStateReader decides the next state. Otherwise the states form a loop that
        // wraps to 0; with three states the order is 0→1→2→0.
        if (getNextStateReader() != null) {
            State nextState = getNextStateReader().getNextState(mState);
            setState(nextState);
        } else {
            int currentStateIndex = getIndexForState(mState);
            int newStateIndex = 0;
            if(currentStateIndex + 1 < getStates().length){
                newStateIndex = currentStateIndex + 1;
            }
            setState(getStates()[newStateIndex]);
        }
    }

    /**
     * Queries the {@link CurrentStateReader} for the current {@link State} of the
     * {@link Setting} and enters it.
     */
    public void setCurrentState() {
        // Enters the reported state even when it equals the current one, so its enter actions run
        // again.
        setState(getCurrentStateReader().getCurrentState());
    }

    /**
     * Queries the {@link CurrentStateReader} to get the current {@link State} of the
     * {@link Setting}.
     * <p>
     * Calls onChange to notify {@link Setting.OnChangedListener}
     */
    public void update() {
        setCurrentState();
        onChange();
    }

    /**
     * Returns an {@link State} array containing all possible {@link State}s for the
     * {@link Setting} (loop).
     * <p>
     * Implementations are responsible to create and manage their {@link State}s
     */
    public abstract State[] getStates();

    /**
     * Returns the index of the provided {@link State} in the {@link State} loop.
     *
     * @param state to have it's index inside the loop returned.
     * @return the index of the {@link State} on the loop.
     * @throws java.lang.RuntimeException if the {@link State} doesn't belong to the
     *                                    {@link Setting} loop.
     */
    private int getIndexForState(State state) {
        // Matches by reference, so the current state must be one of the exact objects returned by
        // getStates().
        for (int i = 0; i < getStates().length; i++) {
            if (state == getStates()[i]) {
                return i;
            }
        }
        throw new RuntimeException("The State returned by getCurrentState does not belong to the " + getTitle() + " Settings object.");
    }

    /**
     * Should return the Uri of the class implementing Setting. This is used to register and dispatch
     * {@link android.content.ContentObserver} events.
     *
     * @return the Uri of the {@link android.content.ContentProvider} for the implementing class
     * of {@link Setting}, or null if there is none
     */
    public abstract Uri getUri();

    protected Context getContext() {
        return mContext;
    }
}
