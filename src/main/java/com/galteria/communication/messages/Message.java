/*
 * A message holds its source, its destination, a create-or-delete action and a payload, and it
 * turns into bytes and back through MessagePayload's parcel helpers. encode writes it together
 * with its class name, so decode rebuilds a Message through CREATOR, which reads the four fields
 * in the order writeToParcel wrote them.
 */
package com.galteria.communication.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request between the watch and the phone: what to do with the payload, and where it goes.
 */
public class Message implements Parcelable {

    public enum Action {
        CREATE_OR_UPDATE, DELETE
    }

    private final String mSource;
    private final String mDestination;
    private final Action mAction;
    private final MessagePayload mPayload;

    Message(String source, String destination, Action action, MessagePayload payload) {
        mSource = source;
        mDestination = destination;
        mAction = action;
        mPayload = payload;
    }

    public String getSource() {
        return mSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public Action getAction() {
        return mAction;
    }

    public MessagePayload getPayload() {
        return mPayload;
    }

    public byte[] encode() {
        return MessagePayload.marshall(this);
    }

    /** The message written by {@link #encode()}, or null if the bytes hold none. */
    public static Message decode(byte[] data) {
        return MessagePayload.unmarshall(data);
    }

    @Override
    public String toString() {
        return String.format("Message{source=%s, destination=%s, action=%s, payload=%s}",
                mSource, mDestination, mAction, mPayload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSource);
        dest.writeString(mDestination);
        // A null action makes name() throw NullPointerException, so every message that is written
        // needs an action; MessageBuilder supplies CREATE_OR_UPDATE by default.
        dest.writeString(mAction.name());
        // The payload is written with its class name, so the payload's own CREATOR rebuilds the
        // right subclass when it is read.
        dest.writeParcelable(mPayload, flags);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, which keeps these reads in the written
            // order: source, destination, action, payload.
            return new Message(source.readString(), source.readString(), Action.valueOf(source.readString()),
                    source.<MessagePayload>readParcelable(MessagePayload.class.getClassLoader()));
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
