/*
 * Runs the loading jobs against a PlannerBackend that serves stubs/backend/planner-data.json on a
 * free port. Each test gets a new backend, which stop closes. logIn stores migrated, token, user,
 * language and endpoint, so each test starts logged in. Tests then add flags such as initData or
 * APP_VERSION as their case needs. Background loads are awaited by polling a ParameterStorage flag
 * with waitFor. Push-driven work is checked as soon as PushTest.push returns.
 */
package nl.belrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import nl.belrono.backend.PlannerBackend;
import nl.belrono.storage.EventStorage;
import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.ICSStorage;
import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.UserStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that load data from the planner backend (its stand-in serves the sample data). */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ParameterStorage parameters = new ParameterStorage(context);
    private PlannerBackend backend;

    @Before
    public void logIn() throws Exception {
        // Port 0 lets the backend take a free port, so the endpoint is read back with getUrl
        // rather than fixed.
        backend = new PlannerBackend(Paths.get("stubs/backend/planner-data.json"), 0);
        parameters.insert("migrated", true);
        parameters.insert("TOKEN", "demo-token");
        parameters.insert("USER_ID", "u1");
        parameters.insert("LANG_CODE", "en");
        parameters.insert("API_ENDPOINT", backend.getUrl());
    }

    @After
    public void stop() {
        backend.close();
    }

    /**
     * Builds WidgetService with Robolectric and asks it for the list factory a launcher would use.
     * AgendaTest uses it too.
     */
    static ListProvider widgetList(Context context) {
        Intent adapter = new Intent(context, WidgetService.class);
        return (ListProvider) Robolectric.buildService(WidgetService.class, adapter).create().get().onGetViewFactory(adapter);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and returns quietly on timeout, so the
     * failure shows up in the assertions that follow.
     */
    static void waitFor(ParameterStorage storage, String flag) throws InterruptedException {
        for (int i = 0; i < 100 && !storage.getBoolean(flag); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void firstWidgetLoadFillsTheStorage() throws Exception {
        // With initData unset, the first onDataSetChanged starts the load. The checks then find
        // users, groups, events and the iCalendar feed c1 together with its event, stored under
        // the calendar id, an underscore and the event id.
        widgetList(context).onDataSetChanged();
        waitFor(parameters, "initDataICS");

        assertTrue(parameters.getBoolean("initData"));
        assertTrue(new UserStorage(context).has("u2"));
        assertTrue(new GroupStorage(context).has("g1"));
        assertTrue(new EventStorage(context).has("e1"));
        assertTrue(new ICSStorage(context).has("c1"));
        assertTrue(new EventStorage(context).has("c1_study-day"));
    }

    @Test
    public void refusedTokenLeavesTheNoDataMessage() {
        parameters.insert("TOKEN", "wrong-token");
        parameters.delete("LANG_CODE");
        // The widget is placed before the list loads so that a view exists to receive the message.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BelronoWidget.class, R.layout.belrono_widget);

        ListProvider list = widgetList(context);
        list.onDataSetChanged();

        // After a refused token, initData stays false and the list is empty. The widget shows the
        // message in English even though LANG_CODE was deleted.
        assertFalse(parameters.getBoolean("initData"));
        assertEquals(0, list.getCount());
        TextView message = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(R.id.message);
        assertEquals("No data available", message.getText().toString());
    }

    @Test
    public void undefinedLanguageFetchesTheLoggedUserAgain() throws Exception {
        parameters.insert("initData", true);
        // The literal string "undefined" as the language, with data already loaded, leads to the
        // logged user being fetched again. That fetch also stores TODAY_COLOR and DARKMODE from
        // the sample data.
        parameters.insert("LANG_CODE", "undefined");

        widgetList(context).onDataSetChanged();
        waitFor(parameters, "initDataICS");

        assertEquals("en", parameters.getString("LANG_CODE"));
        assertEquals("#FFB300", parameters.getString("TODAY_COLOR"));
        assertEquals(2, parameters.getInt("DARKMODE"));
        assertTrue(new EventStorage(context).has("e1"));
    }

    @Test
    public void appVersionIsPostedOncePerVersion() throws Exception {
        // Sets the device id the post is expected to carry as uuid.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        AppVersionUpdater.getInstance(context, parameters).send();
        // Waits until the first send has stored APP_VERSION. The second send then has the same
        // version stored, and the 300 ms sleep gives any late second post time to reach the
        // backend before the posts are counted.
        for (int i = 0; i < 100 && parameters.getString("APP_VERSION") == null; i++) {
            Thread.sleep(50);
        }
        AppVersionUpdater.getInstance(context, parameters).send();
        Thread.sleep(300);

        assertEquals(BuildConfig.VERSION_NAME, parameters.getString("APP_VERSION"));
        List<Map<String, String>> posts = backend.getTokenPosts();
        assertEquals(1, posts.size());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), posts.get(0).get("fcmToken"));
        assertEquals("device-1", posts.get(0).get("uuid"));
        assertEquals(BuildConfig.VERSION_NAME, posts.get(0).get("appVersion"));
    }

    @Test
    public void unknownAppointmentFromAPushIsFetched() throws Exception {
        parameters.insert("initData", true);
        parameters.insert("APP_VERSION", BuildConfig.VERSION_NAME);

        // e1 is not in storage, so the push leads to a fetch. The stored summary is the backend's
        // "Dentist", not the push's "changed".
        PushTest.push(context, "appointment", "{id:'e1',summary:'changed'}");

        assertEquals("Dentist", new EventStorage(context).get("e1").getString("summary"));
    }

    @Test
    public void iCalendarFeedsFollowTheirPushes() throws Exception {
        parameters.insert("initData", true);
        parameters.insert("APP_VERSION", BuildConfig.VERSION_NAME);
        // The calendar JSON is left open, and each push below completes it with its own field.
        String calendar = "{id:'c1',url:'" + backend.getUrl() + "/ics/school.ics',active:true,";
        EventStorage events = new EventStorage(context);

        PushTest.push(context, "iCalendar", calendar + "addedGroups:['g1','g2']}");
        // This class does not fix the clock, so the expected dates are counted from the real
        // current date.
        assertEquals(LocalDate.now().plusDays(7) + "T00:00:00", events.get("c1_study-day").getString("start"));
        assertEquals(LocalDate.now().plusDays(16).toString(), events.get("c1_choir").getJSONObject("rrule").getString("until"));
        assertEquals("weekly", events.get("c1_choir").getJSONObject("rrule").getString("freq"));
        PushTest.push(context, "iCalendar", calendar + "removedGroups:['g1']}");
        assertEquals("[\"g2\"]", new ICSStorage(context).get("c1").getJSONArray("groups").toString());

        // An exEvent removes the single feed event stored as calendarId_id and keeps the feed's
        // other events.
        PushTest.push(context, "exEvent", "{id:'choir',calendarId:'c1'}");
        assertFalse(events.has("c1_choir"));
        assertTrue(events.has("c1_study-day"));

        // A deleted calendar goes away from ICSStorage together with every event it had stored.
        PushTest.push(context, "iCalendar", "{id:'c1',deleted:true}");
        assertFalse(new ICSStorage(context).has("c1"));
        assertFalse(events.has("c1_study-day"));
    }
}
