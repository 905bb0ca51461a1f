/*
 * Exercises the snooze receivers through broadcasts, the Robolectric NotificationManager and
 * AlarmManager shadows, and the main looper. SnoozeAlarmReceiver shows a reminder again under a
 * fixed tag and id 7, with three German actions. Pressing one clears the notification and sets an
 * alarm that targets SnoozeAlarmReceiver again. The tests check the shown text and link, the
 * delays of the snooze types, and that a reminder fired from EventProcessor's schedule offers the
 * same actions.
 */
package nl.belrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import nl.belrono.snooze.SnoozeActionPressReceiver;
import nl.belrono.snooze.SnoozeAlarmReceiver;
import nl.belrono.snooze.SnoozeConstants;
import nl.belrono.storage.ParameterStorage;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Snoozing a reminder: the snooze alarm shows it again, and its actions set the next alarm. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Alarms the receivers set are read and fired through this shadow.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    private void broadcast(Intent intent) {
        // Each broadcast carries notification id 7, the title and event e1. Idling the main looper
        // afterwards lets the receiver finish before the assertions.
        context.sendBroadcast(intent.putExtra(SnoozeConstants.EXTRA_NOTIFICATION_ID, 7)
                .putExtra(SnoozeConstants.EXTRA_NOTIFICATION_TITLE, "Fri 3 Jul 10:00: Dentist").putExtra(SnoozeConstants.EXTRA_EVENT_ID, "e1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void snoozedReminderShowsAgainAndItsActionSetsTheNextAlarm() throws Exception {
        ParameterStorage parameters = new ParameterStorage(context);
        parameters.insert("LANG_CODE", "de");
        // With LANG_CODE de the actions get German titles; the endpoint is the start of the
        // content link asserted below.
        parameters.insert("API_ENDPOINT", "https://planner.test/b");

        broadcast(new Intent(context, SnoozeAlarmReceiver.class));
        Notification shown = shadowOf(notifications).getNotification(SnoozeConstants.NOTIFICATION_TAG, 7);
        assertEquals("Fri 3 Jul 10:00: Dentist", shown.extras.getString(Notification.EXTRA_TEXT));
        // The link joins API_ENDPOINT and /event/view/ with the event id e1 from the broadcast,
        // between no_token and no_date. No TOKEN is stored in this test.
        assertEquals("https://planner.test/b/event/view/no_token/e1/no_date", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        // Firing the hour's alarm shows the same text again under the tag and id 7.
        alarms.fireAlarm(snoozeForAnHour(shown));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fri 3 Jul 10:00: Dentist", shadowOf(notifications).getNotification(SnoozeConstants.NOTIFICATION_TAG, 7).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void snoozeTypesSetTheirDelays() {
        // Taken before the broadcast, so each delay is at least its nominal value. The upper bound
        // allows up to a minute of test run time.
        long before = System.currentTimeMillis();
        broadcast(new Intent(context, SnoozeActionPressReceiver.class).putExtra(SnoozeConstants.EXTRA_SNOOZE_TYPE, SnoozeConstants.SNOOZE_TYPE_10_MINUTES));
        long tenMinutes = alarms.peekNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue(tenMinutes >= 600000 && tenMinutes < 660000);

        broadcast(new Intent(context, SnoozeActionPressReceiver.class).putExtra(SnoozeConstants.EXTRA_SNOOZE_TYPE, SnoozeConstants.SNOOZE_TYPE_1_DAY));
        long oneDay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue(oneDay >= 86400000 && oneDay < 86460000);
        // The one-day snooze for id 7 replaced the ten-minute alarm rather than adding a second
        // one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // With no snooze type extra, the pending alarm stays at the one-day time, to the
        // millisecond.
        broadcast(new Intent(context, SnoozeActionPressReceiver.class));
        assertEquals(oneDay, alarms.peekNextScheduledAlarm().getTriggerAtMs() - before);
    }

    @Test
    public void firedReminderOffersTheSnoozeActions() throws Exception {
        ParameterStorage parameters = new ParameterStorage(context);
        parameters.insert("USER_ID", "u1");
        parameters.insert("LANG_CODE", "de");
        // Uses the real clock. Starting two days ahead at 10:00 keeps the alarm 900 s earlier in
        // the future whatever the time of day; the quoted T10:00:00 in the pattern fixes the hour.
        String start = new DateTime().plusDays(2).toString("yyyy-MM-dd'T'10:00:00");
        EventProcessor.getInstance(context).process(new JSONObject("{id:'e1',summary:'Dentist',start:'" + start + "',end:'" + start + "',"
                + "attendees:[{user:{id:'u1'}}],alarms:[{id:'a',triggerSecsBefore:900}]}"), false, ProcessType.LOCAL);
        // Only this reminder is pending, so firing the next alarm shows it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).endsWith(": Dentist"));
        ShadowAlarmManager.ScheduledAlarm alarm = snoozeForAnHour(shown);
        // The snooze alarm targets SnoozeAlarmReceiver, which the first test shows redisplaying
        // the text.
        assertEquals(SnoozeAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** Checks the three German snooze actions, presses "1 Stunde", and returns the alarm it sets an hour ahead. */
    private ShadowAlarmManager.ScheduledAlarm snoozeForAnHour(Notification shown) throws Exception {
        assertEquals("10 Minuten", shown.actions[0].title);
        assertEquals("1 Stunde", shown.actions[1].title);
        assertEquals("1 Tag", shown.actions[2].title);

        long before = System.currentTimeMillis();
        // Sends the second action's intent as a tap would.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger is bounded by an hour after the times before and after the tap, because the
        // receiver reads the clock in between.
        assertTrue(alarm.getTriggerAtMs() >= before + 3600000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3600000);
        return alarm;
    }
}
