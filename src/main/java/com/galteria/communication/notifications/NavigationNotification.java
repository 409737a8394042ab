package com.galteria.communication.notifications;

import android.os.Parcel;

import com.galteria.communication.messages.MessagePayload;

/**
 * The current turn-by-turn step, stored in the notifications table under the navigation item's
 * id. {@code action} and {@code direction} are OR-ed codes: the action in the high nibble (for
 * example 0x20 turn, 0x60 roundabout), the direction in the low one (1 straight, 2 left, 3
 * right); {@link #ACTION_UNKNOWN} shows {@code target} as it came.
 */
public class NavigationNotification extends MessagePayload {

    public static final int ACTION_UNKNOWN = 240;
    /** The id the store keeps the current step under. */
    public static final String NOTIFICATION_ID = "com.galteria.apps.NavigationItem.ID";

    public final int action;
    public final int direction;
    public final String target;

    public NavigationNotification(int action, int direction, String target) {
        this.action = action;
        this.direction = direction;
        this.target = target;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(direction);
        dest.writeString(target);
    }

    @Override
    public String toString() {
        return String.format("NavigationNotification{action=0x%X, direction=0x%X, target=%s}", action, direction, target);
    }

    public static final Creator<NavigationNotification> CREATOR = new Creator<NavigationNotification>() {
        @Override
        public NavigationNotification createFromParcel(Parcel source) {
            return new NavigationNotification(source.readInt(), source.readInt(), source.readString());
        }

        @Override
        public NavigationNotification[] newArray(int size) {
            return new NavigationNotification[size];
        }
    };
}
