package de.appplant.cordova.plugin.localnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Options;

import org.json.JSONObject;

/**
 * Stand-in for the local-notification plugin's TriggerReceiver (the fork this code calls is not
 * served): when a scheduled alarm fires, it posts the notification with its text on its channel,
 * creating the channel when it is missing.
 */
public class TriggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(Manager.EXTRA_ID, 0);
        Manager manager = Manager.getInstance(context);
        Options options = manager.getOptions(id);
        if (options == null) {
            return;
        }
        manager.remove(id);

        JSONObject dict = options.getDict();
        String channel = dict.optString("channel", "default");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(channel) == null) {
            int importance = dict.optBoolean("sound", true) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
            notificationManager.createNotificationChannel(new NotificationChannel(channel, channel, importance));
        }
        String icon = dict.optString("smallIcon").replaceFirst("^res://", "").replaceFirst("\\.png$", "");
        int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        notificationManager.notify(id, new android.app.Notification.Builder(context, channel)
                .setSmallIcon(iconId != 0 ? iconId : context.getApplicationInfo().icon)
                .setContentTitle(dict.optString("title"))
                .setContentText(dict.optString("text"))
                .setAutoCancel(dict.optBoolean("autoClear", true))
                .build());
    }
}
