/*
 * A phone call action pairs a destination and a button title with one of four call or
 * voice-control commands, and it is parceled as destination, title and then the command's name.
 */
package com.galteria.communication.actions;

import android.os.Parcel;

/**
 * Asks the phone to answer or end the current call, or to start or end voice control.
 */
public class PhoneCallAction extends Action {

    /**
     * Inside this class the name Action means this enum; the base class is named only in the
     * extends clause.
     */
    public enum Action {
        ANSWER, HANG_UP, VOICE_CONTROL_START, VOICE_CONTROL_END
    }

    private final Action mAction;

    public PhoneCallAction(String destination, String title, Action action) {
        super(destination, title);
        mAction = action;
    }

    private PhoneCallAction(Parcel source) {
        super(source);
        // Read after super so that the order matches writeToParcel.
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
        return "PhoneCallAction{" + mAction + "}";
    }

    public static final Creator<PhoneCallAction> CREATOR = new Creator<PhoneCallAction>() {
        @Override
        public PhoneCallAction createFromParcel(Parcel source) {
            return new PhoneCallAction(source);
        }

        @Override
        public PhoneCallAction[] newArray(int size) {
            return new PhoneCallAction[size];
        }
    };
}
