/*
 * Calls the NativeJS and BelronoWidgetJS plugins through a WebAppBridge on a set-up MainActivity,
 * the way the web app's JavaScript does. Replies use Cordova's message encoding: S or F for
 * success, then 1 or 0 for whether the callback is kept, then the status, the callback id and a
 * typed payload (s string, n number, t or f boolean, JSON otherwise). exec waits for a reply. send
 * returns the callback id so that result can read later messages on a kept callback. Each test
 * builds its own activity and bridge.
 */
package nl.belrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;

import nl.belrono.storage.EventStorage;
import nl.belrono.storage.ParameterStorage;

import org.apache.cordova.engine.WebAppBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The two Cordova plugins, called through Cordova's bridge as the web app calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ParameterStorage parameters = new ParameterStorage(context);

    private static WebAppBridge start(ActivityController<MainActivity> controller) {
        return new WebAppBridge(controller.setup().get());
    }

    @Test
    public void nativeJsStoresAndReadsAParameter() throws Exception {
        WebAppBridge bridge = start(Robolectric.buildActivity(MainActivity.class));

        // The parameter namespace answers put calls with the string OK and gets with the stored
        // value.
        assertEquals("S01 NativeJS1 sOK", bridge.exec("NativeJS", "parameter", "[\"putString\",\"LANG_CODE\",\"en\"]"));
        assertEquals("S01 NativeJS2 sen", bridge.exec("NativeJS", "parameter", "[\"getString\",\"LANG_CODE\"]"));
    }

    @Test
    public void nativeJsStorageOperationsOnANamespace() throws Exception {
        WebAppBridge bridge = start(Robolectric.buildActivity(MainActivity.class));

        // Callback ids count every call on a plugin, including calls whose reply is ignored, so
        // adding a call shifts every later expected id.
        bridge.exec("NativeJS", "user", "[\"insert\",{\"id\":\"u1\",\"initials\":\"AN\"}]");
        assertEquals("S01 NativeJS2 {\"id\":\"u1\",\"initials\":\"AN\"}", bridge.exec("NativeJS", "user", "[\"get\",\"u1\"]"));
        bridge.exec("NativeJS", "user", "[\"putInt\",\"count\",3]");
        assertEquals("S01 NativeJS4 n3", bridge.exec("NativeJS", "user", "[\"getInt\",\"count\"]"));
        bridge.exec("NativeJS", "user", "[\"putBoolean\",\"flag\",true]");
        // getAll returns the whole namespace as one object, with plain values and stored records
        // keyed by key or id. getAll with true returns only the records, as an array.
        assertEquals("S01 NativeJS6 {\"count\":3,\"flag\":true,\"u1\":{\"id\":\"u1\",\"initials\":\"AN\"}}",
                bridge.exec("NativeJS", "user", "[\"getAll\"]"));
        assertEquals("S01 NativeJS7 [{\"id\":\"u1\",\"initials\":\"AN\"}]", bridge.exec("NativeJS", "user", "[\"getAll\",true]"));
        bridge.exec("NativeJS", "user", "[\"delete\",\"u1\"]");
        assertEquals("S01 NativeJS9 {\"count\":3,\"flag\":true}", bridge.exec("NativeJS", "user", "[\"getAll\"]"));
        bridge.exec("NativeJS", "user", "[\"clear\"]");
        assertEquals("S01 NativeJS11 {}", bridge.exec("NativeJS", "user", "[\"getAll\"]"));
    }

    @Test
    public void nativeJsEventOperationsAndErrors() throws Exception {
        WebAppBridge bridge = start(Robolectric.buildActivity(MainActivity.class));
        parameters.insert("lastNotificationDate", "2099-01-10T10:00:00.000Z");

        assertEquals("S01 NativeJS1 sOK", bridge.exec("NativeJS", "event", "[\"process\",{\"id\":\"e1\",\"summary\":\"Dentist\"},false,false]"));
        assertTrue(new EventStorage(context).has("e1"));
        assertEquals("S01 NativeJS2 sOK", bridge.exec("NativeJS", "event", "[\"cancelAll\"]"));
        assertTrue(parameters.getBoolean("allCanceled"));
        assertEquals("S01 NativeJS3 sOK", bridge.exec("NativeJS", "event", "[\"scheduleNextReschedule\"]"));
        assertTrue(Manager.getInstance(context).getIdsByType(Notification.Type.SCHEDULED).contains(111111));

        // A record without an id fails with F09: failure, callback not kept, error status, and a
        // string payload that starts with a bracket.
        assertTrue(bridge.exec("NativeJS", "user", "[\"insert\",{\"name\":\"no id\"}]").startsWith("F09 NativeJS4 s["));
    }

    @Test
    public void widgetClicksReachTheWebAppAsNewIntents() throws Exception {
        // The activity is launched with an intent whose action has the same form as a widget
        // click.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent("date:2026-07-01"));
        WebAppBridge bridge = start(controller);

        // The reply is kept (S11), so the launch action arrives first, and the action of the later
        // new intent comes on the same callback.
        String callback = bridge.send("BelronoWidgetJS", "newIntent", "[]");
        assertEquals("S11 " + callback + " {\"action\":\"date:2026-07-01\"}", bridge.result(callback));
        controller.newIntent(new Intent("id:e1 date:2026-07-02"));
        assertEquals("S11 " + callback + " {\"action\":\"id:e1 date:2026-07-02\"}", bridge.result(callback));
        assertEquals("S01 BelronoWidgetJS2 sdate:2026-07-01", bridge.exec("BelronoWidgetJS", "newAction", "[]"));
    }

    @Test
    public void widgetUpdatesWaitForPauseInTheForeground() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        WebAppBridge bridge = start(controller);

        // While the activity is in the foreground, neither request writes WIDGET_ACTION. On pause
        // the widget update action is stored even though refreshWidget was sent after
        // reloadWidget.
        bridge.send("BelronoWidgetJS", "reloadWidget", "[]");
        bridge.send("BelronoWidgetJS", "refreshWidget", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(parameters.getString("WIDGET_ACTION"));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, parameters.getString("WIDGET_ACTION"));

        // Once the activity is paused, each request is stored as soon as the looper runs, and
        // syncWidget is stored as syncEvents.
        bridge.send("BelronoWidgetJS", "refreshWidget", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("refreshWidget", parameters.getString("WIDGET_ACTION"));
        bridge.send("BelronoWidgetJS", "syncWidget", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("syncEvents", parameters.getString("WIDGET_ACTION"));
    }

    @Test
    public void batteryAndSettingsQueriesAnswer() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        WebAppBridge bridge = start(controller);

        // In this environment the app is neither exempt from battery optimizations nor background
        // restricted. isAppWhiteListed reports both in one object, on a kept callback.
        assertEquals("S01 BelronoWidgetJS1 f", bridge.exec("BelronoWidgetJS", "isIgnoringBatteryOptimizations", "[]"));
        assertEquals("S01 BelronoWidgetJS2 f", bridge.exec("BelronoWidgetJS", "isBackgroundRestricted", "[]"));
        assertEquals("S11 BelronoWidgetJS3 {\"isBackgroundRestricted\":false,\"isIgnoringBatteryOptimizations\":false}",
                bridge.exec("BelronoWidgetJS", "isAppWhiteListed", "[]"));
        assertNull(bridge.result("BelronoWidgetJS3", 0));
        assertEquals("S01 BelronoWidgetJS4 sOK", bridge.exec("BelronoWidgetJS", "openDetailSettingsActivity", "[]"));
        // openDetailSettingsActivity starts the system app details screen for the nl.belrono
        // package.
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:nl.belrono", settings.getDataString());
    }
}
