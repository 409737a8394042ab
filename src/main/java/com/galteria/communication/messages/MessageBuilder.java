/*
 * Collects the parts of a Message in any order and passes them to its package-private constructor;
 * source, destination and payload stay null unless they are set.
 */
package com.galteria.communication.messages;

/**
 * Builds a {@link Message}; without {@link #setAction(Message.Action)} it creates or updates.
 */
public class MessageBuilder {

    private String mSource;
    private String mDestination;
    private Message.Action mAction = Message.Action.CREATE_OR_UPDATE;
    private MessagePayload mPayload;

    public MessageBuilder setSource(String source) {
        mSource = source;
        return this;
    }

    public MessageBuilder setDestination(String destination) {
        mDestination = destination;
        return this;
    }

    public MessageBuilder setAction(Message.Action action) {
        mAction = action;
        return this;
    }

    public MessageBuilder setPayload(MessagePayload payload) {
        mPayload = payload;
        return this;
    }

    /**
     * Each call makes a new Message from the current fields, so one builder can produce several
     * messages.
     */
    public Message build() {
        return new Message(mSource, mDestination, mAction, mPayload);
    }
}
