/*
 * Runs the whole app under Robolectric against a local PlannerBackend that serves a JSON data
 * file, then prints what a user would see. The activity starts first, then one widget is placed,
 * then the login parameters are stored, and only after that is the widget's list factory asked to
 * load, because the load reads TOKEN, USER_ID and API_ENDPOINT from ParameterStorage. Loading
 * carries on in the background, so the run polls the initDataICS flag and idles the main looper
 * before it reads the list a second time. The output is the widget rows and then the scheduled
 * notifications in trigger order.
 */
package nl.belrono;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;

import nl.belrono.backend.PlannerBackend;
import nl.belrono.storage.ParameterStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in its Android host here, Robolectric, against the planner backend
 * stand-in. It starts MainActivity, places one widget and sends it the launcher's update, logs in
 * as the web app does, lets the widget load its list, and prints what the widget shows and the
 * notifications then scheduled. README: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The data file and the port come from the backend.data and backend.port system
        // properties. Port 0 lets the backend take a free port, which is why the URL is read back
        // later with getUrl. try-with-resources closes the backend when the run ends, even if it
        // throws.
        try (PlannerBackend backend = new PlannerBackend(Paths.get(System.getProperty("backend.data", "stubs/backend/planner-data.json")), Integer.getInteger("backend.port", 0))) {
            Robolectric.buildActivity(MainActivity.class).setup();

            // Placing the widget sends it the launcher's update, which also migrates the old storage.
            shadowOf(AppWidgetManager.getInstance(context)).createWidget(BelronoWidget.class, R.layout.belrono_widget);

            ParameterStorage parameters = new ParameterStorage(context);
            parameters.insert("TOKEN", "demo-token");
            parameters.insert("USER_ID", "u1");
            parameters.insert("LANG_CODE", "en");
            parameters.insert("API_ENDPOINT", backend.getUrl());

            Intent adapter = new Intent(context, WidgetService.class);
            ListProvider list = (ListProvider) Robolectric.buildService(WidgetService.class, adapter).create().get().onGetViewFactory(adapter);
            list.onDataSetChanged();
            // Polls up to 100 times at 100 ms, so for about ten seconds at most. On timeout it
            // does not fail but goes on and prints whatever has been stored by then.
            for (int i = 0; i < 100 && !parameters.getBoolean("initDataICS"); i++) {
                Thread.sleep(100);
            }
            // Moves the main looper's clock five seconds ahead so that tasks posted or delayed
            // during loading run before the list is rebuilt from the filled storage.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            list.onDataSetChanged();

            System.out.println("Widget:");
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getViewAt(i).apply(context, null);
                // A row whose header is visible is a day row and prints its date. Any other row is
                // an event: its time is built from each of the three time boxes whose parent is
                // visible.
                if (row.findViewById(R.id.header).getVisibility() == View.VISIBLE) {
                    System.out.println(((TextView) row.findViewById(R.id.date)).getText());
                } else {
                    String time = "";
                    for (int box : new int[]{R.id.timeText1, R.id.timeText2, R.id.timeText3}) {
                        time += ((View) row.findViewById(box).getParent()).getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(box)).getText() : "";
                    }
                    System.out.println("  " + (time.isEmpty() ? "" : time + "  ") + ((TextView) row.findViewById(R.id.event)).getText());
                }
            }

            System.out.println("Notifications:");
            Manager manager = Manager.getInstance(context);
            Map<Long, String> scheduled = new TreeMap<>();
            for (int id : manager.getIdsByType(Notification.Type.SCHEDULED)) {
                JSONObject options = manager.getOptions(id).getDict();
                // The trigger is multiplied by 1000 and the id is added. Notifications that share
                // a trigger second therefore stay separate entries in the TreeMap, ordered by id.
                scheduled.put(options.getJSONObject("trigger").getLong("at") * 1000 + id, options.getString("text"));
            }
            for (Map.Entry<Long, String> notification : scheduled.entrySet()) {
                System.out.println("  " + Instant.ofEpochMilli(notification.getKey() / 1000).atZone(ZoneId.systemDefault()).toLocalDateTime() + "  " + notification.getValue());
            }
        }
    }
}
