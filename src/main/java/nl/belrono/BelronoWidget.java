/*
 * Drives the home-screen widget. onReceive handles system update and options-change broadcasts
 * plus the app's refresh and sync actions: it migrates storage if needed, saves the action and
 * alarm flag in preferences, works out the widget ids (live or from the saved list), tells the
 * list adapter its data changed, and rebuilds views through onUpdate when needed.
 * updateWidgetListView builds each widget's RemoteViews: a login button shown only without a
 * token, click intents into MainActivity, a list backed by WidgetService, a theme background and a
 * logo drawn to a bitmap.
 */
package nl.belrono;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Arrays;

import nl.belrono.storage.MigrateStorage;
import nl.belrono.storage.ParameterStorage;

public class BelronoWidget extends AppWidgetProvider {

  private Typeface font;
  private ParameterStorage parameterStorage;

  private static final String REFRESH_WIDGET = "refreshWidget";
  private static final String LOGIN = "loginButtonClick";
  private static final String SYNC_EVENTS = "syncEvents";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    final int N = appWidgetIds.length;

    for (int i = 0; i < N; i++) {
      final int appWidgetId = appWidgetIds[i];
      RemoteViews views = updateWidgetListView(context, appWidgetId);
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
    RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.belrono_widget);

    // Created here when onUpdate is reached without onReceive having set the field first.
    if (this.parameterStorage == null) {
      this.parameterStorage = new ParameterStorage(context.getApplicationContext());
    }
    String token = parameterStorage.getString("TOKEN");
    views.setViewVisibility(R.id.login, token == null || token.isEmpty() ? View.VISIBLE : View.GONE);

    // Login button
    Intent main = new Intent(context, MainActivity.class);
    main.setAction(LOGIN);
    PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_MUTABLE);
    views.setOnClickPendingIntent(R.id.login, mainPendingIntent);
    views.setTextViewText(R.id.login, getLoginTr(context));

    // Adapter pending intent template
    Intent openAppIntent = new Intent(context, MainActivity.class);
    PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    views.setPendingIntentTemplate(R.id.listViewWidget, openAppPendingIntent);
    views.setOnClickPendingIntent(R.id.message, openAppPendingIntent);

    // Data provider
    Intent adapter = new Intent(context, WidgetService.class);
    adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Intent equality ignores extras, so encoding the intent into its data URI makes each widget
    // id's adapter intent distinct; without it every widget could end up sharing one list.
    adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
    views.setRemoteAdapter(R.id.listViewWidget, adapter);
    // The message view shows when the list has no items and also opens the app on click.
    views.setEmptyView(R.id.listViewWidget, R.id.message);

    // Darkmode setting
    int theme = parameterStorage.getInt("DARKMODE");
    // Stored values: 0 follows the system night mode, 1 is dark; anything else gets the light
    // background and grey logo text.
    if(theme == 0) { // auto
      int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
        theme = 1; // dark
      } else {
        theme = 2; // light
      }
    }
    views.setInt(R.id.widget, "setBackgroundColor", theme == 1 ? 0xFF121212 : 0xFFFFFFFF);

    // Size-dependent logo
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
    int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
    // A width of 0 means no size option is known, so no logo bitmap is set.
    if(width > 0) {
      // Capping density keeps the bitmap small: density 3.0 is treated as 1.5, giving 102px text
      // and a 90px-high bitmap; at density 1.0 the values are 68 and 60.
      float density = Math.min(context.getResources().getDisplayMetrics().density, 1.5f);
      int fontSize = (int)(68f*density);
      int height = (int)(60f*density);
      // The bitmap is three times the reported width; text is centred at 1.5 times width with its
      // baseline on the bottom edge, and a line is drawn along that edge.
      Bitmap logoImage = Bitmap.createBitmap(3*width, height, Bitmap.Config.ARGB_4444);
      Canvas canvas = new Canvas(logoImage);

      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setSubpixelText(true);
      // onEnabled only runs when the first widget is added and a new receiver instance may handle
      // later broadcasts, so the font is loaded on demand here too.
      if (this.font == null) {
        this.font = Typeface.createFromAsset(context.getAssets(), "www/assets/Lobster.otf");
      }
      paint.setTypeface(this.font);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(theme == 1 ? 0xFFFFFFFF : 0xFF4D4D4D);
      paint.setTextSize(fontSize);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText("Planner", (float)(width*1.5), height, paint);
      canvas.drawLine(0, height, width*3, height+1, paint);
      views.setImageViewBitmap(R.id.logo, logoImage);
    }

    views.setViewVisibility(R.id.progress, View.GONE);

    return views;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String widgetAction = intent.getAction();
    // Only these four actions run the refresh logic; anything else goes straight to the
    // superclass.
    if (widgetAction.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || widgetAction.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) || widgetAction.equals(REFRESH_WIDGET) || widgetAction.equals(SYNC_EVENTS)) {
      this.parameterStorage = new ParameterStorage(context.getApplicationContext());
      String token = parameterStorage.getString("TOKEN");
      if (!parameterStorage.has("migrated")) {
        MigrateStorage.migrate(context, parameterStorage);
      }

      // Store the widget state in shared preferences
      SharedPreferences.Editor editor = parameterStorage.getPreferences().edit();
      editor.putString("WIDGET_ACTION", widgetAction);
      // Defaults to true when the sender adds no scheduleAlarm extra.
      boolean scheduleAlarm = intent.getBooleanExtra("scheduleAlarm", true);
      editor.putBoolean("SCHEDULE_ALARM", scheduleAlarm);

      ComponentName component = new ComponentName(context, BelronoWidget.class);
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
      // Ids are saved in Arrays.toString form so they can be recovered when the manager reports
      // none, e.g. "[12, 57]" is stripped to "12,57" and parsed back to {12, 57}.
      if (appWidgetIds.length > 0) {
        editor.putString("WIDGET_IDS", Arrays.toString(appWidgetIds));
      } else {
        String ids = parameterStorage.getString("WIDGET_IDS");
        if (ids != null) {
          ids = ids.replaceAll("\\[", "").replaceAll("]", "").replaceAll(" ", "");
          String[] strArray = ids.split(",");
          appWidgetIds = new int[strArray.length];
          for(int i = 0; i < strArray.length; i++) {
            appWidgetIds[i] = Integer.parseInt(strArray[i]);
          }
        }
      }

      editor.apply();
      // Makes the WidgetService adapter of each listed widget reload its items.
      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewWidget);

      // Full view rebuild only for system update or resize, when no token is stored, or when
      // offline; a refresh or sync with a token and a network only reloads the list data.
      if (widgetAction.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || widgetAction.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) || token == null || !isNetworkAvailable(context)) {
        onUpdate(context, appWidgetManager, appWidgetIds);
      }
    }

    super.onReceive(context, intent);
  }

  @Override
  public void onEnabled(Context context) {
    this.font = Typeface.createFromAsset(context.getAssets(), "www/assets/Lobster.otf");

    super.onEnabled(context);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
  }

  private boolean isNetworkAvailable(Context c) {
    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Checks only that some network is reported active, not that it can reach the server.
    return cm.getActiveNetworkInfo() != null;
  }

  private String getLoginTr(Context context) {
    try {
      // Looks up a string named login_ plus the language code, e.g. login_nl; an unknown name
      // gives id 0, getString throws and the label becomes empty.
      int id = context.getResources().getIdentifier("login_" + this.parameterStorage.getString("LANG_CODE", "nl"), "string", context.getPackageName());
      return context.getString(id);
    } catch (Exception e) {}

    return "";
  }

}
