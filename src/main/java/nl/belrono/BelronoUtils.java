/*
 * Builds the item list for a home-screen app widget: a day-by-day agenda running from today to the
 * end of a processing period. onDataSetChanged first makes sure initial data and a language are
 * available. It then parses every stored event and feeds it to processEvent, which expands
 * repeats, multi-day spans and single occurrences into ListItems filed by local date in the shared
 * orderedEvents map. generateArrayList walks the dates, emitting a header per day followed by that
 * day's sorted items. The constructor must run setDate before any event is processed, because
 * every step reads the period bounds. Widget text and visibility changes go out as partial
 * RemoteViews updates.
 */
package nl.belrono;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.util.CompatibilityHints;

import nl.belrono.storage.EventStorage;
import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.UserStorage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the period bounds, language, week-start setting and the orderedEvents map
 * across processEvent and generateArrayList, so the same instance must be used for both.
 */
public class BelronoUtils {
    static {
        // ical4j compatibility hints are global flags; enabling them at class load applies relaxed
        // unfolding, relaxed parsing and Outlook compatibility to any ical4j parsing in the
        // process.
        CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
        CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true);
        CompatibilityHints.setHintEnabled("ical4j.compatibility.outlook", true);
    }

    /**
     * Kept as the application context, which outlives the context passed to the constructor.
     */
    private final Context ctx;
    private final EventStorage eventStorage;
    private final UserStorage userStorage;
    private final GroupStorage groupStorage;
    private final ParameterStorage parameterStorage;
    private final AppWidgetManager appWidgetManager;
    private final FirebaseCrashlytics firebaseCrashlytics;
    /**
     * Read from the TOKEN preference; hasValidToken only checks that it is non-empty, and
     * fetchLoggedUser sends it as a query parameter.
     */
    private String token;
    /**
     * Set only by setDate in the constructor, so the period stays fixed for the life of this
     * instance.
     */
    private DateTime processPeriodStart;
    private DateTime processPeriodEnd;
    /**
     * Maps a yyyy-MM-dd start date to that day's items; _addSingleEvent fills it and
     * onDataSetChanged swaps in an empty map before each rebuild.
     */
    private ConcurrentHashMap<String, ArrayList<ListItem>> orderedEvents = new ConcurrentHashMap<>();
    /**
     * Used as the suffix of string resource names and to build the date-format locale; the
     * constructor may set it to null, and onDataSetChanged replaces null with getDefaultLang
     * before generateArrayList needs it.
     */
    private String langCode = "nl";
    /**
     * 0 makes Monday the first day of the week, 1 makes Sunday the first; fetchLoggedUser maps the
     * user's boolean setting onto these values.
     */
    private int sunFirstDayOfWeek = 0;

    public BelronoUtils(Context context) {
        this.ctx = context.getApplicationContext();
        this.eventStorage = new EventStorage(context);
        this.userStorage = new UserStorage(context);
        this.groupStorage = new GroupStorage(context);
        this.parameterStorage = new ParameterStorage(context);
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        this.firebaseCrashlytics = FirebaseCrashlytics.getInstance();

        // All setup sits in one try block, so a failure is recorded to Crashlytics and leaves
        // later fields, such as the period bounds, unset.
        try {
            SharedPreferences prefs = this.parameterStorage.getPreferences();
            this.token = prefs.getString("TOKEN", null);
            // Returns null when the preference was never saved, which overrides the nl default.
            this.langCode = prefs.getString("LANG_CODE", null);
            this.sunFirstDayOfWeek = prefs.getInt("SUN_FIRST_DAY_OF_WEEK", this.sunFirstDayOfWeek);
            // Must run here, because processEvent and generateArrayList read processPeriodStart
            // and processPeriodEnd without checking them.
            this.setDate();
            RemoteViews remoteViews = this.getRemoteView();
            remoteViews.setTextViewText(R.id.login, getTr("login"));
        } catch (Exception e) {
            this.firebaseCrashlytics.recordException(e);
        }
    }

    public DateTime getProcessPeriodStart() {
        return this.processPeriodStart;
    }

    public DateTime getProcessPeriodEnd() {
        return this.processPeriodEnd;
    }

    /**
     * Besides answering, each call pushes login and message visibility to every widget instance
     * through updateVisibleUI.
     */
    public Boolean hasValidToken() {
        Boolean hasToken = this.token != null && !this.token.isEmpty();
        return this.updateVisibleUI(hasToken);
    }

    public List<ListItem> generateArrayList() {
        // An empty list is returned until a token exists and the initData flag has been stored.
        if (!this.hasValidToken() || !this.parameterStorage.getBoolean("initData")) {
            return new ArrayList<>();
        }

        ArrayList<ListItem> result = new ArrayList<>();

        // currentDate advances one day per pass while today stays at today's midnight, so isToday
        // is true for exactly one header.
        MutableDateTime currentDate = new MutableDateTime();
        currentDate.setTime(0, 0, 0, 0);

        MutableDateTime today = new MutableDateTime();
        today.setTime(0, 0, 0, 0);

        // The end is truncated to midnight so the inclusive loop test below covers the last day of
        // the period.
        MutableDateTime endDate = this.getProcessPeriodEnd().toMutableDateTime();
        endDate.setTime(0, 0, 0, 0);

        // The locale country is derived from the language: en gives en_US, nl gives nl_NL, de
        // gives de_DE; langCode must be non-null here.
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("E dd. MMM").withLocale(new Locale(this.langCode, ((this.langCode.equals("en")) ? "US" : this.langCode.toUpperCase())));
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");

        // When today is already past the end date, the loop produces no days, and the case is
        // recorded as a non-fatal error.
        if (!currentDate.isBefore(endDate) && !currentDate.isEqual(endDate)) {
            this.firebaseCrashlytics.log("from date: " + currentDate.toString() + " to date: " + endDate.toString());
            this.firebaseCrashlytics.recordException(new Exception("Can't render days"));
        }

        int colorTagMode = this.parameterStorage.getInt("EVENT_COLOR_MODE");

        while (currentDate.isBefore(endDate) || currentDate.isEqual(endDate)) {
            String formatedDate = currentDate.toString(dtfOut);
            // Only the first character is upper-cased, so a lower-case weekday abbreviation starts
            // with a capital.
            formatedDate =
                formatedDate.substring(0, 1).toUpperCase() + formatedDate.substring(1);

            if (this.langCode.equals("de")) {
                // Removes a period only when it follows a run of letters, so a formatted value
                // such as Mo. 05. Okt. becomes Mo 05. Okt and keeps the period after the day
                // number.
                formatedDate = formatedDate.replaceAll("(\\b[^\\d\\W]+\\b)\\.", "$1");
            }
            else {
                // Other languages drop every period, so a value such as Mon 05. Jan becomes Mon 05
                // Jan.
                formatedDate = formatedDate.replace(".", "");
            }

            // Same yyyy-MM-dd form that _addSingleEvent uses as the orderedEvents key, so the
            // lookup below matches.
            String localDate = currentDate.toString(dateFormat);

            ListItem header = new ListItem();
            header.date = formatedDate;
            header.isToday = currentDate.isEqual(today);
            // Joda numbers Monday 1 through Sunday 7, so the days after Friday are Saturday and
            // Sunday.
            header.isWeekend = currentDate.getDayOfWeek() > DateTimeConstants.FRIDAY;

            // With sunFirstDayOfWeek 0, Mondays are marked as the first day; with 1, Sundays are.
            if ((currentDate.getDayOfWeek() == DateTimeConstants.MONDAY && this.sunFirstDayOfWeek == 0) ||
                (currentDate.getDayOfWeek() == DateTimeConstants.SUNDAY && this.sunFirstDayOfWeek == 1)) {
                header.isFirstDay = true;
            }
            header.start = localDate;

            // The list is sorted in place, so the map entry itself ends up reordered.
            ArrayList<ListItem> events = this.orderedEvents.get(localDate);
            if (events != null) {
                // Order: multi-day items that have no time or start at midnight come first,
                // earliest start first; then full-day before timed; full-day ICS items; among
                // other items, full-day multi-day before full-day single-day; then, among
                // single-day items, plain full-day before to-do or list items, to-do items before
                // list items; anything left is ordered by time and summary.
                Collections.sort(events, (ListItem a, ListItem b) -> {
                    if (a.isMultiDay && (a.time.isEmpty() || a.isStartTimeMidnight) && (!b.isMultiDay || !b.isStartTimeMidnight)) {
                        // a isMultiDay beginning before b starts
                        return -1;
                    }
                    else if (b.isMultiDay && (b.time.isEmpty() || b.isStartTimeMidnight) && (!a.isMultiDay || !a.isStartTimeMidnight)) {
                        // b isMultiDay beginning before a starts
                        return 1;
                    }

                    // Marks two early multi-day items with the same start, so the type checks are
                    // skipped and time and summary decide.
                    boolean success = false;
                    if (a.isMultiDay && (a.time.isEmpty() || a.isStartTimeMidnight) && b.isMultiDay && (b.time.isEmpty() || b.isStartTimeMidnight)) {
                        // both isMultiDay beginning before the process startDate
                        if (a.startDate.isBefore(b.startDate)) {
                            return -1;
                        }
                        else if (a.startDate.isAfter(b.startDate)) {
                            return 1;
                        }

                        // both isMultiDay beginning at the process startDate
                        success = true;
                    }

                    if (!success) {
                        // One is fullDay, other not
                        if (a.isFullDay && !b.isFullDay) {
                            return -1;
                        }
                        else if (!a.isFullDay && b.isFullDay) {
                            return 1;
                        }
                        // One is ICSEvent, other is RepeatEvent
                        else if (a.isICSEvent && a.isFullDay && (!b.isICSEvent || !b.isFullDay)) {
                            return -1;
                        }
                        else if ((!a.isICSEvent || !a.isFullDay) && b.isICSEvent && a.isFullDay) {
                            return 1;
                        }
                        // Both are CLNDR
                        else if (!a.isICSEvent && !b.isICSEvent) {
                            // One is isMultiDay, other is not
                            if (a.isFullDay && a.isMultiDay && b.isFullDay && !b.isMultiDay) {
                                // a isMultiDay, b is single dayfull
                                return -1;
                            }
                            else if (a.isFullDay && !a.isMultiDay && b.isMultiDay && b.isFullDay) {
                                // b isMultiDay, a is single dayfull
                                return 1;
                            }
                            // Both are single days or are multi.
                            else if (!a.isMultiDay && !b.isMultiDay) {
                                // One is fullDay, other not
                                if (a.isFullDay && a.todoId.isEmpty() && a.listId.isEmpty() && (!b.isFullDay || !b.todoId.isEmpty() || !b.listId.isEmpty())) {
                                    return -1;
                                }
                                else if ((!a.isFullDay || !a.todoId.isEmpty() || !a.listId.isEmpty()) && b.isFullDay && b.todoId.isEmpty() && b.listId.isEmpty()) {
                                    return 1;
                                }
                                // One is todoEvent, other is not
                                else if (!a.todoId.isEmpty() && b.todoId.isEmpty()) {
                                    return -1;
                                }
                                else if (a.todoId.isEmpty() && !b.todoId.isEmpty()) {
                                    return 1;
                                }
                                // One is listEvent, other is not
                                else if (!a.listId.isEmpty() && b.listId.isEmpty()) {
                                    return -1;
                                }
                                else if (a.listId.isEmpty() && !b.listId.isEmpty()) {
                                    return 1;
                                }
                            }
                        }
                    }

                    // Time or summary
                    int compareValue = (a.time + a.summary).compareToIgnoreCase(b.time + b.summary);
                    // Compares time text and summary joined together, ignoring case, so an empty
                    // time sorts before any HH:mm value, and 09:00Dentist sorts before 10:00Alpha.
                    if (compareValue < 0) {
                        return -1;
                    }
                    else if (compareValue > 0) {
                        return 1;
                    }

                    return 0;
                });

                // In colour mode 1 the day header takes its colour from the last untimed item that
                // has one, scanning from the end.
                if (colorTagMode == 1) {
                    //check for background
                    for (int i = events.size() - 1; i >= 0; i--) {
                        ListItem item = events.get(i);
                        if (item.time.isEmpty() && item.color != null && !item.color.isEmpty()) {
                            header.color  = item.color;
                            break;
                        }
                    }

                    // Uncoloured items then inherit the header colour: with untimed items red then
                    // blue and an uncoloured 10:00 item, the header and the 10:00 item both become
                    // blue.
                    if (header.color != null && !header.color.isEmpty()) {
                        for (ListItem item: events) {
                            if (item.color != null && !item.color.isEmpty()) {
                                continue;
                            }

                            item.color = header.color;
                        }
                    }
                }

                // The result is flat, with each header directly followed by that day's items.
                result.add(header);
                result.addAll(events);
            }
            else {
                // Days with no items still get a header, flagged as empty.
                header.isEmpty = true;
                result.add(header);
            }

            currentDate.addDays(1);
        }

        return result;
    }

    private void setDate() {
        // The period starts on the Monday of the week that holds the 1st of this month and ends on
        // the Sunday of the week that holds its last day.
        this.processPeriodStart = this.visibleMonthStart(new DateTime());
        this.processPeriodEnd = this.visibleMonthEnd(new DateTime(), 0);
        // Days.daysBetween counts whole days; abs is needed because the end lies after now, which
        // makes the raw count negative.
        int daysBetween = Math.abs(Days.daysBetween(this.processPeriodEnd, new DateTime()).getDays());
        // If fewer than 22 days remain, for example when the grid ends 13 days from now, the end
        // moves to the Sunday of the week holding next month's last day.
        if (daysBetween < 22) {
            this.processPeriodEnd = this.visibleMonthEnd(new DateTime(), 1);
        }
    }

    private DateTime visibleMonthStart(DateTime currentDate) {
        // withDayOfWeek stays inside the ISO week, so when the month starts on a Wednesday the
        // result is the Monday two days earlier, and a month starting on Monday keeps its 1st.
        return currentDate
            .withHourOfDay(0)
            .withMinuteOfHour(0)
            .withSecondOfMinute(0)
            .withMillisOfSecond(0)
            .withDayOfMonth(1)
            .withDayOfWeek(DateTimeConstants.MONDAY);
    }

    private DateTime visibleMonthEnd(DateTime currentDate, int nextMonth) {
        // Moving to the 1st before plusMonths avoids clamping a day such as the 31st; the month's
        // maximum day is picked afterwards, then the Sunday of its ISO week, at 23:59.
        return currentDate
            .withHourOfDay(23)
            .withMinuteOfHour(59)
            .withSecondOfMinute(0)
            .withMillisOfSecond(0)
            .withDayOfMonth(1)
            .plusMonths(nextMonth)
            .dayOfMonth().withMaximumValue()
            .withDayOfWeek(DateTimeConstants.SUNDAY);
    }

    public void logException(Exception e, JSONObject event) {
        if (event != null) {
            // The event JSON is logged first so it appears with the recorded exception.
            this.firebaseCrashlytics.log("FOR EVENT: " + event.toString());
        }
        this.firebaseCrashlytics.recordException(e);
    }

    /**
     * Birthdays are never multi-day; an event without both start and end is not multi-day either.
     */
    public Boolean isMultiDay(JSONObject event) {
        if (event.has("type") && event.optString("type").equals("birthday")) {
            return false;
        }
        if (event.has("start") && event.has("end")) {
            DateTime start = this.parseDateTime(event.optString("start"));
            DateTime end = this.parseDateTime(event.optString("end"));

            // An end at exactly midnight is treated as exclusive: 00:00 on the 10th to 00:00 on
            // the 12th becomes an end on the 11th and counts as multi-day, while 00:00 on the 10th
            // to 00:00 on the 11th stays on one day.
            if (end.getHourOfDay() == 0 && end.getMinuteOfHour() == 0) {
                MutableDateTime newEnd = end.toMutableDateTime();
                newEnd.addDays(-1);
                end = newEnd.toDateTime();
            }

            // A timed span such as 22:00 to 02:00 the next day also counts as multi-day, because
            // the start days differ.
            return end.isAfter(start) && !end.withTimeAtStartOfDay().isEqual(start.withTimeAtStartOfDay());
        }

        return false;
    }

    public Boolean contains(JSONArray arr, String item) {
        for (int i = 0, l = arr.length(); i < l; i++) {
            // optString compares each element in its string form, so numeric entries match their
            // decimal text.
            if (arr.optString(i).equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An event is shown only if one of its sGroups entries has an id held in groupStorage; an
     * event without sGroups is never shown.
     */
    private Boolean canIRenderEvent(JSONObject event) {
        if (event.has("sGroups")) {
            JSONArray sGroups = event.optJSONArray("sGroups");
            if (sGroups != null) {
                for (int i = 0, l = sGroups.length(); i < l; i++) {
                    JSONObject sGroup = sGroups.optJSONObject(i);
                    if (sGroup != null) {
                        String sGroupId = sGroup.optString("id");
                        if (this.groupStorage.has(sGroupId)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public void processEvent(JSONObject event) {
        // Events missing start or end, or belonging to no stored group, are dropped without any
        // log entry.
        if (event.has("start") && event.has("end") && this.canIRenderEvent(event)) {
            MutableDateTime start = this.parseMutableDateTime(event.optString("start"));
            MutableDateTime end = this.parseMutableDateTime(event.optString("end"));

            DateTime processPeriodStart = this.getProcessPeriodStart();
            DateTime processPeriodEnd = this.getProcessPeriodEnd();
            // Midnight today; addSingleEvent uses it to drop occurrences that ended before today.
            DateTime todayStart = new DateTime()
                .withHourOfDay(0)
                .withMinuteOfHour(0)
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);

            boolean hideYears = false;
            int interval = 1;
            String frequency = null;
            String[] byDay = null;
            String until = null;

            if (event.has("rrule")) {
                JSONObject rrule = event.optJSONObject("rrule");
                if (rrule != null && rrule.has("freq")) {
                    frequency = rrule.optString("freq");

                    // org.json returns the text null for a JSON null, so that value is treated
                    // like an empty field here and below.
                    if (frequency.isEmpty() || frequency.equals("null")) {
                        frequency = null;
                    }

                    if (frequency != null) {
                        if (rrule.has("until")) {
                            String untilString = rrule.optString("until");
                            if (!untilString.isEmpty() && !untilString.equals("null")) {
                                // A trailing T00:00:00 is removed so the until value parses as a
                                // plain date.
                                untilString = untilString.replace("T00:00:00", "");
                                until = untilString;
                            }
                        }

                        if (rrule.has("interval")) {
                            try {
                                // getInt throws when the value is missing or not numeric, and the
                                // interval then falls back to 1.
                                interval = rrule.getInt("interval");
                            } catch (Exception e) {
                                interval = 1;
                            }
                        }

                        if (rrule.has("byDay")) {
                            String byDayString = rrule.optString("byDay");
                            if (!byDayString.isEmpty() && !byDayString.equals("null")) {
                                // Entries are either a two-letter weekday or an ordinal followed
                                // by a weekday, such as 1MO or -1FR, as addRepeatInstance parses
                                // them.
                                byDay = byDayString.split(",");
                            }
                        }


                        if (rrule.has("hideYears") && !rrule.optString("hideYears").equals("null")) {
                            hideYears = rrule.optBoolean("hideYears");
                        }
                    }
                }
            }

            if (frequency != null) {
                // An until date before the period end narrows the end, for this event only, to
                // 23:59 on that date, so an occurrence on the until day itself is still included.
                if (until != null) {
                    MutableDateTime untilEnd = parseMutableDateTime(until);
                    untilEnd.setTime(0, 0, 0, 0);
                    if (untilEnd.isBefore(processPeriodEnd)) {
                        untilEnd.setTime(23, 59, 0,0);
                        processPeriodEnd = untilEnd.toDateTime();
                    }
                }

                // Repeats are checked first; a repeating multi-day event is split per day later,
                // inside _addRepeatInstance.
                this.processRepeatEvent(event, start, end, processPeriodStart, processPeriodEnd, todayStart, frequency, interval, byDay, hideYears);
            }
            else if (this.isMultiDay(event)) {
                this.processMultipleEvent(event, start, end, processPeriodStart, processPeriodEnd, todayStart, start.toDateTime(), null, false);
            }
            else {
                // dayPosition 0 asks _addSingleEvent for a full start-end time label.
                this.addSingleEvent(event, start, end, processPeriodStart, processPeriodEnd, todayStart, start.toDateTime(), 0, null, false);
            }
        }
    }

    private void processRepeatEvent(
        JSONObject event,
        MutableDateTime start,
        MutableDateTime end,
        DateTime processPeriodStart,
        DateTime processPeriodEnd,
        DateTime todayStart,
        String frequency,
        int interval,
        String[] byDay,
        Boolean hideYears
    ) {
        // Shares the instances with start and end, so moving them below moves the iteration start too
        MutableDateTime currentStart = start;
        MutableDateTime currentEnd = end;

        // Immutable snapshots taken before start and end are moved; the day of month of
        // originStartDate and originEnd drives monthly clamping, and originStart feeds the
        // anniversary year count.
        DateTime originStart = start.toDateTime();
        DateTime originStartDate = start.toDateTime();
        DateTime originEnd = end.toDateTime();


        boolean inPeriod = true;
        // Week-based frequencies step in days, so an interval of 2 becomes 14 days.
        if (frequency.equals("weekly") || frequency.equals("biWeekly") || frequency.equals("fourWeeks")) {
            interval = interval * 7;
        }

        // When the series began before the period, it jumps forward to the period instead of
        // walking every earlier occurrence.
        if (processPeriodStart.isAfter(start)) {
            int daysBetween;
            if (frequency.equals("monthly")) {
                double monthDiff = this.getMonthDiff(start, processPeriodStart);
                // daysBetween here holds a month count, rounded up to a multiple of the interval:
                // 7 months with interval 3 gives 9.
                daysBetween = (int) (Math.ceil(monthDiff / interval) * interval);

                DateTime newCurrentStart = start.toDateTime().dayOfMonth().withMaximumValue().plusMonths(daysBetween);
                // An origin day of 31 landing in a 30-day month is clamped to the 30th through the
                // new object; a day such as the 15th moves the shared start instance, which moves
                // currentStart with it.
                if (originStartDate.getDayOfMonth() >= newCurrentStart.getDayOfMonth()) {
                    currentStart = newCurrentStart.toMutableDateTime();
                }
                else {
                    start.addMonths(daysBetween);
                }

                DateTime newCurrentEnd = end.toDateTime().dayOfMonth().withMaximumValue().plusMonths(daysBetween);
                if (originEnd.getDayOfMonth() >= newCurrentEnd.getDayOfMonth()) {
                    currentEnd = newCurrentEnd.toMutableDateTime();
                }
                else {
                    end.addMonths(daysBetween);
                }
            }
            else if (frequency.equals("yearly")) {
                double yearDiff = this.getYearDiff(start, processPeriodStart);
                // Rounds down, so the series lands in the period start's year even if that
                // occurrence falls before the period start; addSingleEvent filters out such an
                // occurrence.
                daysBetween = (int) (Math.floor(yearDiff / interval) * interval);
                start.addYears(daysBetween);
                end.addYears(daysBetween);
            }
            else {
                // Rounds the gap up to whole steps: 100 days with a 14-day step gives 112, so the
                // first occurrence falls 12 days into the period.
                daysBetween = (int) (Math.ceil(Days.daysBetween(start, processPeriodStart).getDays() / (double)interval) * interval);
                start.addDays(daysBetween);
                end.addDays(daysBetween);
            }
        }


        // Continues while addRepeatInstance reports an occurrence at or before the period end and
        // stops at the first one past it.
        while (inPeriod) {
            inPeriod = this.addRepeatInstance(event, currentStart, currentEnd, processPeriodStart, processPeriodEnd, todayStart, originStart, byDay, frequency, hideYears);

            // Each step adds the interval, goes to the last day of that month, and then checks the
            // original day against the result, so a day cut short in a shorter month comes back.
            if (frequency.equals("monthly")) {
                DateTime newCurrentStart = currentStart.toDateTime().plusMonths(interval).dayOfMonth().withMaximumValue();
                if (originStartDate.getDayOfMonth() >= newCurrentStart.getDayOfMonth()) {
                    currentStart = newCurrentStart.toMutableDateTime();
                } else {
                    // An origin day of the 15th lands back on the 15th; an origin day of 31 stays
                    // clamped only until a 31-day month restores it.
                    currentStart.addMonths(interval);
                    currentStart.setDayOfMonth(originStartDate.getDayOfMonth());
                }

                DateTime newCurrentEnd = currentEnd.toDateTime().plusMonths(interval).dayOfMonth().withMaximumValue();
                if (originEnd.getDayOfMonth() >= newCurrentEnd.getDayOfMonth()) {
                    currentEnd = newCurrentEnd.toMutableDateTime();
                } else {
                    currentEnd.addMonths(interval);
                    currentEnd.setDayOfMonth(originEnd.getDayOfMonth());
                }
            }
            else if (frequency.equals("yearly")) {
                currentStart.addYears(interval);
                currentEnd.addYears(interval);
            }
            else {
                // Daily and week-based steps; the week multiplier was applied above.
                currentStart.addDays(interval);
                currentEnd.addDays(interval);
            }
        }
    }

    private boolean addRepeatInstance(
        JSONObject event,
        MutableDateTime start,
        MutableDateTime end,
        DateTime processPeriodStart,
        DateTime processPeriodEnd,
        DateTime todayStart,
        DateTime originStartDate,
        String[] byDay,
        String frequency,
        Boolean hideYears
    ) {
        // Each byDay entry places its own occurrence inside the current step; the return value
        // comes from the last entry, since every entry overwrites success.
        if (byDay != null && byDay.length > 0) {
            boolean success = false;
            for (String day: byDay) {
                DateTime currentStart = start.toDateTime();
                DateTime currentEnd = end.toDateTime();

                if (day.length() == 2) {
                    // Two-letter codes move within the ISO week of the step start, Monday to
                    // Sunday; a code that ByDay does not define makes valueOf throw
                    // IllegalArgumentException.
                    currentStart = currentStart.withDayOfWeek(ByDay.valueOf(day).getValue());
                }
                else {
                    // Splits an optional minus and one digit from upper-case letters, so 2TU gives
                    // week 2 and TU; a code that does not match leaves the step start unchanged.
                    Pattern pat = Pattern.compile("(^-?\\d)([A-Z]+$)");
                    Matcher m = pat.matcher(day);

                    while (m.find()) {
                        int week = Integer.parseInt(Objects.requireNonNull(m.group(1)));
                        currentStart = this.getDayInMonth(start, m.group(2), week);
                    }
                }

                // The end moves by the same number of days as the start, keeping the duration;
                // with a Monday step start and WE, both move two days.
                currentEnd = currentEnd.plusDays(Days.daysBetween(start, currentStart).getDays());
                if (currentStart.isBefore(processPeriodEnd) || currentStart.isEqual(processPeriodEnd)) {
                    // Days before the series origin are skipped but still count as inside the
                    // period, so iteration goes on.
                    if (originStartDate.isBefore(currentStart) || originStartDate.isEqual(currentStart)) {
                        this._addRepeatInstance(event, currentStart.toMutableDateTime(), currentEnd.toMutableDateTime(), processPeriodStart, processPeriodEnd, todayStart, originStartDate, frequency, hideYears);
                    }
                    success = true;
                }
                else {
                    success = false;
                }
            }

            return success;
        }
        else if (start.isBefore(processPeriodEnd) || start.isEqual(processPeriodEnd)) {
            return this._addRepeatInstance(event, start, end, processPeriodStart, processPeriodEnd, todayStart, originStartDate, frequency, hideYears);
        }

        return false;
    }

    /**
     * Returns true even for an excluded date, so an exdate never ends the repeat loop early.
     */
    private boolean _addRepeatInstance(
        JSONObject event,
        MutableDateTime start,
        MutableDateTime end,
        DateTime processPeriodStart,
        DateTime processPeriodEnd,
        DateTime todayStart,
        DateTime originStartDate,
        String frequency,
        Boolean hideYears
    ) {
        JSONArray exDates = new JSONArray();
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");

        if (event.has("exdates")) {
            exDates = event.optJSONArray("exdates");
            if (exDates == null) {
                exDates = new JSONArray();
            }
        }

        // exdates are matched against the occurrence start as yyyy-MM-dd.
        if (!this.contains(exDates, start.toString(dateFormat))) {
            if (this.isMultiDay(event)) {
                // start is copied because processMultipleEvent moves its start argument, which
                // would otherwise move the repeat cursor.
                this.processMultipleEvent(event, start.toMutableDateTime(), end, processPeriodStart, processPeriodEnd, todayStart, originStartDate, frequency, hideYears);
            } else {
                this.addSingleEvent(event, start, end, processPeriodStart, processPeriodEnd, todayStart, originStartDate, 0, frequency, hideYears);
            }
        }

        return true;
    }

    /**
     * Splits a span into one item per day, at most 61 days, tagging the first day 1, middle days 2
     * and the last day 3.
     */
    private void processMultipleEvent(
        JSONObject event,
        MutableDateTime start,
        MutableDateTime end,
        DateTime processPeriodStart,
        DateTime processPeriodEnd,
        DateTime todayStart,
        DateTime originStartDate,
        String frequency,
        Boolean hideYears
    ) {
        MutableDateTime currentStart = start.toMutableDateTime();
        currentStart.setTime(0, 0, 0, 0);
        DateTime initCurrentStart = currentStart.toDateTime();

        MutableDateTime currentEnd = end.toMutableDateTime();
        currentEnd.setTime(0, 0, 0, 0);

        // A span that began before the period is cut to the period start: the day cursor and
        // start's date jump there, start keeps its time of day, and that first shown day is tagged
        // as a middle day.
        if (currentStart.isBefore(processPeriodStart)) {
            currentStart = processPeriodStart.toMutableDateTime();
            start.setDate(processPeriodStart.getYear(), processPeriodStart.getMonthOfYear(), processPeriodStart.getDayOfMonth());
        }

        // When start and end are both at midnight, the end day is exclusive: 00:00 on the 10th to
        // 00:00 on the 12th yields the 10th (1) and 11th (2), while 09:00 on the 10th to 17:00 on
        // the 12th also yields the 12th (3).
        boolean fullStartDate = start.getHourOfDay() == 0 && start.getMinuteOfHour() == 0 && end.getHourOfDay() == 0 && end.getMinuteOfHour() == 0;
        int dayPosition = 1;

        for (int i = 0; i <= 60; i++) {
            // Stops at the end day under the rule above, or once the cursor reaches the period
            // end.
            if ((fullStartDate && !currentStart.isBefore(currentEnd)) || (!fullStartDate && (!currentStart.isBefore(currentEnd) && !currentStart.isEqual(currentEnd))) || !processPeriodEnd.isAfter(currentStart)) {
                break;
            }

            if (currentEnd.isEqual(currentStart)) {
                dayPosition = 3;
            }
            else if (!currentStart.isEqual(initCurrentStart)) {
                dayPosition = 2;
            }

            // start advances with the cursor, so each day's item is filed under its own date.
            this.addSingleEvent(event, start, end, processPeriodStart, processPeriodEnd, todayStart, originStartDate, dayPosition, frequency, hideYears);
            currentStart.addDays(1);
            start.addDays(1);
        }
    }

    private void addSingleEvent(
        JSONObject event,
        MutableDateTime start,
        MutableDateTime end,
        DateTime processPeriodStart,
        DateTime processPeriodEnd,
        DateTime todayStart,
        DateTime originStartDate,
        int dayPosition,
        String frequency,
        Boolean hideYears
    ) {
        // Kept when not entirely past (start or end on or after today's midnight) and either
        // starting at or after the period start or ending inside the period.
        if (
            (start.isAfter(todayStart) || start.isEqual(todayStart)
            || end.isAfter(todayStart)
            || end.isEqual(todayStart))
            && (
                start.isAfter(processPeriodStart)
                || start.isEqual(processPeriodStart)
                || (end.isBefore(processPeriodEnd) || end.isEqual(processPeriodEnd)) && (end.isAfter(processPeriodStart) || end.isEqual(processPeriodStart))
            )
        ) {
            String bring = null;
            String pickup = null;

            // The main item is added while bring is still null, so it is treated as a plain item.
            this._addSingleEvent(event, start, end, originStartDate, dayPosition, bring, frequency, hideYears);

            int bringPickupMins = 0;
            // getInt throws when the field is missing or not numeric, leaving 0, so bring and
            // pickup items then get no extra minutes.
            try {
                bringPickupMins = event.getInt("bringPickupMins");
            } catch (Exception ignored) {}

            JSONArray bringAttendees = event.optJSONArray("bringAttendees");
            if (bringAttendees != null && bringAttendees.length() > 0) {
                bring = "bring";
                // With 10:00 to 11:00 and 15 minutes, the bring item runs 09:45 to 11:00 and the
                // pickup item 11:00 to 11:15.
                MutableDateTime bringStart = start.toDateTime().minusMinutes(bringPickupMins).toMutableDateTime();
                this._addSingleEvent(event, bringStart, end, originStartDate, dayPosition, bring, frequency, hideYears);
            }

            JSONArray pickupAttendees = event.optJSONArray("pickupAttendees");
            if (pickupAttendees != null && pickupAttendees.length() > 0) {
                pickup = "pickup";
                MutableDateTime newStart = end.toMutableDateTime();
                MutableDateTime newEnd = end.toDateTime().plusMinutes(bringPickupMins).toMutableDateTime();
                this._addSingleEvent(event, newStart, newEnd, originStartDate, dayPosition, pickup, frequency, hideYears);
            }
        }
    }

    private void _addSingleEvent(
        JSONObject event,
        MutableDateTime startDate,
        MutableDateTime endDate,
        DateTime originStartDate,
        int dayPosition,
        String pickupOrBring,
        String frequency,
        Boolean hideYears
    ) {

        String summary = "";
        if (event.has("summary")) {
            summary = event.optString("summary");
        }

        String attendeesProp = "attendees";
        // Bring and pickup items get the translated tr_20 or tr_21 label in front of the summary
        // and read their attendees from the matching array.
        if (pickupOrBring != null) {
            if (pickupOrBring.equals("bring")) {
                summary = getTr("tr_20") + ": " + summary;
                attendeesProp = "bringAttendees";
            }
            else if (pickupOrBring.equals("pickup")) {
                summary = getTr("tr_21") + ": " + summary;
                attendeesProp = "pickupAttendees";
            }
        }

        String localDate = startDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

        // Existing items are copied into a new list that replaces the map entry once the item is
        // added.
        ArrayList<ListItem> events = new ArrayList<>();
        ArrayList<ListItem> existingEvents = this.orderedEvents.get(localDate);
        if (existingEvents != null) {
            events.addAll(existingEvents);
        }

        ListItem cEvent = new ListItem();
        cEvent.summary = summary;
        cEvent.id = event.optString("id");
        if (event.has("type")) {
            cEvent.type = event.optString("type");
        }
        cEvent.isMultiDay = this.isMultiDay(event);
        // Full-day means both start and end are exactly at midnight.
        cEvent.isFullDay = startDate.getHourOfDay() == 0 && startDate.getMinuteOfHour() == 0 && endDate.getHourOfDay() == 0 && endDate.getMinuteOfHour() == 0;
        cEvent.startDate = startDate.toMutableDateTime();
        cEvent.endDate = endDate.toMutableDateTime();
        cEvent.start = localDate;

        DateTimeFormatter time = DateTimeFormat.forPattern("HH:mm");
        String start = startDate.toString(time);
        String endTime = endDate.toString(time);
        // An end at 00:00 yields no end label; otherwise the label reads " - HH:mm".
        String end = (endTime.equals("00:00")) ? "" : " - " + endTime;

        // Also true when the end is at midnight, which puts such items among the early multi-day
        // items in the sort.
        cEvent.isStartTimeMidnight = start.equals("00:00") || end.isEmpty();
        cEvent.isEndTimeMidnight = end.isEmpty();

        // Labels: first day 09:00 - ; middle days empty; last day  - 17:00; a single day 09:00 -
        // 10:00, just 09:00 when start equals end, and empty for 00:00 to 00:00.
        switch (dayPosition) {
            case 1:
                cEvent.time = (start.equals("00:00")) ? "" : start + " -";

                break;
            case 2:
            default:
                cEvent.time = "";

                break;
            case 3:
                cEvent.time = end;

                break;
            case 0:
                cEvent.time = (start.equals("00:00")) ? "" : start;
                if (!start.equals(endTime)) {
                    cEvent.time = cEvent.time + end;
                }

                break;
        }

        boolean isAnniversary = false;
        // Yearly anniversary types drop the time and get a year count, the occurrence year minus
        // the origin year.
        if (frequency != null && frequency.equals("yearly")) {
            String label = null;
            if (cEvent.type != null) {
                switch (cEvent.type) {
                    case "birthday":
                        label = getTr("tr_242");
                        cEvent.time = "";
                        isAnniversary = true;
                        break;
                    case "passedAway":
                        label = getTr("tr_1126");
                        cEvent.time = "";
                        isAnniversary = true;
                        break;
                    case "wedding":
                        label = getTr("tr_1124");
                        cEvent.time = "";
                        isAnniversary = true;
                        break;
                    case "engaged":
                        label = getTr("tr_1125");
                        cEvent.time = "";
                        isAnniversary = true;
                        break;
                    case "otherAnniversary":
                        cEvent.time = "";
                        isAnniversary = true;
                        break;
                }
            }

            if (cEvent.type != null && cEvent.type.equals("otherAnniversary")) {
                if (!hideYears) {
                    // Shows the bare count, so a summary X becomes X (5) five years after the
                    // origin year, unless hideYears is set.
                    cEvent.summary += " (" + (startDate.getYear() - originStartDate.getYear()) + ")";
                }
            }
            else if (label != null) {
                // Counts above 1 use tag tr_591 and other counts use tr_590; hideYears shows the
                // label alone.
                Boolean moreThanOne = startDate.getYear() - originStartDate.getYear() > 1;
                cEvent.summary += " (" + label + (hideYears ? "" : (" " + (startDate.getYear() - originStartDate.getYear()) + " " + getTr((moreThanOne ? "tr_591" : "tr_590")))) + ")";
            }
        }

        cEvent.isWholeGroup = event.optBoolean("isWholeGroup");
        cEvent.hideColorBalls = event.optBoolean("hideColorBalls");
        cEvent.isGeneralEvent = event.optBoolean("isGeneralEvent");

        // A JSON null icon arrives as the text null and is treated as no icon.
        String icon = event.optString("icon");
        if (icon.equals("null")) {
            icon = "";
        }

        JSONObject group = null;
        try {
            // The owner group's colour becomes the icon colour; any lookup failure is ignored and
            // the default colour below applies.
            if (event.has("ownerGroupId")) {
                String ownerGroupId = event.optString("ownerGroupId");
                if (!ownerGroupId.isEmpty()) {
                    group = this.groupStorage.get(ownerGroupId);
                    if (group != null && group.has("color")) {
                        String color = group.optString("color");
                        if (!color.isEmpty()) {
                            cEvent.iconColor = color;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        if (cEvent.iconColor == null) {
            cEvent.iconColor = "#41D9B1";
        }


        // Plain whole-group items without an icon list every user of the owner group; general,
        // askConfirmation, anniversary, bring and pickup items are excluded.
        if (!isAnniversary && attendeesProp.equals("attendees") && cEvent.isWholeGroup && !cEvent.isGeneralEvent && (cEvent.type == null || !cEvent.type.equals("askConfirmation")) && icon.isEmpty()) {
            try {
                if (group != null && group.has("users")) {
                    JSONArray groupUsers = group.optJSONArray("users");
                    if (groupUsers != null) {
                        for (int i = 0, l = groupUsers.length(); i < l; i++) {
                            String userId = groupUsers.optString(i);

                            this.handleAttendee(userId, cEvent, false);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        else if (!icon.equals("fa-group") || !cEvent.isWholeGroup) {
            JSONArray attendees = event.optJSONArray(attendeesProp);
            if (attendees != null) {
                for (int i = 0, l = attendees.length(); i < l; i++) {
                    JSONObject attendee = attendees.optJSONObject(i);
                    if (attendee != null) {
                        JSONObject user = attendee.optJSONObject("user");
                        if (user != null) {
                            this.handleAttendee(user.optString("id"), cEvent, attendee.optBoolean("notifyOnly"));
                        }
                    }
                }
            }
        }

        // A lone attendee's colour replaces the icon colour; handleAttendee sets a colour on every
        // attendee it adds.
        if (cEvent.attendees.size() == 1) {
            Attendee a = cEvent.attendees.get(0);
            if (a != null) {
                cEvent.iconColor = a.color;
            }
        }

        cEvent.color = event.optString("color");
        if (cEvent.color.equals("null")) {
            cEvent.color = "";
        }
        if (!icon.isEmpty()) {
            // Drops a trailing style suffix and turns hyphens into underscores: fa-calendar-o
            // becomes fa_calendar.
            cEvent.icon = icon.replaceAll("-(solid|regular|light|o)$", "").replaceAll("-", "_");
        }
        cEvent.isICSEvent = event.optBoolean("isICSEvent");
        cEvent.completed = event.optBoolean("completed");

        // optString yields an empty string for a missing field, which the sort relies on when it
        // calls isEmpty.
        cEvent.listId = event.optString("listId");
        cEvent.todoId = event.optString("todoId");

        // Untimed items go to the front and timed ones to the end; generateArrayList sorts the
        // final order.
        if (cEvent.time != null && cEvent.time.isEmpty()) {
            events.add(0, cEvent);
        }
        else {
            events.add(cEvent);
        }
        try {
            this.orderedEvents.put(localDate, events);
        } catch (Exception e) {
            // A failed put is logged together with the date and the event.
            this.firebaseCrashlytics.log("localDate: " + localDate + " | startDate: " + startDate);
            this.logException(e, event);
        }
    }

    /**
     * Users missing from userStorage are skipped, and errors are swallowed so one bad entry does
     * not stop the others.
     */
    private void handleAttendee(String user, ListItem event, boolean notifyOnly) {
        try {
            JSONObject u = this.userStorage.get(user);
            if (u != null) {
                Attendee cAttendee = new Attendee();
                cAttendee.userId = user;
                cAttendee.notifyOnly = notifyOnly;
                cAttendee.initials = u.optString("initials");
                String color = u.optString("color");
                if (!color.isEmpty()) {
                    cAttendee.color = color;
                }
                else {
                    // Users without a colour get a fixed fallback colour.
                    cAttendee.color = "#F2F2F2";
                }

                event.attendees.add(cAttendee);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * nthDay -1 selects the last matching weekday, starting from the month's last day and stepping
     * back a week when its weekday number is below the target.
     */
    public DateTime getDayInMonth(MutableDateTime start, String day, int nthDay) {
        int byDayInt = ByDay.valueOf(day).getValue();

        if (nthDay == -1) {
            DateTime test = start.toDateTime().dayOfMonth().withMaximumValue();

            if (test.getDayOfWeek() < byDayInt) {
                test = test.minusWeeks(1);
            }

            test = test.withDayOfWeek(byDayInt);

            return test;
        }

        // For n ≥ 1: if the 1st falls on or before the target weekday in its ISO week, the nth
        // match lies n−1 weeks on, otherwise n weeks; a month starting on Thursday gives its
        // second Tuesday on the 13th and its first Friday on the 2nd.
        DateTime startOfMonth = start.toDateTime().withDayOfMonth(1);

        if (startOfMonth.getDayOfWeek() <= byDayInt) {
            return startOfMonth.plusWeeks(nthDay - 1).withDayOfWeek(byDayInt);
        }

        return startOfMonth.plusWeeks(nthDay).withDayOfWeek(byDayInt);
    }

    /**
     * Calendar month difference ignoring the day, always non-negative: January of one year and
     * March of the next give 14; the overloads below compute the same for each mix of types.
     */
    public int getMonthDiff(DateTime dateA, DateTime dateB) {
        int monthDiff = ((dateA.getYear() - dateB.getYear()) * 12) + (dateA.getMonthOfYear() - dateB.getMonthOfYear());

        return Math.abs(monthDiff); // take the absolute
    }

    public int getMonthDiff(MutableDateTime dateA, MutableDateTime dateB) {
        int monthDiff = ((dateA.getYear() - dateB.getYear()) * 12) + (dateA.getMonthOfYear() - dateB.getMonthOfYear());

        return Math.abs(monthDiff); // take the absolute
    }

    public int getMonthDiff(DateTime dateA, MutableDateTime dateB) {
        int monthDiff = ((dateA.getYear() - dateB.getYear()) * 12) + (dateA.getMonthOfYear() - dateB.getMonthOfYear());

        return Math.abs(monthDiff); // take the absolute
    }

    public int getMonthDiff(MutableDateTime dateA, DateTime dateB) {
        int monthDiff = ((dateA.getYear() - dateB.getYear()) * 12) + (dateA.getMonthOfYear() - dateB.getMonthOfYear());

        return Math.abs(monthDiff); // take the absolute
    }

    /**
     * Calendar year difference only, so two dates a few days apart across New Year differ by 1;
     * the overloads below compute the same.
     */
    public int getYearDiff(DateTime dateA, DateTime dateB) {
        int yearDiff = dateA.getYear() - dateB.getYear();

        return Math.abs(yearDiff); // take the absolute
    }

    public int getYearDiff(MutableDateTime dateA, MutableDateTime dateB) {
        int yearDiff = dateA.getYear() - dateB.getYear();

        return Math.abs(yearDiff); // take the absolute
    }

    public int getYearDiff(DateTime dateA, MutableDateTime dateB) {
        int yearDiff = dateA.getYear() - dateB.getYear();

        return Math.abs(yearDiff); // take the absolute
    }

    public int getYearDiff(MutableDateTime dateA, DateTime dateB) {
        int yearDiff = dateA.getYear() - dateB.getYear();

        return Math.abs(yearDiff); // take the absolute
    }

    /**
     * Without a token the login prompt shows and the message hides, and the reverse with a token;
     * the input is returned unchanged.
     */
    private boolean updateVisibleUI(Boolean hasData) {
        RemoteViews remoteViews = this.getRemoteView();
        remoteViews.setViewVisibility(R.id.login, hasData ? View.GONE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.message, hasData ? View.VISIBLE : View.GONE);

        this.triggerUpdate(remoteViews);

        return hasData;
    }

    private void triggerUpdate(RemoteViews remoteViews) {
        // Every placed instance of BelronoWidget receives the update, and a partial update applies
        // only the actions set on the given views.
        ComponentName thisWidget = new ComponentName(this.ctx, BelronoWidget.class);
        int[] appWidgetIds = this.appWidgetManager.getAppWidgetIds(thisWidget);
        this.appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * visibility is a View constant such as View.VISIBLE or View.GONE.
     */
    public void updateProgress(int visibility) {
        RemoteViews updateView = this.getRemoteView();
        updateView.setViewVisibility(R.id.progress, visibility);

        this.triggerUpdate(updateView);
    }

    public void setMessage(int message) {
        RemoteViews updateView = this.getRemoteView();
        // message must be a real string resource id; getString throws Resources.NotFoundException
        // for an id such as 0.
        updateView.setTextViewText(R.id.message, this.ctx.getResources().getString(message));

        this.triggerUpdate(updateView);
    }

    public int getIdentifier(String tag) {
        // Looks up a string resource named tag_language, such as login_nl, and returns 0 when none
        // exists.
        return this.ctx.getResources().getIdentifier(tag + "_" + this.langCode, "string", this.ctx.getPackageName());
    }

    public String getTr(String tag) {
        try {
            return this.ctx.getString(this.getIdentifier(tag));
        }
        catch (Exception ignored) {
            return "";
        }
    }

    public List<ListItem> onDataSetChanged() {
        AppVersionUpdater versionUpdater = AppVersionUpdater.getInstance(this.ctx, this.parameterStorage);
        versionUpdater.send();

        // Before the initData flag is stored, a token starts the first load; once it is stored, an
        // unknown language triggers a user fetch instead.
        if (!this.parameterStorage.getBoolean("initData")) {
            if (this.hasValidToken()) {
                InitData initData = new InitData(
                    this.ctx,
                    this.parameterStorage,
                    this.userStorage,
                    this.groupStorage,
                    new EventProcessor(this.ctx, this.eventStorage, this.parameterStorage)
                );

                boolean hasData = initData.init(false);

                if (!hasData) {
                    // getIdentifier needs a language to build the no_data resource name.
                    if (this.langCode == null) {
                        this.langCode = this.getDefaultLang();
                    }
                    this.updateProgress(View.GONE);
                    this.setMessage(this.getIdentifier("no_data"));
                }
            }
        }
        else if (this.langCode == null || this.langCode.equals("undefined") || this.langCode.equals("null")) {
            try {
                this.fetchLoggedUser();
            } catch (IOException e) {
                this.firebaseCrashlytics.log("can't fetch logged user data");
                this.firebaseCrashlytics.recordException(e);
            } catch (JSONException e) {
                this.firebaseCrashlytics.log("json exception when fetching logged user data");
                this.firebaseCrashlytics.recordException(e);
            }
        }

        if (this.langCode == null) {
            this.langCode = this.getDefaultLang();
        }

        // A fresh map ensures events that were removed from storage do not remain from an earlier
        // run.
        this.orderedEvents = new ConcurrentHashMap<>();

        SharedPreferences prefs = this.eventStorage.getPreferences();
        for (Map.Entry<String, ?> entry: prefs.getAll().entrySet()) {
            try {
                // Each stored value is read as JSON text; entries that are not valid JSON are
                // skipped.
                JSONObject event = new JSONObject(String.valueOf(entry.getValue()));

                this.processEvent(event);
            } catch (JSONException ignored) {
            }
        }

        return this.generateArrayList();
    }

    private String getDefaultLang() {
        String primaryLanguage = Locale.getDefault().getLanguage();
        // nl or de as the primary language wins; otherwise the first four system locales are
        // searched for nl or de, then English is used if present, and nl is the final fallback.
        if (primaryLanguage.equals("nl") || primaryLanguage.equals("de")) {
            return primaryLanguage;
        } else {
            LocaleList locales = LocaleList.getDefault();
            boolean hasEn = false;
            // With locales fr, en, de this returns de, because a match for nl or de beats an
            // earlier en.
            for (int i = 0; i < Math.min(locales.size(), 4); i++) {
                String language = locales.get(i).getLanguage();
                if (language.equals("nl") || language.equals("de")) {
                    return language;
                }
                else if (language.equals("en")) {
                    hasEn = true;
                }
            }

            if (primaryLanguage.equals("nl") || primaryLanguage.equals("de") || primaryLanguage.equals("en")) {
                return primaryLanguage;
            }
            else if (hasEn) {
                return "en";
            }
        }

        return "nl";
    }

    public RemoteViews getRemoteView() {
        // A new, empty RemoteViews each time, so a partial update carries only what the caller
        // sets on it.
        return new RemoteViews(this.ctx.getApplicationContext().getPackageName(), R.layout.belrono_widget);
    }

    private void fetchLoggedUser() throws IOException, JSONException {
        String API_ENDPOINT = this.parameterStorage.getString("API_ENDPOINT", "https://app.backend.example/b");
        String USER_ID = this.parameterStorage.getString("USER_ID", null);

        // Needs a stored user id and a token; hasValidToken also refreshes the widget's login and
        // message visibility.
        if (USER_ID != null && this.hasValidToken()) {
            String url = API_ENDPOINT + "/json/user/get/" + USER_ID+ "?authentication_token=" + this.token;

            JSONObject userData = this.fetch(url);
            JSONObject user = userData.optJSONObject("user");

            if (user != null) {
                this.userStorage.insert(user);
                SharedPreferences.Editor editor = this.parameterStorage.getPreferences().edit();
                // The in-memory language and week start change at once, while apply writes the
                // preferences in the background.
                this.langCode = user.optString("language");
                editor.putString("LANG_CODE", this.langCode);
                this.sunFirstDayOfWeek = user.optBoolean("sunFirstDayOfWeek") ? 1 : 0;
                editor.putInt("SUN_FIRST_DAY_OF_WEEK", this.sunFirstDayOfWeek);

                editor.putInt("DARKMODE", user.optInt("darkMode"));
                editor.putString("TODAY_COLOR", user.optString("todayColor"));
                editor.putString("WEEKEND_COLOR", user.optString("weekendColor"));

                editor.apply();

                InitData initData = new InitData(
                    this.ctx,
                    this.parameterStorage,
                    this.userStorage,
                    this.groupStorage,
                    new EventProcessor(this.ctx, this.eventStorage, this.parameterStorage)
                );

                // Re-runs the data load with true after the user settings are stored.
                boolean hasData = initData.init(true);

                if (!hasData) {
                    this.updateProgress(View.GONE);
                    this.setMessage(this.getIdentifier("no_data"));
                }
            }
        }
    }

    private JSONObject fetch(String url) throws IOException, JSONException {
        HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
        // Connect and read each time out after 30 seconds.
        con.setConnectTimeout(30 * 1000);
        con.setReadTimeout(30 * 1000);

        // HttpURLConnection throws an IOException here for error status codes, which
        // fetchLoggedUser passes to onDataSetChanged.
        InputStream in = con.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are joined without separators, which does not change a JSON body's meaning.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        return new JSONObject(sb.toString());
    }

    private DateTime parseDateTime(Object date) {
        try {
            // Joda parses ISO text here; if that fails, the value is read as a local date-time and
            // placed in the Europe/Amsterdam zone, and a failure there propagates.
            return new DateTime(date);
        }
        catch (Exception e) {
            return new LocalDateTime(date).toDateTime(DateTimeZone.forID("Europe/Amsterdam"));
        }
    }

    /**
     * Same parsing rules as parseDateTime, giving a mutable result that callers may move without
     * affecting other values.
     */
    private MutableDateTime parseMutableDateTime(Object date) {
        try {
            return new MutableDateTime(date);
        }
        catch (Exception e) {
            return new LocalDateTime(date).toDateTime(DateTimeZone.forID("Europe/Amsterdam")).toMutableDateTime();
        }
    }
}
