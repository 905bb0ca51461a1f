/*
 * Checks the agenda the widget builds from stored users, groups and events alone, without a
 * backend. Before each test the Joda clock is fixed at 09:00 on 1 July 2026, and the login
 * parameters, two users and one group holding both are stored. Events are added through event(),
 * which ties each one to that group. They are read back in one of two ways: as ListItems from
 * BelronoUtils.onDataSetChanged, grouped per day by agenda(), or as RemoteViews from the widget
 * list, whose click intents fillIn pulls out by reflection. resetClock puts the system clock back
 * so the fixed time does not leak into other test classes.
 */
package nl.belrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.belrono.storage.EventStorage;
import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.UserStorage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget's agenda from stored data, on Wednesday 1 July 2026 (the list runs to 2 August). */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ParameterStorage parameters = new ParameterStorage(context);

    @Before
    public void storeLoggedInData() throws Exception {
        // Fixing Joda's current time makes today, the first day of the list, and the year counts
        // of birthdays and anniversaries stable. 1 July 2026 is a Wednesday.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 7, 1, 9, 0).getMillis());
        parameters.insert("TOKEN", "token");
        parameters.insert("USER_ID", "u1");
        parameters.insert("LANG_CODE", "en");
        parameters.insert("initData", true);
        parameters.insert("APP_VERSION", BuildConfig.VERSION_NAME);
        parameters.insert("DARKMODE", 2);
        new UserStorage(context).insert(new JSONObject("{id:'u1',initials:'AN',color:'#E57373'}"));
        new UserStorage(context).insert(new JSONObject("{id:'u2',initials:'BR',color:'#64B5F6'}"));
        // Group g1 contains both users. The events stored by event() belong to it through
        // ownerGroupId and sGroups.
        new GroupStorage(context).insert(new JSONObject("{id:'g1',color:'#41D9B1',users:['u1','u2']}"));
    }

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Callers give only the event's own fields, and the group link is added here. The JSON uses
     * org.json's lenient syntax, with single quotes and unquoted keys.
     */
    static void event(Context context, String json) throws Exception {
        JSONObject event = new JSONObject(json);
        event.put("ownerGroupId", "g1");
        event.put("sGroups", new JSONArray("[{id:'g1'}]"));
        new EventStorage(context).insert(event);
    }

    /** Each day of the list with its rows as "time summary". */
    private Map<String, List<String>> agenda() {
        // The LinkedHashMap keeps days in list order. A header item (date not null) starts a new
        // list keyed by its ISO start date, and each later item goes into the current day's list.
        // An event item that came before any header would hit the null rows.
        Map<String, List<String>> days = new LinkedHashMap<>();
        List<String> rows = null;
        for (ListItem item : new BelronoUtils(context).onDataSetChanged()) {
            if (item.date != null) {
                days.put(item.start, rows = new ArrayList<>());
            } else {
                // The time and the summary are joined by one space, so an item with an empty time
                // reads with a leading space, as in " Camp".
                rows.add(item.time + " " + item.summary);
            }
        }
        return days;
    }

    /** The action of the fill-in intent that a row sets on one of its views. */
    static String fillIn(RemoteViews row, int viewId) throws Exception {
        // Walks the RemoteViews' private action list and returns the fill-in intent action of the
        // first click-response action on viewId. It returns null when that view has none. The test
        // depends on the framework's private names mActions, mViewId, mResponse and mFillIntent.
        for (Object action : (List<?>) field(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && field(action, "mViewId").equals(viewId)) {
                return ((Intent) field(field(action, "mResponse"), "mFillIntent")).getAction();
            }
        }
        return null;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField sees only one class, so the search climbs through the superclasses.
        // Once the class with no superclass has also failed, the NoSuchFieldException is rethrown.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }

    @Test
    public void widgetListShowsDaysAndEventsWithTheirClicks() throws Exception {
        event(context, "{id:'e1',summary:'Dentist',start:'2026-07-02T10:00:00',end:'2026-07-02T11:00:00',attendees:[{user:{id:'u1'}}]}");

        ListProvider list = BackendTest.widgetList(context);
        list.onDataSetChanged();

        // 33 day headers, for 1 July through 2 August inclusive (31 + 2), plus the single Dentist
        // row.
        assertEquals(33 + 1, list.getCount());
        RemoteViews header = list.getViewAt(0);
        assertEquals("Wed 01 Jul", ((TextView) header.apply(context, null).findViewById(R.id.date)).getText().toString());
        // A header's date sends "date:" plus the ISO day, and its add button sends "new:" plus the
        // same day.
        assertEquals("date:2026-07-01", fillIn(header, R.id.date));
        assertEquals("new:2026-07-01", fillIn(header, R.id.add_event));
        // Index 0 is the header for 1 July, which has no events. Index 1 is the header for 2 July,
        // and index 2 is Dentist under it.
        View row = list.getViewAt(2).apply(context, null);
        assertEquals("Dentist", ((TextView) row.findViewById(R.id.event)).getText().toString());
        // A timed event that fits in one day shows "start - end" in the second time box, and that
        // box's container is visible.
        assertEquals("10:00 - 11:00", ((TextView) row.findViewById(R.id.timeText2)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.time2).getVisibility());
        assertEquals("id:e1 date:2026-07-02", fillIn(list.getViewAt(2), R.id.event));
        // The ball's initials come from the UserStorage record of attendee u1.
        assertEquals("AN", ((TextView) ((ViewGroup) row.findViewById(R.id.attendees)).getChildAt(0).findViewById(R.id.initials)).getText().toString());
    }

    @Test
    public void dayHeadersFollowLanguageTodayWeekendAndWeekStart() {
        // With no events stored, every item is a day header, so index n is n days after 1 July.
        // Index 3 is Saturday 4 July, and index 4 is Sunday 5 July, which is the first day of the
        // week under this setting.
        parameters.insert("SUN_FIRST_DAY_OF_WEEK", 1);
        List<ListItem> items = new BelronoUtils(context).onDataSetChanged();
        assertEquals("2026-07-01", items.get(0).start);
        assertTrue(items.get(0).isToday);
        assertFalse(items.get(1).isToday);
        assertTrue(items.get(3).isWeekend);
        assertFalse(items.get(2).isWeekend);
        assertTrue(items.get(4).isFirstDay);
        assertFalse(items.get(5).isFirstDay);
        assertEquals("2026-08-02", items.get(items.size() - 1).start);

        // A new BelronoUtils is built after each LANG_CODE change before the first header's label
        // is read.
        parameters.insert("LANG_CODE", "nl");
        assertEquals("Wo 01 jul", new BelronoUtils(context).onDataSetChanged().get(0).date);
        parameters.insert("LANG_CODE", "de");
        assertEquals("Mi 01. Juli", new BelronoUtils(context).onDataSetChanged().get(0).date);
    }

    @Test
    public void repeatingEventsFollowTheirRules() throws Exception {
        // Every second day from 20 June gives 2, 4, 6 and 8 July. The exdate removes 4 July, and
        // the until date ends the series before 10 July.
        event(context, "{id:'d',summary:'Walk',start:'2026-06-20T07:00:00',end:'2026-06-20T07:30:00',rrule:{freq:'daily',interval:2,until:'2026-07-09'},exdates:['2026-07-04']}");
        // Mondays and Thursdays give Thursday 2 and 16 July and Monday 20 July. Thursday 9 July is
        // removed by its exdate.
        event(context, "{id:'w',summary:'Swim',start:'2026-06-01T16:00:00',end:'2026-06-01T17:00:00',rrule:{freq:'weekly',interval:1,byDay:'MO,TH'},exdates:['2026-07-09']}");
        // -1FR is the last Friday of each month. In July 2026 the Fridays are the 3rd, 10th, 17th,
        // 24th and 31st, so the event falls on 31 July.
        event(context, "{id:'m1',summary:'Book club',start:'2026-01-30T20:00:00',end:'2026-01-30T22:00:00',rrule:{freq:'monthly',interval:1,byDay:'-1FR'}}");
        // 2MO is the second Monday: 6 July is the first, so the event falls on 13 July.
        event(context, "{id:'m2',summary:'Board',start:'2026-01-12T19:00:00',end:'2026-01-12T20:00:00',rrule:{freq:'monthly',interval:1,byDay:'2MO'}}");
        // The birthday began in 2016, so on 3 July 2026 the row counts 10 years and, being
        // untimed, has an empty time.
        event(context, "{id:'y1',type:'birthday',summary:'Emma',start:'2016-07-03T00:00:00',end:'2016-07-03T00:00:00',rrule:{freq:'yearly',interval:1}}");
        event(context, "{id:'y2',type:'wedding',summary:'Ann & Rob',start:'2025-07-11T00:00:00',end:'2025-07-11T00:00:00',rrule:{freq:'yearly',interval:1}}");
        // Monthly on the 31st from 31 January lands on 31 July. On that day it sorts before Book
        // club because 09:00 comes before 20:00.
        event(context, "{id:'m3',summary:'Rent',start:'2026-01-31T09:00:00',end:'2026-01-31T10:00:00',rrule:{freq:'monthly',interval:1}}");
        // A weekly event from Tuesday 10:00 to Wednesday 12:00. Its first day shows only the start
        // ("10:00 - ") and its last day only the end (" - 12:00"), so it appears on 21 and 22 July
        // and not on Friday 24 July.
        event(context, "{id:'w2',summary:'Course',start:'2026-06-23T10:00:00',end:'2026-06-24T12:00:00',rrule:{freq:'weekly',interval:1}}");

        Map<String, List<String>> days = agenda();
        assertEquals(List.of("07:00 - 07:30 Walk", "16:00 - 17:00 Swim"), days.get("2026-07-02"));
        assertEquals(List.of(), days.get("2026-07-04"));
        assertTrue(days.get("2026-07-08").contains("07:00 - 07:30 Walk"));
        assertEquals(List.of(), days.get("2026-07-10"));
        assertEquals(List.of("16:00 - 17:00 Swim"), days.get("2026-07-20"));
        assertEquals(List.of(), days.get("2026-07-09"));
        assertEquals(List.of("16:00 - 17:00 Swim"), days.get("2026-07-16"));
        assertEquals(List.of("09:00 - 10:00 Rent", "20:00 - 22:00 Book club"), days.get("2026-07-31"));
        assertEquals(List.of("10:00 - Course"), days.get("2026-07-21"));
        assertEquals(List.of(" - 12:00 Course"), days.get("2026-07-22"));
        assertEquals(List.of(), days.get("2026-07-24"));
        assertTrue(days.get("2026-07-13").contains("19:00 - 20:00 Board"));
        assertEquals(List.of(" Emma (Birthday 10 years)"), days.get("2026-07-03"));
        assertEquals(List.of(" Ann & Rob (Wedding 1 year)"), days.get("2026-07-11"));
    }

    @Test
    public void multiDayBringPickupAndSortOrder() throws Exception {
        // A three-day event shows "09:00 - " on its first day, no time on the middle day, and " -
        // 17:00" on its last day.
        event(context, "{id:'c',summary:'Camp',start:'2026-07-06T09:00:00',end:'2026-07-08T17:00:00'}");
        // The event ends at midnight starting 8 July, so it appears only on 7 July as an untimed
        // row, and 8 July lists Camp alone.
        event(context, "{id:'h',summary:'Holiday',start:'2026-07-07T00:00:00',end:'2026-07-08T00:00:00'}");
        event(context, "{id:'l',summary:'Lunch',start:'2026-07-07T12:00:00',end:'2026-07-07T13:00:00'}");
        event(context, "{id:'b',summary:'Breakfast',start:'2026-07-07T08:00:00',end:'2026-07-07T09:00:00'}");
        // With bringPickupMins 30, a Bring row starts 30 minutes before the 14:00 start (13:30)
        // and runs to the end, and a Pick up row runs from the 16:00 end to 16:30.
        event(context, "{id:'f',summary:'Match',start:'2026-07-05T14:00:00',end:'2026-07-05T16:00:00',bringPickupMins:30,bringAttendees:[{user:{id:'u1'}}],pickupAttendees:[{user:{id:'u2'}}]}");

        Map<String, List<String>> days = agenda();
        assertEquals(List.of("09:00 - Camp"), days.get("2026-07-06"));
        // Untimed rows come first, and the timed rows follow by start time. Breakfast comes before
        // Lunch even though it was stored after it.
        assertEquals(List.of(" Camp", " Holiday", "08:00 - 09:00 Breakfast", "12:00 - 13:00 Lunch"), days.get("2026-07-07"));
        assertEquals(List.of(" - 17:00 Camp"), days.get("2026-07-08"));
        assertEquals(List.of("13:30 - 16:00 Bring: Match", "14:00 - 16:00 Match", "16:00 - 16:30 Pick up: Match"), days.get("2026-07-05"));
    }

    @Test
    public void rowsShowAttendeeBallsIconAndColourModes() throws Exception {
        // u2 is notifyOnly, and the party row draws one attendee ball.
        event(context, "{id:'p',summary:'Party',color:'#3F51B5',start:'2026-07-01T18:00:00',end:'2026-07-01T20:00:00',attendees:[{user:{id:'u1'}},{user:{id:'u2'},notifyOnly:true}]}");
        // isWholeGroup with no icon draws a ball for each of g1's two users.
        event(context, "{id:'g',summary:'Picnic',isWholeGroup:true,start:'2026-07-01T21:00:00',end:'2026-07-01T22:00:00'}");
        event(context, "{id:'i',summary:'Trip',isWholeGroup:true,icon:'fa-group',start:'2026-07-01T23:00:00',end:'2026-07-01T23:30:00'}");
        ListProvider list = BackendTest.widgetList(context);
        list.onDataSetChanged();

        // EVENT_COLOR_MODE is changed after onDataSetChanged and still shows in the views built
        // next. Index 0 is the 1 July header, so indexes 1 to 3 are Party, Picnic and Trip in
        // start order.
        parameters.insert("EVENT_COLOR_MODE", 3);
        View party = list.getViewAt(1).apply(context, null);
        assertEquals(1, ((ViewGroup) party.findViewById(R.id.attendees)).getChildCount());
        assertEquals(0xFF3F51B5, ((TextView) party.findViewById(R.id.event)).getCurrentTextColor());
        assertEquals(2, ((ViewGroup) list.getViewAt(2).apply(context, null).findViewById(R.id.attendees)).getChildCount());
        View trip = list.getViewAt(3).apply(context, null);
        assertEquals(0, ((ViewGroup) trip.findViewById(R.id.attendees)).getChildCount());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.eventIcon).getVisibility());

        // In mode 1 the event colour moves to the row background and the text turns white. In mode
        // 3 the text itself takes the event colour.
        parameters.insert("EVENT_COLOR_MODE", 1);
        party = list.getViewAt(1).apply(context, null);
        assertEquals(0xFF3F51B5, ((ColorDrawable) party.findViewById(R.id.ev).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) party.findViewById(R.id.event)).getCurrentTextColor());
    }
}
