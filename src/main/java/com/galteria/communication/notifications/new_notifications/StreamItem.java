/*
 * A stream item is the record behind one row of the Earlier or Later stream and its detail view,
 * sent and stored as parcel bytes. writeToParcel and CREATOR walk the twelve fields in one fixed
 * order, and enums travel as their names, with a null string standing for a null enum. Actions are
 * written as a typed list of Message and read back with Message.CREATOR, while the dismiss action
 * carries its own class name.
 */
package com.galteria.communication.notifications.new_notifications;

import android.os.Parcel;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationFilters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An item of the Earlier or Later stream: its overview (list row) and detail texts, its category
 * and the actions the wearer can send from it. Built by {@link StreamItemBuilder}.
 */
public class StreamItem extends MessagePayload {

    public enum StreamType {
        EARLIER, LATER
    }

    /**
     * How the item shows; NONE hides it from the streams.
     */
    public enum DisplayType {
        NONE, LAUNCH_NONE
    }

    /**
     * In order of priority: an urgent item comes first.
     */
    public enum Urgency {
        /**
         * Enum compareTo follows declaration order, so Urgent (ordinal 0) compares less than
         * NotUrgent (ordinal 1).
         */
        Urgent, NotUrgent
    }

    private final String mNotificationId;
    private final NotificationFilters.Category mNotificationCategory;
    private final StreamType mStreamType;
    private final DisplayType mDisplayType;
    private final Urgency mUrgency;
    private final String mOverviewTopText;
    private final String mOverviewBottomText;
    private final String mDetailTitle;
    private final String mDetailText;
    private final Date mDateCreated;
    /**
     * Kept exactly as passed in; the builder hands over its own copy, and a decoded item may hold
     * an immutable empty list.
     */
    private final List<Message> mActions;
    /**
     * Not part of the actions list; it is written separately as the last field.
     */
    private final Message mDismissAction;

    /**
     * Package-private: items come from StreamItemBuilder or from CREATOR.
     */
    StreamItem(String notificationId, NotificationFilters.Category notificationCategory, StreamType streamType,
               DisplayType displayType, Urgency urgency, String overviewTopText, String overviewBottomText,
               String detailTitle, String detailText, Date dateCreated, List<Message> actions, Message dismissAction) {
        mNotificationId = notificationId;
        mNotificationCategory = notificationCategory;
        mStreamType = streamType;
        mDisplayType = displayType;
        mUrgency = urgency;
        mOverviewTopText = overviewTopText;
        mOverviewBottomText = overviewBottomText;
        mDetailTitle = detailTitle;
        mDetailText = detailText;
        mDateCreated = dateCreated;
        mActions = actions;
        mDismissAction = dismissAction;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    /**
     * May be null.
     */
    public NotificationFilters.Category getNotificationCategory() {
        return mNotificationCategory;
    }

    public StreamType getStreamType() {
        return mStreamType;
    }

    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    public Urgency getUrgency() {
        return mUrgency;
    }

    public String getOverviewTopText() {
        return mOverviewTopText;
    }

    public String getOverviewBottomText() {
        return mOverviewBottomText;
    }

    public String getDetailTitle() {
        return mDetailTitle;
    }

    public String getDetailText() {
        return mDetailText;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Message> getActions() {
        return mActions;
    }

    /**
     * The message that dismisses the item on its source, or null.
     */
    public Message getDismissAction() {
        return mDismissAction;
    }

    @Override
    public String toString() {
        return String.format("StreamItem{id=%s, category=%s, stream=%s, top=%s}",
                mNotificationId, mNotificationCategory, mStreamType, mOverviewTopText);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNotificationId);
        writeEnum(dest, mNotificationCategory);
        writeEnum(dest, mStreamType);
        writeEnum(dest, mDisplayType);
        writeEnum(dest, mUrgency);
        dest.writeString(mOverviewTopText);
        dest.writeString(mOverviewBottomText);
        dest.writeString(mDetailTitle);
        dest.writeString(mDetailText);
        // -1 stands for a missing date, so any negative time reads back as null; for example, a
        // Date of -5 ms is written as -5 and decoded as null.
        dest.writeLong(mDateCreated == null ? -1 : mDateCreated.getTime());
        // Each Message is written without its class name, so the reader must use Message.CREATOR;
        // a null list comes back as null from createTypedArrayList.
        dest.writeTypedList(mActions);
        dest.writeParcelable(mDismissAction, flags);
    }

    /**
     * Stores the constant's name, or a null string for null; readEnum reverses this, and a name
     * the enum no longer has makes Enum.valueOf throw IllegalArgumentException.
     */
    private static void writeEnum(Parcel dest, Enum<?> value) {
        dest.writeString(value == null ? null : value.name());
    }

    private static <E extends Enum<E>> E readEnum(Parcel source, Class<E> type) {
        String name = source.readString();
        return name == null ? null : Enum.valueOf(type, name);
    }

    public static final Creator<StreamItem> CREATOR = new Creator<StreamItem>() {
        @Override
        public StreamItem createFromParcel(Parcel source) {
            String notificationId = source.readString();
            NotificationFilters.Category category = readEnum(source, NotificationFilters.Category.class);
            StreamType streamType = readEnum(source, StreamType.class);
            DisplayType displayType = readEnum(source, DisplayType.class);
            Urgency urgency = readEnum(source, Urgency.class);
            String overviewTopText = source.readString();
            String overviewBottomText = source.readString();
            String detailTitle = source.readString();
            String detailText = source.readString();
            // Fields are read in exactly the order writeToParcel wrote them; reading one out of
            // turn shifts every later value.
            long created = source.readLong();
            ArrayList<Message> actions = source.createTypedArrayList(Message.CREATOR);
            Message dismissAction = source.readParcelable(Message.class.getClassLoader());
            // A negative time becomes a null date and a missing actions list becomes an empty one,
            // so getActions never returns null after decoding.
            return new StreamItem(notificationId, category, streamType, displayType, urgency, overviewTopText,
                    overviewBottomText, detailTitle, detailText, created < 0 ? null : new Date(created),
                    actions == null ? Collections.<Message>emptyList() : actions, dismissAction);
        }

        @Override
        public StreamItem[] newArray(int size) {
            return new StreamItem[size];
        }
    };
}
