/*
 * Drives BelronoWidget as a broadcast receiver with Robolectric's AppWidgetManager shadow. place()
 * creates a widget. send() broadcasts an action to the provider alone, runs the main looper and
 * returns the widget's current views. The tests check what the provider stores in
 * ParameterStorage, including a one-time copy of settings from WidgetStorage. They also check how
 * the login button, background colour, logo and clicks follow the stored token, DARKMODE and
 * widget options.
 */
package nl.belrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.WidgetStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget's frame, as the launcher updates it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ParameterStorage parameters = new ParameterStorage(context);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * Set by place(); send() returns the views of this widget only.
     */
    private int widgetId;

    /** Places the widget, which the launcher then updates. */
    private void place() {
        widgetId = shadowOf(widgets).createWidget(BelronoWidget.class, R.layout.belrono_widget);
    }

    private View send(String action) {
        // The explicit component makes the broadcast reach only the provider; idling the looper
        // lets it finish before the views are read.
        context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, BelronoWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(widgets).getViewFor(widgetId);
    }

    @Test
    public void updateMigratesOnceStoresStateAndShowsLogin() {
        WidgetStorage old = new WidgetStorage(context);
        old.insert("LANG_CODE", "de");
        // DARKMODE is kept here as the bits of the double 1.0; after migration it gives the
        // 0xFF121212 background checked below.
        old.insert("DARKMODE", Double.doubleToLongBits(1));
        place();

        View widget = send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, parameters.getString("WIDGET_ACTION"));
        assertTrue(parameters.getBoolean("SCHEDULE_ALARM"));
        // WIDGET_IDS holds the placed ids as a bracketed list, here one id.
        assertEquals("[" + widgetId + "]", parameters.getString("WIDGET_IDS"));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.login).getVisibility());
        // German text comes from the migrated LANG_CODE; the login button shows while no TOKEN is
        // stored.
        assertEquals("Anmelden", ((TextView) widget.findViewById(R.id.login)).getText().toString());
        assertEquals(0xFF121212, ((ColorDrawable) widget.findViewById(R.id.widget).getBackground()).getColor());
        assertEquals(widget.findViewById(R.id.message), ((ListView) widget.findViewById(R.id.listViewWidget)).getEmptyView());
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());

        // Changing the old store after migration has no effect: the refresh keeps de, so migration
        // ran once, while WIDGET_ACTION records the latest action.
        old.insert("LANG_CODE", "nl");
        send("refreshWidget");
        assertEquals("de", parameters.getString("LANG_CODE"));
        assertEquals("refreshWidget", parameters.getString("WIDGET_ACTION"));
    }

    @Test
    public void everyPlacedWidgetOpensTheApp() {
        int first = shadowOf(widgets).createWidget(BelronoWidget.class, R.layout.belrono_widget);
        place();
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Clicks the message view of the earlier widget, not the one place() stored, to show that
        // it also starts MainActivity.
        shadowOf(widgets).getViewFor(first).findViewById(R.id.message).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsChangeHidesLoginWithTokenAndDrawsTheLogo() {
        // With migrated set, nothing is copied from WidgetStorage, so the values below are used as
        // stored.
        parameters.insert("migrated", true);
        parameters.insert("TOKEN", "token");
        // DARKMODE 2 gives a white 0xFFFFFFFF background, unlike the value 1 in the first test.
        parameters.insert("DARKMODE", 2);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        place();
        // Sets max width 300 before the options-changed broadcast; with these options the logo
        // ImageView gets a drawable.
        widgets.updateAppWidgetOptions(widgetId, options);

        View widget = send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);

        assertEquals(View.GONE, widget.findViewById(R.id.login).getVisibility());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) widget.findViewById(R.id.widget).getBackground()).getColor());
        assertNotNull(((ImageView) widget.findViewById(R.id.logo)).getDrawable());
    }
}
