/*
 * Delivers push payloads by starting FirebaseBelronoService with the payload as an intent extra
 * named after the message kind. It then checks storage, scheduled notifications, the FcmStorage
 * log and refreshWidget broadcasts. logIn fixes the Joda clock at 09:00 on 1 July 2026 and stores
 * the flags of a set-up, logged-in user, and resetClock puts the system clock back. refreshWidget
 * broadcasts are counted among the application's sent broadcasts, and they appear only once main
 * looper time has passed.
 */
package nl.belrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;

import java.time.Duration;

import nl.belrono.storage.EventStorage;
import nl.belrono.storage.FcmStorage;
import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.UserStorage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages, delivered by starting FirebaseBelronoService as the push plugin's service does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ParameterStorage parameters = new ParameterStorage(context);

    @Before
    public void logIn() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 7, 1, 9, 0).getMillis());
        parameters.insert("migrated", true);
        parameters.insert("initData", true);
        parameters.insert("APP_VERSION", BuildConfig.VERSION_NAME);
        parameters.insert("USER_ID", "u1");
        parameters.insert("LANG_CODE", "en");
    }

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    static void push(Context context, String key, String json) {
        Intent message = new Intent(context, FirebaseBelronoService.class).putExtra(key, json);
        // The service is created and given one start command (flags 0, start id 1) on the test
        // thread, so its handling has run by the time push returns.
        Robolectric.buildService(FirebaseBelronoService.class, message).create().startCommand(0, 1);
    }

    private long widgetRefreshes() {
        // Counts every refreshWidget broadcast sent so far in the test, not just the ones sent
        // since the last check.
        return shadowOf(context).getBroadcastIntents().stream().filter(intent -> "refreshWidget".equals(intent.getAction())).count();
    }

    @Test
    public void appointmentsInTheBackgroundAreKeptAndRefreshTheWidgetOnce() throws Exception {
        // Each event has one alarm 900 seconds (15 minutes) before its start, and the two pushes
        // give two scheduled notifications.
        push(context, "appointment", "{id:'e1',isNew:true,summary:'Dentist',start:'2026-07-03T10:00:00',end:'2026-07-03T11:00:00',attendees:[{user:{id:'u1'}}],alarms:[{id:'a',triggerSecsBefore:900}]}");
        push(context, "appointment", "{id:'e2',isNew:true,summary:'Swim',start:'2026-07-04T10:00:00',end:'2026-07-04T11:00:00',attendees:[{user:{id:'u1'}}],alarms:[{id:'a',triggerSecsBefore:900}]}");

        assertTrue(new EventStorage(context).has("e1") && new EventStorage(context).has("e2"));
        assertEquals(2, Manager.getInstance(context).getIdsByType(Notification.Type.SCHEDULED).size());
        assertEquals(2, new FcmStorage(context).getAll().length());
        // No refresh is sent at once. After four seconds of looper time the two pushes have
        // produced a single refresh.
        assertEquals(0, widgetRefreshes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, widgetRefreshes());
        // A title push adds one more FcmStorage entry, making three.
        push(context, "title", "Swim moved, see the app");
        assertEquals(3, new FcmStorage(context).getAllAsArray().length());
    }

    @Test
    public void userAndGroupMessagesAreMergedIntoStorage() throws Exception {
        // With backgroundState false, the user and group pushes add no FcmStorage entry, and no
        // refresh follows.
        parameters.insert("backgroundState", false);
        new UserStorage(context).insert(new JSONObject("{id:'u1',initials:'AN',color:'#111111'}"));

        // The partial user is merged into the stored one: initials are kept and the colour is
        // replaced.
        push(context, "user", "{id:'u1',color:'#222222'}");
        push(context, "group", "{id:'g2',name:'Club'}");

        JSONObject user = new UserStorage(context).get("u1");
        assertEquals("AN", user.getString("initials"));
        assertEquals("#222222", user.getString("color"));
        assertEquals("Club", new GroupStorage(context).get("g2").getString("name"));
        assertEquals(0, new FcmStorage(context).getAll().length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, widgetRefreshes());
    }
}
