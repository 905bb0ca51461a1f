/*
 * Shared keys and values that link the two snooze receivers: Intent extras keys, snooze type
 * codes, and the notification tag and channel.
 */
package nl.belrono.snooze;

/**
 * Constants for the snooze
 */
public class SnoozeConstants {
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_EVENT_ID = "event_id";
    public static final String EXTRA_SNOOZE_TYPE = "snooze_type";

    /**
     * The press receiver compares these with contentEquals; a non-null type that matches none
     * still schedules the alarm at the current time.
     */
    public static final String SNOOZE_TYPE_10_MINUTES = "10min";
    public static final String SNOOZE_TYPE_1_HOUR = "1hour";
    public static final String SNOOZE_TYPE_1_DAY = "1day";

    public static final String NOTIFICATION_TAG = "snooze";
    public static final String CHANNEL_ID = "reminders";

    private SnoozeConstants() {}
}
