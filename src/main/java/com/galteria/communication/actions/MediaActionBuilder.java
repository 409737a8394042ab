/*
 * Builds a MediaAction, whose constructor only this package can reach; fields never set stay null,
 * and a null event makes writing the built action to a parcel throw.
 */
package com.galteria.communication.actions;

public class MediaActionBuilder {

    private String mDestination;
    private MediaAction.MediaEvent mMediaEvent;

    public MediaActionBuilder setDestination(String destination) {
        mDestination = destination;
        return this;
    }

    public MediaActionBuilder setMediaEvent(MediaAction.MediaEvent mediaEvent) {
        mMediaEvent = mediaEvent;
        return this;
    }

    public MediaAction build() {
        return new MediaAction(mDestination, mMediaEvent);
    }
}
