/*
 * Performs the initial download from the API: users, groups, events for the visible calendar
 * range, and iCalendars, each stored through the given storages or event processor. Each section
 * has its own flag in ParameterStorage and is skipped once set unless force is true; a flag is set
 * only after the response contained the expected array. init runs users, groups and events in
 * order on the calling thread and ICS on a separate thread, then marks initData.
 */
package nl.belrono;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.UserStorage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitData {

  private final DateTimeFormatter format;

  private final Context context;
  private final ParameterStorage parameterStorage;
  private final UserStorage userStorage;
  private final GroupStorage groupStorage;
  private final EventProcessor eventProcessor;
  private final String TOKEN;
  private final String HOST;

  InitData(Context applicationContext, ParameterStorage parameterStorage, UserStorage userStorage, GroupStorage groupStorage, EventProcessor eventProcessor) {
    // The pattern has no time zone, so range bounds are sent as local wall-clock times.
    this.format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    this.context = applicationContext;
    this.parameterStorage = parameterStorage;
    this.userStorage = userStorage;
    this.groupStorage = groupStorage;
    this.eventProcessor = eventProcessor;
    this.TOKEN = parameterStorage.getString("TOKEN");
    this.HOST = parameterStorage.getString("API_ENDPOINT", "https://app.planner.example/b");
  }

  private JSONObject fetch(String uri) throws IOException, JSONException {
    URL url = new URL(uri);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    urlConnection.setConnectTimeout(30 * 1000);
    urlConnection.setReadTimeout(30 * 1000);

    // HttpURLConnection throws IOException here for 4xx and 5xx responses, which propagates to the
    // caller.
    InputStream in = urlConnection.getInputStream();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

    StringBuilder sb = new StringBuilder();
    String tmp;
    while ((tmp = reader.readLine()) != null) {
      sb.append(tmp);
    }

    return new JSONObject(sb.toString());
  }

  private void groups(Boolean force) throws IOException, JSONException {
    if (force || !parameterStorage.getBoolean("initDataGroups")) {
      JSONObject response = this.fetch(this.HOST + "/json/groups?authentication_token=" + this.TOKEN);

      JSONArray list = response.optJSONArray("groups");
      // A missing groups array leaves the flag unset, so the next init fetches again.
      if (list != null) {
        int length = list.length();
        for (int i = 0; i < length; i++) {
          JSONObject group = list.optJSONObject(i);
          if (group != null) {
            groupStorage.insert(group);
          }
        }

        parameterStorage.insert("initDataGroups", true);
      }
    }
  }

  private void users(Boolean force) throws IOException, JSONException {
    if (force || !parameterStorage.getBoolean("initDataUsers")) {
      JSONObject response = this.fetch(this.HOST + "/json/users?authentication_token=" + this.TOKEN);

      // Same flag rule as groups: without a users array nothing is stored and initDataUsers stays
      // false.
      JSONArray list = response.optJSONArray("users");
      if (list != null) {
        int length = list.length();
        for (int i = 0; i < length; i++) {
          JSONObject user = list.optJSONObject(i);
          if (user != null) {
            userStorage.insert(user);
          }
        }

        parameterStorage.insert("initDataUsers", true);
      }
    }
  }

  // Calculate start of month for current month view
  private DateTime visibleMonthStart(DateTime date) {
    // Monday of the week that contains the first day of the month
    return date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).withDayOfMonth(1)
        .withDayOfWeek(DateTimeConstants.MONDAY);
  }

  // Calculate end of month for current month view
  private DateTime visibleMonthEnd(DateTime date, int additionalMonthCount) {
    // Ends at 23:59:00 on the Sunday closing the ISO week that holds the target month's last day;
    // if that day is a Wednesday, the range ends on the following Sunday in the next month.
    return date.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0).withDayOfMonth(1)
        // Show upcoming months as well
        .plusMonths(additionalMonthCount)
        // Move to the last day of the month
        .dayOfMonth().withMaximumValue()
        // Add remaining filler days for visible calendar month (might include next month)
        .withDayOfWeek(DateTimeConstants.SUNDAY);
  }

  private void events(Boolean force) throws IOException, JSONException {
    if (force || !parameterStorage.getBoolean("initDataEvents")) {
      // Start is 00:00 on the Monday of the week containing day 1, which may fall in the previous
      // month.
      DateTime start = visibleMonthStart(new DateTime());

      DateTime end = visibleMonthEnd(new DateTime(), 0);
      // Example: in a 30-day month whose 30th is a Sunday, on the 15th the end is 15 days away,
      // fewer than 22, so the range is extended to cover next month as well.
      if (Math.abs(Days.daysBetween(end, new DateTime()).getDays()) < 22) {
        // if current month is almost over show upcoming month
        end = visibleMonthEnd(new DateTime(), 1);
      }

      JSONObject response = this.fetch(
          this.HOST + "/json/events/" + start.toString(this.format) + "/" + end.toString(this.format) + "/" + BuildConfig.VERSION_NAME + "?authentication_token=" + this.TOKEN
      );

      JSONArray list = response.optJSONArray("events");
      if (list != null) {
        // Existing events are cancelled only once a list has arrived, so a failed or malformed
        // fetch keeps the old ones.
        eventProcessor.cancelAll();

        int length = list.length();
        for (int i = 0; i < length; i++) {
          JSONObject event = list.optJSONObject(i);
          if (event != null) {
            eventProcessor.process(event, true, ProcessType.LOCAL);
          }
        }

        parameterStorage.insert("initDataEvents", true);
      }
    }
  }

  private void ics(Boolean force) {
    // Runs detached: init returns and sets initData without waiting, and any failure here is
    // swallowed, leaving initDataICS false for a later retry.
    new Thread(() -> {
      try {
        if (force || !parameterStorage.getBoolean("initDataICS")) {
          JSONObject response = this.fetch(this.HOST + "/json/icalendars?authentication_token=" + this.TOKEN);

          JSONArray list = response.optJSONArray("iCalendars");
          if (list != null) {
            // use the application classloader as context classloader for this thread
            Thread.currentThread().setContextClassLoader(this.context.getClassLoader());

            int length = list.length();
            for (int i = 0; i < length; i++) {
              JSONObject ical = list.optJSONObject(i);
              if (ical != null) {
                eventProcessor.processICS(ical);
              }
            }

            parameterStorage.insert("initDataICS", true);

            // refresh the home-screen widget
            final Intent intent = new Intent(this.context, BelronoWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            this.context.sendBroadcast(intent);
          }
        }
      } catch (Exception e) {
        // intentionally do not process exception
      }
    }).start();
  }

  /**
   * An exception in any synchronous section stops the later ones and skips the initData flag,
   * returning false; flags of sections already done stay set.
   */
  public boolean init(Boolean force) {
    try {
      users(force);
      groups(force);
      events(force);
      ics(force);

      parameterStorage.insert("initData", true);

      return true;
    } catch (Exception e) {
      // ignore everything
    }

    return false;
  }

}
