package com.galteria.communication.actions;

import android.os.Parcel;

import com.galteria.communication.messages.MessagePayload;

/**
 * A payload that asks its destination to do something; its title labels it on an action button.
 */
public abstract class Action extends MessagePayload {

    private final String mDestination;
    private final String mTitle;

    protected Action(String destination, String title) {
        mDestination = destination;
        mTitle = title;
    }

    protected Action(Parcel source) {
        this(source.readString(), source.readString());
    }

    public String getDestination() {
        return mDestination;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDestination);
        dest.writeString(mTitle);
    }
}
