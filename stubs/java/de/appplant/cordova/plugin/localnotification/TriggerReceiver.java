package de.appplant.cordova.plugin.localnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Options;

import java.util.Map;

import nl.belrono.EventProcessor;
import nl.belrono.snooze.SnoozeActionPressReceiver;
import nl.belrono.snooze.SnoozeConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the local-notification plugin's TriggerReceiver (the fork this code calls is not
 * served): when a scheduled alarm fires, it posts the notification with its text on its channel,
 * creating the channel when it is missing, with one snooze action per entry of its actions. The
 * reschedule point shows nothing and runs the app's full reschedule.
 */
public class TriggerReceiver extends BroadcastReceiver {
    /** The id of the silent notification that EventProcessor.scheduleNextReschedule sets. */
    private static final int RESCHEDULE_ID = 111111;
    /** The snooze type that SnoozeActionPressReceiver reads, by the id of the action. */
    private static final Map<String, String> SNOOZE_TYPES = Map.of(
            "snooze_10m", SnoozeConstants.SNOOZE_TYPE_10_MINUTES,
            "snooze_1h", SnoozeConstants.SNOOZE_TYPE_1_HOUR,
            "snooze_1d", SnoozeConstants.SNOOZE_TYPE_1_DAY);

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(Manager.EXTRA_ID, 0);
        Manager manager = Manager.getInstance(context);
        Options options = manager.getOptions(id);
        if (options == null) {
            return;
        }
        manager.remove(id);
        if (id == RESCHEDULE_ID) {
            EventProcessor.getInstance(context).rescheduleAll();
            return;
        }

        JSONObject dict = options.getDict();
        String channel = dict.optString("channel", "default");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(channel) == null) {
            int importance = dict.optBoolean("sound", true) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
            notificationManager.createNotificationChannel(new NotificationChannel(channel, channel, importance));
        }
        String icon = dict.optString("smallIcon").replaceFirst("^res://", "").replaceFirst("\\.png$", "");
        int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }
        String text = dict.optString("text");
        JSONObject data = dict.optJSONObject("data");
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context, channel)
                .setSmallIcon(iconId)
                .setContentTitle(dict.optString("title"))
                .setContentText(text)
                .setAutoCancel(dict.optBoolean("autoClear", true));
        JSONArray actions = dict.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            Intent press = new Intent(context, SnoozeActionPressReceiver.class)
                    .putExtra(SnoozeConstants.EXTRA_NOTIFICATION_ID, id)
                    .putExtra(SnoozeConstants.EXTRA_NOTIFICATION_TITLE, text)
                    .putExtra(SnoozeConstants.EXTRA_EVENT_ID, data == null ? null : data.optString("eventId", null))
                    .putExtra(SnoozeConstants.EXTRA_SNOOZE_TYPE, SNOOZE_TYPES.get(action.optString("id")));
            // Request codes 1000, 2000, ... plus the id, as SnoozeAlarmReceiver gives its actions.
            PendingIntent pressIntent = PendingIntent.getBroadcast(context, (i + 1) * 1000 + id, press,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new android.app.Notification.Action.Builder(
                    Icon.createWithResource(context, iconId), action.optString("title"), pressIntent).build());
        }
        // SnoozeActionPressReceiver removes the shown reminder by this tag and id.
        notificationManager.notify(SnoozeConstants.NOTIFICATION_TAG, id, builder.build());
    }
}
