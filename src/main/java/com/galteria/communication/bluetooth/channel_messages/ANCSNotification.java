package com.galteria.communication.bluetooth.channel_messages;

import android.content.ContentResolver;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.server.RequestManager;

import java.util.Locale;

/**
 * A notification an iPhone sends over Apple's notification service (ANCS): its category, its
 * uid and the attributes app, title and message.
 */
public class ANCSNotification {

    public static final int CATEGORY_ID_LOCATION = 9;

    /** Words of a step, checked in this order, and the action (with a default direction) each gives. */
    private static final String[] STEP_WORDS = {"roundabout", "u-turn", "merge", "ramp", "fork", "keep",
            "slight", "sharp", "exit", "turn", "take the", "continue", "head"};
    private static final int[] STEP_CODES = {0x60, 0x92, 0x70, 0x50, 0x80, 0x80,
            0xA0, 0xB0, 0x40, 0x20, 0x30, 0x11, 0x11};

    private int mCategoryId;
    private int mNotificationUid;
    private String mAppIdentifier;
    private String mTitle;
    private String mMessage;

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public void setNotificationUid(int notificationUid) {
        mNotificationUid = notificationUid;
    }

    public void setAppIdentifier(String appIdentifier) {
        mAppIdentifier = appIdentifier;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * A location notification is a navigation step: it goes to the watch side as the current
     * navigation item. Others are not added. Returns whether it was added.
     */
    public static boolean conditionalAddANCSNotification(ANCSNotification notification, ContentResolver cr) {
        if (notification.mCategoryId != CATEGORY_ID_LOCATION || notification.mMessage == null) {
            return false;
        }
        int code = notification.stepCode();
        NavigationNotification step = new NavigationNotification(code & 0xF0, code & 0x0F, notification.mMessage);
        RequestManager.enqueueRequests(cr, new Message[]{
                new MessageBuilder().setDestination("watch").setPayload(step).build()});
        return true;
    }

    /**
     * The action and direction the message spells, such as 0x22 for "Turn left at ...", or
     * {@link NavigationNotification#ACTION_UNKNOWN}.
     */
    private int stepCode() {
        String text = mMessage.toLowerCase(Locale.US);
        for (int i = 0; i < STEP_WORDS.length; i++) {
            if (text.contains(STEP_WORDS[i])) {
                int direction = text.contains("left") ? 2 : text.contains("right") ? 3 : text.contains("straight") ? 1 : 0;
                return direction == 0 ? STEP_CODES[i] : (STEP_CODES[i] & 0xF0) | direction;
            }
        }
        return NavigationNotification.ACTION_UNKNOWN;
    }

    @Override
    public String toString() {
        return String.format("ANCSNotification{uid=%d, category=%d, app=%s, title=%s, message=%s}",
                mNotificationUid, mCategoryId, mAppIdentifier, mTitle, mMessage);
    }
}
