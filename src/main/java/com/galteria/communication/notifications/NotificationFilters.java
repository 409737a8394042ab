package com.galteria.communication.notifications;

/**
 * The categories a notification is filed under; the stream lists group their items by them.
 */
public final class NotificationFilters {

    private NotificationFilters() {
    }

    /**
     * Stored by name in the notifications table's functionality column.
     */
    public enum Category {
        INCOMING_CALL("Incoming Calls"),
        MISSED_CALL("Missed Calls"),
        VOICEMAIL("Voicemail"),
        SOCIAL("Social"),
        CALENDAR("Calendar"),
        SCHEDULE("Schedule"),
        EMAIL("Email"),
        NEWS("News"),
        HEALTH_FITNESS("Health & Fitness"),
        BUSINESS_FINANCE("Business & Finance"),
        LOCATION("Location"),
        ENTERTAINMENT("Entertainment"),
        MESSAGING("Messages"),
        OLIO_ASSIST("Assist"),
        WEATHER("Weather"),
        TIMER("Timer"),
        ALARM("Alarm"),
        STOPWATCH("Stopwatch"),
        REMINDER("Reminders"),
        OTHER("Other"),
        LATER("Later");

        private final String mHumanReadable;

        Category(String humanReadable) {
            mHumanReadable = humanReadable;
        }

        public String toHumanReadableString() {
            return mHumanReadable;
        }
    }
}
