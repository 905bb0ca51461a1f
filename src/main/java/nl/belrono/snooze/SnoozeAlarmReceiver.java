package nl.belrono.snooze;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import nl.belrono.R;
import nl.belrono.storage.ParameterStorage;

/**
 * Receives alarms for the snooze and shows the notification to the user
 */
public class SnoozeAlarmReceiver extends BroadcastReceiver {

    /**
     * Handle the alarm from the AlarmManager and read basic parameters
     * @param context Context of the app
     * @param intent Intent from AlarmManager
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            int notificationId = intent.getExtras().getInt(SnoozeConstants.EXTRA_NOTIFICATION_ID);
            String notificationTitle = intent.getExtras().getString(SnoozeConstants.EXTRA_NOTIFICATION_TITLE);
            // eventId is passed on to the snooze actions so a later snooze opens the same event.
            String eventId = intent.getExtras().getString(SnoozeConstants.EXTRA_EVENT_ID, null);

            ParameterStorage parameterStorage = new ParameterStorage(context);

            // Falls back to the built-in endpoint and Dutch labels when nothing is stored.
            String apiEndpoint = parameterStorage.getString("API_ENDPOINT", "https://app.calendar-service.example/b");
            String langCode = parameterStorage.getString("LANG_CODE", "nl");

            Intent viewEvent = new Intent(Intent.ACTION_VIEW);
            // For eventId "42" the path after the endpoint is /event/view/no_token/42/no_date.
            viewEvent.setData(Uri.parse(apiEndpoint + "/event/view/no_token/"+ eventId + "/no_date"));
            // This is the same request code as the snooze alarm, but an activity PendingIntent
            // never matches a broadcast one.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    notificationId + 1000,
                    viewEvent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            createNotification(context, notificationTitle, notificationId, contentIntent, eventId, langCode);
        }

    }

    /**
     * Create a normal notification with a contextual action to snooze
     * @param context Context of the app
     * @param title Title of the notification
     * @param id ID of the notification
     * @param contentIntent This intent will start if the notification is clicked on
     * @param eventId The ID of the event to open when the notification is clicked on
     * @param langCode Language code used for the action labels
     */
    private void createNotification(Context context, String title, int id, PendingIntent contentIntent, String eventId, String langCode) {
        // On Android 8.0 and up the notification appears only if the CHANNEL_ID channel exists.
        // PRIORITY_MAX takes effect only below that version.
        Notification notification = new NotificationCompat.Builder(context, SnoozeConstants.CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setContentTitle("Belrono")
                .setContentText(title)
                .addAction(
                        R.drawable.btn_clear,
                        getTr(context, "tr_1656", langCode),
                        getSnoozePendingIntent(
                                context,
                                id,
                                title,
                                eventId,
                                SnoozeConstants.SNOOZE_TYPE_10_MINUTES,
                                1000)
                )
                .addAction(
                        R.drawable.btn_clear,
                        getTr(context, "tr_1657", langCode),
                        getSnoozePendingIntent(
                                context,
                                id,
                                title,
                                eventId,
                                SnoozeConstants.SNOOZE_TYPE_1_HOUR,
                                2000)
                )
                .addAction(
                        R.drawable.btn_clear,
                        getTr(context, "tr_1658", langCode),
                        getSnoozePendingIntent(
                                context,
                                id,
                                title,
                                eventId,
                                SnoozeConstants.SNOOZE_TYPE_1_DAY,
                                3000)
                )
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // SnoozeActionPressReceiver cancels by this tag and id pair. A repeated id replaces the
        // notification already shown.
        nm.notify(SnoozeConstants.NOTIFICATION_TAG, id, notification);
    }

    /**
     * Get PendingIntent to use for a contextual action in the notification
     * @param context Context of the app
     * @param id ID of the notification
     * @param title Title of the notification
     * @param eventId The ID of the event to open when the notification is clicked on
     * @param type Snooze type to use in the SnoozeActionPressReceiver
     * @param requestCodeSuffix Request code for this action
     * @return PendingIntent
     */
    private PendingIntent getSnoozePendingIntent(Context context, int id, String title, String eventId, String type, int requestCodeSuffix) {
        // The broadcast goes to SnoozeActionPressReceiver, which reads these four extras.
        Intent intent = new Intent(context, SnoozeActionPressReceiver.class);
        intent.putExtra(SnoozeConstants.EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(SnoozeConstants.EXTRA_NOTIFICATION_TITLE, title);
        intent.putExtra(SnoozeConstants.EXTRA_EVENT_ID, eventId);
        intent.putExtra(SnoozeConstants.EXTRA_SNOOZE_TYPE, type);

        // Each action needs its own request code. The three intents differ only in extras, which
        // PendingIntent matching ignores, so a shared code would let FLAG_UPDATE_CURRENT give all
        // three the last snooze type. For id 7 the codes are 1007, 2007 and 3007.
        return PendingIntent.getBroadcast(context,
                requestCodeSuffix + id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressLint("DiscouragedApi")
    private String getTr(Context context, String key, String langCode) {
        try {
            // Looks up a string resource named key_langCode, such as tr_1656_nl. An unknown name
            // gives id 0, getString throws, and the label is empty.
            return context.getString(context.getResources().getIdentifier(key + "_" + langCode, "string", context.getPackageName()));
        } catch (Exception e) {
            return "";
        }
    }
}
