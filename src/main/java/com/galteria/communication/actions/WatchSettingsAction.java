/*
 * A watch settings action holds a destination, a button title and a device setting to change, and
 * it is parceled as destination, title and then the setting's name. Only this package can call the
 * constructor, so other code builds it through WatchSettingsActionBuilder.
 */
package com.galteria.communication.actions;

import android.os.Parcel;

/**
 * Asks the watch side (the companion app) to change a device setting.
 */
public class WatchSettingsAction extends Action {

    /**
     * Within this class body this enum hides the base Action class by name, as in PhoneCallAction.
     */
    public enum Action {
        TURN_BLUETOOTH_ON, TURN_BLUETOOTH_OFF, TURN_OFF_DEVICE, RESET_BLUETOOTH, POWER_CYCLE_BLUETOOTH, CANCEL_ALARM
    }

    private final Action mAction;

    WatchSettingsAction(String destination, String title, Action action) {
        super(destination, title);
        mAction = action;
    }

    private WatchSettingsAction(Parcel source) {
        super(source);
        // Throws IllegalArgumentException if the name matches no constant.
        mAction = Action.valueOf(source.readString());
    }

    public Action getAction() {
        return mAction;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mAction.name());
    }

    @Override
    public String toString() {
        return "WatchSettingsAction{" + mAction + "}";
    }

    public static final Creator<WatchSettingsAction> CREATOR = new Creator<WatchSettingsAction>() {
        @Override
        public WatchSettingsAction createFromParcel(Parcel source) {
            return new WatchSettingsAction(source);
        }

        @Override
        public WatchSettingsAction[] newArray(int size) {
            return new WatchSettingsAction[size];
        }
    };
}
