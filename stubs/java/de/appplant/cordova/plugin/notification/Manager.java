package de.appplant.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.appplant.cordova.plugin.localnotification.TriggerReceiver;

import java.util.HashSet;
import java.util.Set;

import nl.belrono.snooze.SnoozeConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the local-notification plugin's Manager (the fork this code calls, whose
 * getIdsByType returns a Set, is not served). A scheduled request is an exact alarm that
 * broadcasts to the receiver, and its options are kept by id until it fires or is cancelled.
 */
public class Manager {
    public static final String EXTRA_ID = "NOTIFICATION_ID";
    private static final String PREF_KEY = "NOTIFICATION_ID";
    private final Context context;

    private Manager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Manager getInstance(Context context) {
        return new Manager(context);
    }

    public void schedule(Request request, Class<?> receiver) {
        Options options = request.getOptions();
        getPrefs().edit().putString(String.valueOf(options.getId()), options.getDict().toString()).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, request.getTriggerDate().getTime(), getTrigger(options.getId(), receiver));
    }

    public void cancel(int id) {
        remove(id);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getTrigger(id, TriggerReceiver.class));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SnoozeConstants.NOTIFICATION_TAG, id);
    }

    public Set<Integer> getIdsByType(Notification.Type type) {
        Set<Integer> ids = new HashSet<>();
        for (String key : getPrefs().getAll().keySet()) {
            ids.add(Integer.parseInt(key));
        }
        return ids;
    }

    /**
     * The options of a scheduled notification, or null when none is kept under this id.
     */
    public Options getOptions(int id) {
        try {
            String json = getPrefs().getString(String.valueOf(id), null);
            return json == null ? null : new Options(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Forgets a notification, as once it has fired it is no longer scheduled.
     */
    public void remove(int id) {
        getPrefs().edit().remove(String.valueOf(id)).apply();
    }

    private PendingIntent getTrigger(int id, Class<?> receiver) {
        Intent intent = new Intent(context, receiver).putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }
}
