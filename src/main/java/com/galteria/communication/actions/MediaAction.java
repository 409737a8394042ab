/*
 * A media action carries a destination and a MediaEvent and travels as a parcel; its title is
 * always null. The parcel holds the base class's destination and title first and the event's name
 * after them, so the reading constructor must call super before it reads the event.
 */
package com.galteria.communication.actions;

import android.os.Parcel;

/**
 * Asks the phone's media player for a key press, or to connect or drop the media link.
 */
public class MediaAction extends Action {

    public enum MediaEvent {
        VOLUME_UP, VOLUME_DOWN, NEXT, PREV, PLAY, PAUSE, CONNECT, DISCONNECT
    }

    private final MediaEvent mMediaEvent;

    MediaAction(String destination, MediaEvent mediaEvent) {
        super(destination, null);
        mMediaEvent = mediaEvent;
    }

    /**
     * An event name this enum lacks makes valueOf throw IllegalArgumentException.
     */
    private MediaAction(Parcel source) {
        super(source);
        mMediaEvent = MediaEvent.valueOf(source.readString());
    }

    public MediaEvent getMediaEvent() {
        return mMediaEvent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mMediaEvent.name());
    }

    @Override
    public String toString() {
        return "MediaAction{" + mMediaEvent + "}";
    }

    public static final Creator<MediaAction> CREATOR = new Creator<MediaAction>() {
        @Override
        public MediaAction createFromParcel(Parcel source) {
            return new MediaAction(source);
        }

        @Override
        public MediaAction[] newArray(int size) {
            return new MediaAction[size];
        }
    };
}
