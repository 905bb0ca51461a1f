/*
 * Drives EventProcessor with event JSON and checks which reminders the notification plugin's
 * Manager then holds as scheduled. Before each test the Joda clock is pinned, and the user id,
 * language and a group containing u1 are written to storage; after each test the clock is
 * released. scheduled() reads every scheduled notification back as a sortable "time text" line, so
 * the assertions compare whole lists. Some tests go beyond process(): they fire alarms through the
 * Robolectric AlarmManager shadow, call rescheduleAll, cancelAll or NotificationRescheduleHandler,
 * and advance the main looper so work posted there runs before the check.
 */
package nl.belrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nl.belrono.storage.EventStorage;
import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.ParameterStorage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Event reminders and the full reschedule, on Wednesday 1 July 2026 at 09:00 (user u1, English). */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ParameterStorage parameters = new ParameterStorage(context);
    /**
     * Singleton from the plugin; scheduled() and the id assertions read straight from it, so it
     * reflects what EventProcessor scheduled.
     */
    private final Manager manager = Manager.getInstance(context);

    @Before
    public void logIn() throws Exception {
        // Joda's current time is fixed to 1 Jul 2026 09:00, which makes the expected trigger times
        // below deterministic; this only affects Joda time sources, not System.currentTimeMillis.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 7, 1, 9, 0).getMillis());
        parameters.insert("USER_ID", "u1");
        parameters.insert("LANG_CODE", "en");
        // u1 is a member of g1; the whole-group event e2 has no attendees and is reminded through
        // this membership alone.
        new GroupStorage(context).insert(new JSONObject("{id:'g1',users:['u2','u1']}"));
    }

    @After
    public void resetClock() {
        // Restores the system clock so later tests do not inherit the fixed time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void process(Context context, String json) throws Exception {
        // Each event in these tests goes through this call with false and ProcessType.LOCAL;
        // cancelAllSchedulesTheQueuedEvents shows that passing true instead schedules nothing
        // until cancelAll runs.
        EventProcessor.getInstance(context).process(new JSONObject(json), false, ProcessType.LOCAL);
    }

    /** The scheduled notifications as "time text", in time order. */
    private List<String> scheduled() throws Exception {
        // Keys are "yyyy-MM-ddTHH:mm id": the fixed-width time makes TreeMap's string order
        // chronological, and the id suffix keeps two reminders in the same minute from overwriting
        // each other.
        Map<String, String> byTime = new TreeMap<>();
        for (int id : manager.getIdsByType(Notification.Type.SCHEDULED)) {
            JSONObject options = manager.getOptions(id).getDict();
            // trigger.at is epoch milliseconds, formatted in the default time zone to the minute,
            // so seconds are not compared.
            String at = new DateTime(options.getJSONObject("trigger").getLong("at")).toString("yyyy-MM-dd'T'HH:mm");
            // An empty text still gives a line ending in a space, such as "2026-07-26T09:59 "; the
            // tests use that form to spot the reschedule point.
            byTime.put(at + " " + id, at + " " + options.getString("text"));
        }
        return List.copyOf(byTime.values());
    }

    @Test
    public void eachAlarmKindSchedulesAReminder() throws Exception {
        // Five alarm forms for one event on Fri 3 Jul at 10:00. a1, 900 s before, gives 09:45 on
        // the 3rd. a2 is the absolute time 2 Jul 20:00. a3, triggerTime 08:30 with daysBefore 1,
        // gives 2 Jul 08:30. a4, triggerDayBefore 19:00, gives 2 Jul 19:00. a5, triggerThisDay
        // 07:00, gives 3 Jul 07:00.
        process(context, "{id:'e1',summary:'Dentist',start:'2026-07-03T10:00:00',end:'2026-07-03T11:00:00',attendees:[{user:{id:'u1'}}],alarms:["
                + "{id:'a1',triggerSecsBefore:900},{id:'a2',trigger:'2026-07-02T20:00:00'},{id:'a3',triggerTime:'08:30',daysBefore:1},"
                + "{id:'a4',triggerDayBefore:'19:00'},{id:'a5',triggerThisDay:'07:00'}]}");

        // All five reminders carry the same text, the event start as weekday, day, month and time,
        // then the summary; only the trigger differs.
        assertEquals(List.of("2026-07-02T08:30 Fri 3 Jul 10:00: Dentist", "2026-07-02T19:00 Fri 3 Jul 10:00: Dentist",
                "2026-07-02T20:00 Fri 3 Jul 10:00: Dentist", "2026-07-03T07:00 Fri 3 Jul 10:00: Dentist",
                "2026-07-03T09:45 Fri 3 Jul 10:00: Dentist"), scheduled());
    }

    @Test
    public void groupMembersBringAndPickupAttendeesAreReminded() throws Exception {
        // isWholeGroup with ownerGroupId g1 reminds u1 at 12:00 minus 600 s, which is 11:50.
        process(context, "{id:'e2',summary:'Lunch',isWholeGroup:true,ownerGroupId:'g1',start:'2026-07-02T12:00:00',end:'2026-07-02T13:00:00',alarms:[{id:'a',triggerSecsBefore:600}]}");
        // e3's only attendee is u2, so no reminder for it appears in the expected list.
        process(context, "{id:'e3',summary:'Gym',start:'2026-07-02T18:00:00',end:'2026-07-02T19:00:00',attendees:[{user:{id:'u2'}}],alarms:[{id:'a',triggerSecsBefore:600}]}");
        // Bring and pick-up are reminded separately. Bringing is 30 minutes before the 14:00
        // start, 13:30, and its alarm is 300 s earlier, 13:25. Pick-up is at the 16:00 end, with
        // its alarm at 15:55. The texts show those times with a "Bring: " or "Pick up: " prefix.
        process(context, "{id:'e4',summary:'Match',start:'2026-07-04T14:00:00',end:'2026-07-04T16:00:00',bringPickupMins:30,"
                + "bringAttendees:[{user:{id:'u1'}}],pickupAttendees:[{user:{id:'u1'}}],alarms:[{id:'a',triggerSecsBefore:300}]}");

        assertEquals(List.of("2026-07-02T11:50 Thu 2 Jul 12:00: Lunch", "2026-07-04T13:25 Sat 4 Jul 13:30: Bring: Match",
                "2026-07-04T15:55 Sat 4 Jul 16:00: Pick up: Match"), scheduled());
    }

    @Test
    public void repeatingEventsAreRemindedWithinFourWeeks() throws Exception {
        // Weekly on Monday and Thursday at 16:00 until 20 Jul, with 9 Jul excluded. This gives
        // 15:00 reminders on Thu 2, Mon 6, Mon 13, Thu 16 and Mon 20 Jul. The June occurrences lie
        // before the fixed now and are not scheduled.
        process(context, "{id:'w',summary:'Swim',start:'2026-06-01T16:00:00',end:'2026-06-01T17:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'weekly',interval:1,byDay:'MO,TH',until:'2026-07-20'},exdates:['2026-07-09'],alarms:[{id:'a',triggerSecsBefore:3600}]}");
        // byDay 2MO is the second Monday of the month; in July that is the 13th, reminded at 08:00
        // that day.
        process(context, "{id:'m',summary:'Board',start:'2026-01-12T19:00:00',end:'2026-01-12T20:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'monthly',interval:1,byDay:'2MO'},alarms:[{id:'a',triggerThisDay:'08:00'}]}");
        // A yearly rule from 2016 still lands on 5 Jul 2026. triggerDayBefore 20:00 gives 4 Jul
        // 20:00, and the text shows the date without a time.
        process(context, "{id:'y',summary:'Emma',start:'2016-07-05T00:00:00',end:'2016-07-05T00:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'yearly',interval:1},alarms:[{id:'a',triggerDayBefore:'20:00'}]}");
        // The event repeats every tenth day from 1 Jun at 22:00, so 1, 11 and 21 Jul are expected
        // and 31 Jul is not. triggerSecsBefore 0 fires at the start itself, and 1 Jul 22:00 is
        // still later than the fixed 09:00.
        process(context, "{id:'d',summary:'Pills',start:'2026-06-01T22:00:00',end:'2026-06-01T22:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'daily',interval:10},alarms:[{id:'a',triggerSecsBefore:0}]}");
        // The rule starts on Fri 10 Jul and ends that same day. The until date counts its own day,
        // and Thu 9 Jul is absent because it lies before the start.
        process(context, "{id:'c',summary:'Club',start:'2026-07-10T16:00:00',end:'2026-07-10T17:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'weekly',interval:1,byDay:'TH,FR',until:'2026-07-10'},alarms:[{id:'a',triggerSecsBefore:3600}]}");

        // The list ends with 21 Jul. Pills on 31 Jul and Board on 10 Aug are absent, which fits
        // the four weeks in the test's name.
        assertEquals(List.of("2026-07-01T22:00 Wed 1 Jul 22:00: Pills", "2026-07-02T15:00 Thu 2 Jul 16:00: Swim",
                "2026-07-04T20:00 Sun 5 Jul: Emma", "2026-07-06T15:00 Mon 6 Jul 16:00: Swim", "2026-07-10T15:00 Fri 10 Jul 16:00: Club",
                "2026-07-11T22:00 Sat 11 Jul 22:00: Pills",
                "2026-07-13T08:00 Mon 13 Jul 19:00: Board", "2026-07-13T15:00 Mon 13 Jul 16:00: Swim", "2026-07-16T15:00 Thu 16 Jul 16:00: Swim",
                "2026-07-20T15:00 Mon 20 Jul 16:00: Swim", "2026-07-21T22:00 Tue 21 Jul 22:00: Pills"), scheduled());

        // Moves now to 5 Jul; only the new event's July reminder is checked after this.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 7, 5, 9, 0).getMillis());
        // A monthly rule begun on 31 Jan still yields 31 Jul, reminded an hour before at 09:00.
        process(context, "{id:'r',summary:'Rent',start:'2026-01-31T10:00:00',end:'2026-01-31T11:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'monthly',interval:1},alarms:[{id:'a',triggerSecsBefore:3600}]}");
        assertTrue(scheduled().contains("2026-07-31T09:00 Fri 31 Jul 10:00: Rent"));
    }

    @Test
    public void updatesReuseOrCancelAndDeletionsCancelAll() throws Exception {
        // The two %s take the start time and the alarm list, so each step changes only those while
        // the id and end stay the same.
        String event = "{id:'e1',summary:'Dentist',start:'%s',end:'2026-07-03T12:00:00',attendees:[{user:{id:'u1'}}],alarms:[%s]}";
        process(context, String.format(event, "2026-07-03T10:00:00", "{id:'a1',triggerSecsBefore:900},{id:'a2',triggerSecsBefore:3600}"));
        // Ids of the first version's two reminders, compared after the update.
        List<Integer> ids = List.copyOf(manager.getIdsByType(Notification.Type.SCHEDULED));
        // Moving the start an hour later shifts both reminders to 10:45 and 10:00. The check below
        // shows the notification ids are the same, so the update reuses them.
        process(context, String.format(event, "2026-07-03T11:00:00", "{id:'a1',triggerSecsBefore:900},{id:'a2',triggerSecsBefore:3600}"));
        assertEquals(List.of("2026-07-03T10:00 Fri 3 Jul 11:00: Dentist", "2026-07-03T10:45 Fri 3 Jul 11:00: Dentist"), scheduled());
        assertEquals(ids, List.copyOf(manager.getIdsByType(Notification.Type.SCHEDULED)));
        // Dropping a2 from the alarms cancels its reminder and leaves a1.
        process(context, String.format(event, "2026-07-03T11:00:00", "{id:'a1',triggerSecsBefore:900}"));
        assertEquals(List.of("2026-07-03T10:45 Fri 3 Jul 11:00: Dentist"), scheduled());
        // An update with no alarms key leaves the existing a1 reminder in place.
        process(context, "{id:'e1',summary:'Dentist',start:'2026-07-03T11:00:00',end:'2026-07-03T12:00:00',attendees:[{user:{id:'u1'}}]}");
        assertEquals(List.of("2026-07-03T10:45 Fri 3 Jul 11:00: Dentist"), scheduled());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Fires the first alarm the shadow holds, which at this point belongs to the 10:45
        // reminder; once the looper idles it is shown as one notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Deleting the event removes both its pending reminder and the one already shown.
        process(context, "{id:'e1',deleted:true}");
        assertEquals(List.of(), scheduled());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void fullRescheduleKeepsReservedIdsAndTheHundredEarliest() throws Exception {
        // Schedules id 123456 directly through the plugin, bypassing EventProcessor; the last
        // assertion shows the full reschedule keeps it.
        Manager.getInstance(context).schedule(new de.appplant.cordova.plugin.notification.Request(new de.appplant.cordova.plugin.notification.Options(
                new JSONObject("{id:123456,text:'reserved',trigger:{at:1893456000000}}"))), de.appplant.cordova.plugin.localnotification.TriggerReceiver.class);
        // Old gets a reminder at 2 Jul 09:59 and is then removed from storage only. If that
        // reminder survived, it would shift index 99 below, so after rescheduleAll it is gone.
        process(context, "{id:'old',summary:'Old',start:'2026-07-02T10:00:00',end:'2026-07-02T11:00:00',attendees:[{user:{id:'u1'}}],alarms:[{id:'a',triggerSecsBefore:60}]}");
        new EventStorage(context).delete("old");
        // Inserted straight into storage, so nothing is scheduled for Walk until rescheduleAll.
        // Its four alarms give reminders at 09:56, 09:57, 09:58 and 09:59 each day, and 25 days ×
        // 4 = 100 fills 1 to 25 Jul.
        new EventStorage(context).insert(new JSONObject("{id:'d',summary:'Walk',start:'2026-06-01T10:00:00',end:'2026-06-01T11:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'daily',interval:1},alarms:[{id:'a',triggerSecsBefore:60},{id:'b',triggerSecsBefore:120},{id:'c',triggerSecsBefore:180},{id:'d',triggerSecsBefore:240}]}"));

        EventProcessor.getInstance(context).rescheduleAll();
        // The reschedule finishes on the main looper; advancing it 4 seconds lets that work run
        // before reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        List<String> scheduled = scheduled();
        // 102 = the 100 earliest Walk reminders + the empty-text reschedule point + the reserved
        // notification.
        assertEquals(102, scheduled.size());
        assertEquals("2026-07-01T09:56 Wed 1 Jul 10:00: Walk", scheduled.get(0));
        assertEquals("2026-07-25T09:59 Sat 25 Jul 10:00: Walk", scheduled.get(99));
        // The reschedule point has empty text and falls on 26 Jul 09:59, after the 100th reminder.
        assertEquals("2026-07-26T09:59 ", scheduled.get(100));
        assertEquals("2030-01-01T00:00 reserved", scheduled.get(101));
    }

    @Test
    public void cancelAllSchedulesTheQueuedEvents() throws Exception {
        EventProcessor.getInstance(context).process(new JSONObject("{id:'q',summary:'Queued',start:'2026-07-02T10:00:00',end:'2026-07-02T11:00:00',"
                + "attendees:[{user:{id:'u1'}}],alarms:[{id:'a',triggerSecsBefore:600}]}"), true, ProcessType.LOCAL);
        // With true, nothing is scheduled yet.
        assertEquals(List.of(), scheduled());

        // Once the looper has run, cancelAll schedules the queued event's reminder at 10:00 minus
        // 600 s, 09:50, and the event stays in storage.
        EventProcessor.getInstance(context).cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(List.of("2026-07-02T09:50 Thu 2 Jul 10:00: Queued"), scheduled());
        assertTrue(new EventStorage(context).has("q"));
    }

    @Test
    public void rescheduleHandlerRunsOnceAfterABurst() throws Exception {
        new EventStorage(context).insert(new JSONObject("{id:'s',summary:'Swim',start:'2026-07-10T10:00:00',end:'2026-07-10T11:00:00',"
                + "attendees:[{user:{id:'u1'}}],alarms:[{id:'a',triggerSecsBefore:600}]}"));

        // Nothing is scheduled 4 s after the first call and 2 s after the second. Three seconds
        // later, 5 s after the second call, the reschedule has run.
        NotificationRescheduleHandler.getInstance().schedule(context, new Exception("first"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NotificationRescheduleHandler.getInstance().schedule(context, new Exception("second"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), scheduled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The empty-text entry at 8 Jul 09:50 is the reschedule point; Swim's reminder is at 10:00
        // minus 600 s.
        assertEquals(List.of("2026-07-08T09:50 ", "2026-07-10T09:50 Fri 10 Jul 10:00: Swim"), scheduled());
    }

    @Test
    public void reschedulePointShowsNothingAndSchedulesTheNextBatch() throws Exception {
        new EventStorage(context).insert(new JSONObject("{id:'d',summary:'Walk',start:'2026-06-01T10:00:00',end:'2026-06-01T11:00:00',attendees:[{user:{id:'u1'}}],"
                + "rrule:{freq:'daily',interval:1},alarms:[{id:'a',triggerSecsBefore:60}]}"));
        // One alarm a day at 09:59 from 1 Jul; this first batch holds the reschedule point at 26
        // Jul 09:59.
        EventProcessor.getInstance(context).rescheduleAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(scheduled().contains("2026-07-26T09:59 "));

        // Moves now just past that point before firing it, as when the alarm goes off on the
        // device.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 7, 26, 10, 0).getMillis());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Picks, among all pending alarms, the one whose intent carries id 111111, the reschedule
        // point.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getIntExtra(Manager.EXTRA_ID, 0) == 111111).findFirst().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Firing the reschedule point shows no notification.
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        List<String> scheduled = scheduled();
        // The new batch starts at 27 Jul, the next 09:59 after now, and holds a new point at 20
        // Aug 09:59; 28 lines in all.
        assertEquals(28, scheduled.size());
        assertEquals("2026-07-27T09:59 Mon 27 Jul 10:00: Walk", scheduled.get(0));
        assertTrue(scheduled.contains("2026-08-20T09:59 "));
    }
}
