package nl.belrono.snooze;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Receives action press events for snooze options
 */
public class SnoozeActionPressReceiver extends BroadcastReceiver {

    /**
     * Handle the intent and receive basic data for the snooze options
     * @param context Context of the app
     * @param intent Intent from the snooze action of the notification
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without extras are ignored. A missing notification id reads as 0.
        if (intent.getExtras() != null) {
            int notificationId = intent.getExtras().getInt(SnoozeConstants.EXTRA_NOTIFICATION_ID);
            String notificationTitle = intent.getExtras().getString(SnoozeConstants.EXTRA_NOTIFICATION_TITLE);
            String eventId = intent.getExtras().getString(SnoozeConstants.EXTRA_EVENT_ID);
            String snoozeType = intent.getExtras().getString(SnoozeConstants.EXTRA_SNOOZE_TYPE);

            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Tag and id must match the notify call in SnoozeAlarmReceiver, or the shown
            // notification stays.
            notificationManager.cancel(SnoozeConstants.NOTIFICATION_TAG, notificationId);

            Intent alarmIntent = new Intent(context, SnoozeAlarmReceiver.class);
            alarmIntent.putExtra(SnoozeConstants.EXTRA_NOTIFICATION_ID, notificationId);
            alarmIntent.putExtra(SnoozeConstants.EXTRA_NOTIFICATION_TITLE, notificationTitle);
            alarmIntent.putExtra(SnoozeConstants.EXTRA_EVENT_ID, eventId);
            // Request code notificationId + 1000 keeps one alarm per notification.
            // FLAG_UPDATE_CURRENT swaps in the new extras, and setting an equal PendingIntent
            // again replaces the earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    notificationId + 1000,
                    alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // A null type schedules nothing. An unknown type adds no time, so the alarm fires at
            // once.
            if (snoozeType != null) {
                if (snoozeType.contentEquals(SnoozeConstants.SNOOZE_TYPE_10_MINUTES)) {
                    calendar.add(Calendar.MINUTE, 10);
                } else if (snoozeType.contentEquals(SnoozeConstants.SNOOZE_TYPE_1_HOUR)) {
                    calendar.add(Calendar.HOUR, 1);
                } else if (snoozeType.contentEquals(SnoozeConstants.SNOOZE_TYPE_1_DAY)) {
                    // This adds 24 hours of elapsed time, so across a daylight-saving change the
                    // clock time shifts by an hour.
                    calendar.add(Calendar.HOUR, 24);
                }
                scheduleAlarm(context, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Schedule an alarm for the snooze using the provided snooze option
     * @param context Context the app
     * @param triggerAt When to trigger the alarm
     * @param operation PendingIntent to broadcast when the alarm triggers
     */
    private void scheduleAlarm(Context context, long triggerAt, PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Sdk >= 31
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, exact alarms need the user's permission. Without it the alarm is
            // inexact and may be delayed.
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
                return;
            }
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
    }

}
