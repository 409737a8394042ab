/*
 * Collects the fields of a stream item through chained setters and an action list that only grows,
 * then build makes the StreamItem with the current time as its creation date. Unset fields stay
 * null, which StreamItem's parcel code accepts for the enums and texts, and the dismiss action is
 * always left null.
 */
package com.galteria.communication.notifications.new_notifications;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.NotificationFilters;

import java.util.ArrayList;
import java.util.Date;

/**
 * Builds a {@link StreamItem}, created now.
 */
public class StreamItemBuilder {

    private String mNotificationId;
    private NotificationFilters.Category mNotificationCategory;
    private StreamItem.StreamType mStreamType;
    private StreamItem.DisplayType mDisplayType;
    private StreamItem.Urgency mUrgency;
    private String mOverviewTopText;
    private String mOverviewBottomText;
    private String mDetailTitle;
    private String mDetailText;
    /**
     * Final and never cleared, so actions added before one build are still present for the next.
     */
    private final ArrayList<Message> mActions = new ArrayList<>();

    public StreamItemBuilder setNotificationId(String notificationId) {
        mNotificationId = notificationId;
        return this;
    }

    public StreamItemBuilder setNotificationCategory(NotificationFilters.Category notificationCategory) {
        mNotificationCategory = notificationCategory;
        return this;
    }

    public StreamItemBuilder setStreamType(StreamItem.StreamType streamType) {
        mStreamType = streamType;
        return this;
    }

    public StreamItemBuilder setDisplayType(StreamItem.DisplayType displayType) {
        mDisplayType = displayType;
        return this;
    }

    public StreamItemBuilder setUrgency(StreamItem.Urgency urgency) {
        mUrgency = urgency;
        return this;
    }

    public StreamItemBuilder setOverviewTopText(String overviewTopText) {
        mOverviewTopText = overviewTopText;
        return this;
    }

    public StreamItemBuilder setOverviewBottomText(String overviewBottomText) {
        mOverviewBottomText = overviewBottomText;
        return this;
    }

    public StreamItemBuilder setDetailTitle(String detailTitle) {
        mDetailTitle = detailTitle;
        return this;
    }

    public StreamItemBuilder setDetailText(String detailText) {
        mDetailText = detailText;
        return this;
    }

    public StreamItemBuilder addActionToActionList(Message action) {
        mActions.add(action);
        return this;
    }

    /**
     * The date is taken here, not when the builder was made, and the action list is copied, so
     * adding actions afterwards leaves this item unchanged; calling build twice gives two items
     * with possibly different dates and separate lists.
     */
    public StreamItem build() {
        return new StreamItem(mNotificationId, mNotificationCategory, mStreamType, mDisplayType, mUrgency,
                mOverviewTopText, mOverviewBottomText, mDetailTitle, mDetailText, new Date(),
                new ArrayList<>(mActions), null);
    }
}
