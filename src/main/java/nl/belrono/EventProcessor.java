/*
 * Turns calendar events into scheduled local notifications and keeps the stored copies of those
 * events up to date. Events arrive as push data, as server fetches or from iCalendar feeds. The
 * public process hands each event to the private process. That method merges the event with its
 * stored copy and works out whether the logged-in user attends. It then expands the recurrence
 * rule over a window ending four weeks ahead and passes each occurrence to scheduleNotification,
 * which computes the alarm time and builds the plugin notification. Notification ids are written
 * back into each alarm's notificationIds, so later updates can keep, reuse or cancel them;
 * cancelAll and rescheduleAll rebuild everything, with allCanceled deciding whether events are
 * queued or applied.
 */
package nl.belrono;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.appplant.cordova.plugin.localnotification.TriggerReceiver;
import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Options;
import de.appplant.cordova.plugin.notification.Request;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;

import nl.belrono.storage.EventStorage;
import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.ICSStorage;
import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.ProcessStorage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.Months;
import org.joda.time.MutableDateTime;
import org.joda.time.Weeks;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ReadOnlyPreference")
public class EventProcessor {

    /**
     * Pattern for yyyy-MM-dd. Occurrences are compared with exdates as strings in this form, and
     * until dates written for feed events use it too.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
    private final EventStorage eventStorage;
    private final ParameterStorage parameterStorage;
    private final ProcessStorage processStorage;
    private final ICSStorage icsStorage;
    private final GroupStorage groupStorage;
    private final Manager manager;
    private final String loggedUserId;
    /**
     * Local date-time pattern without a zone. It is used for the start and end strings of events
     * built from iCalendar feeds, which parseMutableDateTime reads back later.
     */
    private final DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Prefixes for the summaries of bring and pickup reminders. Each is the translated text
     * followed by ": ", so a missing translation leaves only ": ".
     */
    private final String bringSummary;
    private final String pickupSummary;
    /**
     * Titles of the three snooze action buttons that schedule adds to each notification.
     */
    private final String snooze10MText;
    private final String snooze1HText;
    private final String snooze1DText;
    /**
     * Matches a whole monthly byDay entry made of an optional minus, one digit and upper-case
     * letters. "2TU" gives group 1 "2" and group 2 "TU", and "-1FR" gives "-1" and "FR". Entries
     * such as "10MO" or "MO" do not match.
     */
    private final Pattern ByDayMonthPattern = Pattern.compile("(^-?\\d)([A-Z]+$)");

    /**
     * The user id and the language are read once here, so a later change to USER_ID or LANG_CODE
     * needs a new instance. The stored notificationId is the highest id that scheduleNotification
     * has recorded; it is handed to NotificationScheduler before anything is scheduled.
     */
    EventProcessor(Context context, EventStorage eventStorage, ParameterStorage parameterStorage) {
        this.eventStorage = eventStorage;
        this.parameterStorage = parameterStorage;
        this.processStorage = new ProcessStorage(context);
        this.icsStorage = new ICSStorage(context);
        this.groupStorage = new GroupStorage(context);
        this.manager = Manager.getInstance(context);
        this.loggedUserId = parameterStorage.getString("USER_ID");
        // Falls back to "nl" when no language is stored. Each lookup below then reads a resource
        // named key plus "_" plus this code.
        String lang_code = parameterStorage.getString("LANG_CODE", "nl");
        bringSummary = getTr(context, "tr_20", lang_code) + ": ";
        pickupSummary = getTr(context, "tr_21", lang_code) + ": ";
        snooze10MText = getTr(context, "tr_1656", lang_code);
        snooze1HText = getTr(context, "tr_1657", lang_code);
        snooze1DText = getTr(context, "tr_1658", lang_code);
        NotificationScheduler.setNotificationId(parameterStorage.getInt("notificationId"));
    }

    /**
     * Each call builds a new processor with its own new EventStorage and ParameterStorage objects.
     */
    public static EventProcessor getInstance(Context context) {
        return new EventProcessor(context, new EventStorage(context), new ParameterStorage(context));
    }

    /**
     * Lets the caller pass in an EventStorage; the parameter storage and the remaining storages
     * are created as in getInstance.
     */
    public static EventProcessor withEventStorage(Context context, EventStorage eventStorage) {
        return new EventProcessor(context, eventStorage, new ParameterStorage(context));
    }

    /**
     * Lets the caller pass in a ParameterStorage, which also supplies the user id, language and
     * notification id that the constructor reads.
     */
    public static EventProcessor withParameterStorage(Context context, ParameterStorage parameterStorage) {
        return new EventProcessor(context, new EventStorage(context), parameterStorage);
    }

    /**
     * Entry point for one event. With process_all set while allCanceled is not, the event is only
     * queued in processStorage, and cancelAll handles it later. Otherwise, a deletion drops the
     * stored copy, local changes are applied directly, and remote ones only when their updated
     * time is newer; each of them first cancels, on the stored copy, the alarms it removes.
     */
    public void process(JSONObject event, boolean process_all, ProcessType processType) {
        // cancelAll sets allCanceled before it replays the queue with process_all set. Events
        // queued here are therefore applied only after every old notification has been cancelled.
        if (process_all && !parameterStorage.getBoolean("allCanceled")) {
            processStorage.insert(event);
        } else {
            String eventId = event.optString("id");
            JSONObject storedEvent = eventStorage.get(eventId);
            if (storedEvent != null) {
                // A deleted event makes cancel drop every notification id of the stored alarms,
                // and only then is the stored copy removed.
                if (event.optBoolean("deleted")) {
                    cancel(event, storedEvent);
                    eventStorage.delete(eventId);
                } else if (processType == ProcessType.LOCAL) {
                    cancel(event, storedEvent);
                    process(event, storedEvent, process_all, processType);
                } else {
                    // A missing or unparsable updated value on either side stays null, and the
                    // update is applied. For example, a stored time T and an incoming T plus one
                    // second apply the update; an incoming T or anything earlier is dropped, with
                    // nothing cancelled.
                    DateTime updatedOld = null;
                    DateTime updatedNew = null;
                    try {
                        updatedNew = parseDateTime(event.optString("updated"));
                    } catch (Exception ignored) {
                    }
                    try {
                        updatedOld = parseDateTime(storedEvent.optString("updated"));
                    } catch (Exception ignored) {
                    }
                    if (updatedNew == null || updatedOld == null || updatedNew.isAfter(updatedOld)) {
                        cancel(event, storedEvent);
                        process(event, storedEvent, process_all, processType);
                    }
                }
            } else if (event.optBoolean("isNew") || processType != ProcessType.FCM) {
                eventStorage.insert(event);
                process(event, null, process_all, processType);
            } else {
                // A deletion for an unknown event has nothing to cancel or remove.
                if (!event.optBoolean("deleted")) {
                    fetch(eventId);
                }
            }
        }
    }

    /**
     * Only the first of the keys appointment, iCalendar and exEvent that is present is handled, in
     * that order. Null or empty values are ignored. JSON or processing errors are logged together
     * with the whole payload and are not rethrown.
     */
    public void onMessageReceived(Map<String, String> data) {
        try {
            if (data.containsKey("appointment")) {
                String dataString = data.get("appointment");
                if (dataString != null && !dataString.isEmpty()) {
                    JSONObject event = new JSONObject(dataString);
                    process(event, false, ProcessType.FCM);
                }
            } else if (data.containsKey("iCalendar")) {
                String dataString = data.get("iCalendar");
                if (dataString != null && !dataString.isEmpty()) {
                    JSONObject event = new JSONObject(dataString);
                    processICS(event);
                }
            } else if (data.containsKey("exEvent")) {
                String dataString = data.get("exEvent");
                if (dataString != null && !dataString.isEmpty()) {
                    JSONObject event = new JSONObject(dataString);
                    processExEvent(event);
                }
            }
        } catch (Exception ex) {
            logException(data.toString(), ex);
        }
    }

    /**
     * Returns true when a change can move or retarget notifications. That holds when there is no
     * stored copy, or when the summary or start changed (compared only when the update carries the
     * key). It also holds when an rrule was added, removed, or changed in freq, interval, until or
     * byDay, or when any of the three attendee lists differs in its string form. Otherwise process
     * keeps the notifications of unchanged alarms.
     */
    private boolean reschedule(JSONObject newEvent, JSONObject oldEvent) {
        if (oldEvent == null) {
            return true;
        }
        if (newEvent.has("summary") && !oldEvent.optString("summary").equals(newEvent.optString("summary"))) {
            return true;
        }
        if (newEvent.has("start") && !oldEvent.optString("start").equals(newEvent.optString("start"))) {
            return true;
        }
        JSONObject prevRrule = null;
        // optJSONObject returns null for a value that is not an object, so an rrule stored as JSON
        // null counts as no rule.
        if (oldEvent.has("rrule")) {
            prevRrule = oldEvent.optJSONObject("rrule");
        }
        // An update without the rrule key leaves the rule, and the exdates check inside it, out of
        // the comparison.
        if (newEvent.has("rrule")) {
            JSONObject newRrule = newEvent.optJSONObject("rrule");
            if (prevRrule == null && newRrule != null
                    || prevRrule != null && newRrule == null) {
                return true;
            } else if (prevRrule != null && newRrule != null) {
                if (!prevRrule.optString("freq").equals(newRrule.optString("freq"))) {
                    return true;
                } else if (prevRrule.optInt("interval") != newRrule.optInt("interval")) {
                    return true;
                } else if (!prevRrule.optString("until").equals(newRrule.optString("until"))) {
                    return true;
                } else if (!prevRrule.optString("byDay").equals(newRrule.optString("byDay"))) {
                    return true;
                }else if (newEvent.has("exdates") && !newEvent.optString("exdates").equals(oldEvent.optString("exdates"))) {
                    return true;
                }
            }
        }
        // Unlike the fields above, these three are compared even when the update omits the key. An
        // absent key reads as an empty string, so omitting a list that the stored copy has counts
        // as a change.
        if (!newEvent.optString("attendees").equals(oldEvent.optString("attendees"))) {
            return true;
        }
        if (!newEvent.optString("bringAttendees").equals(oldEvent.optString("bringAttendees"))) {
            return true;
        }
        if (!newEvent.optString("pickupAttendees").equals(oldEvent.optString("pickupAttendees"))) {
            return true;
        }
        return false;
    }

    /**
     * Cancels notifications of alarms that go away. A deletion cancels every alarm of the stored
     * copy. Otherwise, only when the update has fewer alarms are the alarms whose ids are missing
     * from the new list cancelled; an update without the alarms key keeps the stored ones, as in
     * process. Alarms kept or replaced are handled in process.
     */
    private void cancel(JSONObject newEvent, JSONObject oldEvent) {
        JSONArray oldAlarms = oldEvent.optJSONArray("alarms");
        if (newEvent.optBoolean("deleted")) {
            if (oldAlarms != null) {
                // Every alarm of the stored copy is cancelled, whatever the update still carries.
                for (int alarmIdx = 0, l = oldAlarms.length(); alarmIdx < l; alarmIdx++) {
                    JSONObject alarm = oldAlarms.optJSONObject(alarmIdx);
                    JSONArray notificationIds = alarm.optJSONArray("notificationIds");
                    if (notificationIds != null) {
                        for (int idx = 0, c = notificationIds.length(); idx < c; idx++) {
                            try {
                                // A notification id that cannot be read as an int is skipped, so
                                // the remaining ids still get cancelled.
                                manager.cancel(notificationIds.getInt(idx));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } else {
            // This is the alarm list the event will hold after the update; without the key it is
            // the stored list, and nothing is cancelled.
            JSONArray alarms = newEvent.has("alarms") ? newEvent.optJSONArray("alarms") : oldAlarms;
            int alarmCount = alarms == null ? 0 : alarms.length();
            int oldAlarmCount = oldAlarms == null ? 0 : oldAlarms.length();
            // For example, stored alarm ids a, b and c against an update with a and c give 3
            // greater than 2, so only b's notifications are cancelled. When the counts are equal,
            // or the update has more alarms, nothing is cancelled here.
            if (oldAlarmCount > alarmCount && oldAlarms != null) {
                ArrayList<String> alarmIds = new ArrayList<>();
                if (alarms != null) {
                    for (int alarmIdx = 0, l = alarms.length(); alarmIdx < l; alarmIdx++) {
                        JSONObject alarm = alarms.optJSONObject(alarmIdx);
                        alarmIds.add(alarm.optString("id"));
                    }
                }
                for (int alarmIdx = 0, l = oldAlarms.length(); alarmIdx < l; alarmIdx++) {
                    JSONObject alarm = oldAlarms.optJSONObject(alarmIdx);
                    // Old alarms are matched by their id string, and null entries are skipped.
                    if (alarm != null && !alarmIds.contains(alarm.optString("id"))) {
                        JSONArray notificationIds = alarm.optJSONArray("notificationIds");
                        if (notificationIds != null) {
                            for (int idx = 0, c = notificationIds.length(); idx < c; idx++) {
                                try {
                                    manager.cancel(notificationIds.getInt(idx));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current instant; plusDays(0) leaves it unchanged.
     */
    public DateTime getAlarmPeriodStart() {
        return new DateTime().plusDays(0);
    }

    /**
     * Returns 00:00 today plus four weeks. Called on a Tuesday afternoon, the window ends at 00:00
     * on the Tuesday 28 days later, so occurrences on that Tuesday fall outside it, because
     * scheduling loops require isBefore.
     */
    public MutableDateTime getAlarmPeriodEnd() {
        MutableDateTime periodEnd = new MutableDateTime();
        periodEnd.setTime(0, 0, 0, 0);
        periodEnd.addWeeks(4);
        return periodEnd;
    }

    /**
     * The order matters. allCanceled is set first, so each replayed process call schedules instead
     * of queuing again. A queued entry is removed only after it has been processed, and an entry
     * that is not valid JSON stays queued. Storing 2 as notificationId resets the highest id
     * recorded by scheduleNotification.
     */
    public void cancelAll() {
        //cancel all notification:
        parameterStorage.insert("notificationId", 2);
        parameterStorage.insert("allCanceled", true);
        NotificationScheduler.getInstance().cancelAll(manager);
        // Replays every event that process queued while a full reschedule was pending, now with
        // process_all set and as a local change.
        for (Map.Entry<String, ?> event : processStorage.getPreferences().getAll().entrySet()) {
            JSONObject jsonEvent;
            try {
                jsonEvent = new JSONObject(String.valueOf(event.getValue()));
                process(jsonEvent, true, ProcessType.LOCAL);
                processStorage.delete(event.getKey());
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Expands one alarm over the occurrences of a series. scheduledAt is the series start, or for
     * bring reminders the start minus bringPickupMins, and it is moved in place. For each freq it
     * first jumps forward by the largest whole multiple of interval that does not pass
     * currentDate. It then walks forward one interval at a time while before periodEnd and skips
     * exdates. Past occurrences that the jump leaves are handed on, and scheduleNotification drops
     * them through its future-time check.
     */
    private void scheduleAt(MutableDateTime scheduledAt, MutableDateTime currentDate, JSONObject alarm, String alarmSummary, String eventId, String freq, int interval, MutableDateTime periodEnd, ArrayList<String> exdates, boolean hasByDay, String[] byDayArr, boolean process_all) {
        switch (freq) {
            case "daily":
                // For example, with interval 3 and a start 10 days before currentDate, the diff is
                // 10 and 10/3*3 is 9. The walk therefore starts at the occurrence one day before
                // now, then goes to start+12 and so on. A start in the future gives a diff of zero
                // or less, so no jump is made.
                int someDiffDays = Days.daysBetween(scheduledAt, currentDate).getDays();
                int usefullDiffDays = someDiffDays / interval * interval;
                if (usefullDiffDays > 0) {
                    scheduledAt.addDays(usefullDiffDays);
                }
                while (scheduledAt.isBefore(periodEnd)) {
                    //first check if exdates doesnt contain scheduledAt and when not, schedule if true to continue.
                    if (!exdates.contains(scheduledAt.toString(dateFormat))) {
                        if (!scheduleNotification(alarm, scheduledAt, eventId, alarmSummary, process_all)) {
                            break;
                        }
                    }
                    scheduledAt.addDays(interval);
                }
                break;
            case "weekly":
                // seriesStart is taken before the jump, so that byDay days falling before the
                // series start in its first week can be skipped.
                DateTime seriesStart = scheduledAt.toDateTime();
                int someDiffWeeks = Weeks.weeksBetween(scheduledAt, currentDate).getWeeks();
                int usefullDiffWeeks = someDiffWeeks / interval * interval;
                if (usefullDiffWeeks > 0) {
                    scheduledAt.addWeeks(usefullDiffWeeks);
                }
                while (scheduledAt.isBefore(periodEnd)) {
                    //first check if exdates doesnt contain scheduledAt and when not, schedule if true to continue. Otherwise check again with the next interval:
                    if (hasByDay) {
                        for (String byDay : byDayArr) {
                            // Weekly rules use only plain two-letter days such as "MO". Prefixed
                            // entries like "2TU" are left to the monthly case.
                            if(byDay.length() == 2) {
                                MutableDateTime byDatePivot = scheduledAt.toMutableDateTime();
                                // setDayOfWeek stays within the Monday-to-Sunday week of
                                // scheduledAt and keeps the time of day, so the ByDay value must
                                // be a Joda day number from 1 to 7. For example, a Wednesday start
                                // with "MO,WE" gives the Monday two days earlier, which is before
                                // seriesStart in the first week and so dropped, and the Wednesday
                                // itself.
                                byDatePivot.setDayOfWeek(ByDay.valueOf(byDay).getValue());
                                if (!exdates.contains(byDatePivot.toString(dateFormat))
                                        && byDatePivot.isBefore(periodEnd) && !byDatePivot.isBefore(seriesStart)) {
                                    if (!scheduleNotification(alarm, byDatePivot, eventId, alarmSummary, process_all)) {
                                        // This break leaves only the byDay loop; the while loop
                                        // still advances a week.
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (!exdates.contains(scheduledAt.toString(dateFormat))) {
                            if (!scheduleNotification(alarm, scheduledAt, eventId, alarmSummary, process_all)) {
                                break;
                            }
                        }
                    }
                    scheduledAt.addWeeks(interval);
                }
                break;
            case "monthly":
                // Taken before the jump, so it is the series' own day of month, for example 31,
                // even after passing through shorter months.
                int monthDay = scheduledAt.getDayOfMonth();
                // Months are counted and jumped in whole multiples of interval, as in the daily
                // case.
                int someDiffMonths = Months.monthsBetween(scheduledAt, currentDate).getMonths();
                int usefullDiffMonths = someDiffMonths / interval * interval;
                if (usefullDiffMonths > 0) {
                    scheduledAt.addMonths(usefullDiffMonths);
                }
                while (scheduledAt.isBefore(periodEnd)) {
                    //first check if exdates doesnt contain scheduledAt and when not, schedule if true to continue. Otherwise check again with the next interval:
                    if (hasByDay) {
                        for (String byDay : byDayArr) {
                            // Monthly rules use only prefixed entries like "2TU" or "-1FR", and
                            // plain two-letter days are ignored here.
                            if(byDay.length() > 2) {
                                Matcher matcher = ByDayMonthPattern.matcher(byDay);
                                // The pattern is anchored at both ends, so each entry gives at
                                // most one match.
                                while (matcher.find()) {
                                    int count = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                                    // Finds that weekday in scheduledAt's month. For example,
                                    // "2TU" in a month whose 1st is a Thursday gives the 13th.
                                    DateTime byDatePivot = weekOfMonth(scheduledAt, matcher.group(2), count);
                                    MutableDateTime mutableByDate = byDatePivot.toMutableDateTime();
                                    if (!exdates.contains(mutableByDate.toString(dateFormat))
                                            && byDatePivot.isBefore(periodEnd)) {
                                        if (!scheduleNotification(alarm, mutableByDate, eventId, alarmSummary, process_all)) {
                                            // This break leaves only the match loop.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (!exdates.contains(scheduledAt.toString(dateFormat))) {
                            if (!scheduleNotification(alarm, scheduledAt, eventId, alarmSummary, process_all)) {
                                break;
                            }
                        }
                    }
                    scheduledAt.addMonths(interval);
                    // A day cut short in a shorter month comes back where the month has it.
                    scheduledAt.setDayOfMonth(Math.min(monthDay, scheduledAt.dayOfMonth().getMaximumValue()));
                }
                break;
            case "yearly":
                // Years are counted and jumped in whole multiples of interval, like the other
                // cases.
                int someDiffYears = Years.yearsBetween(scheduledAt, currentDate).getYears();
                int usefullDiffYears = someDiffYears / interval * interval;
                if (usefullDiffYears > 0) {
                    scheduledAt.addYears(usefullDiffYears);
                }
                while (scheduledAt.isBefore(periodEnd)) {
                    //first check if exdates doesnt contain scheduledAt and when not, schedule if true to continue.
                    if (!exdates.contains(scheduledAt.toString(dateFormat))) {
                        if (!scheduleNotification(alarm, scheduledAt, eventId, alarmSummary, process_all)) {
                            break;
                        }
                    }
                    scheduledAt.addYears(interval);
                }
                break;
            default:
                // One-off alarms, including events without an rrule, where freq is "". They are
                // scheduled when the start lies after currentDate, or when the alarm has an
                // absolute trigger, whose time does not depend on the start.
                if (scheduledAt.isAfter(currentDate) || alarm.has("trigger")) {
                    scheduleNotification(alarm, scheduledAt, eventId, alarmSummary, process_all);
                }
                break;
        }
    }

    /**
     * Applies a merged event. Fields missing from newEvent are taken from oldEvent, the user's
     * roles decide which times get notifications, and each alarm either keeps its notification ids
     * or is scheduled again. process_all forces scheduling; otherwise reschedule decides. The
     * event is saved at the end, and an FCM update is first merged into the stored copy.
     */
    private void process(JSONObject newEvent, JSONObject oldEvent, boolean process_all, ProcessType processType) {
        MutableDateTime currentDate = new MutableDateTime();
        boolean schedule = process_all || reschedule(newEvent, oldEvent);
        String eventId = newEvent.optString("id");
        String start = newEvent.optString("start");
        String end = newEvent.optString("end");
        String summary = newEvent.optString("summary");
        JSONObject rrule = newEvent.optJSONObject("rrule");
        JSONArray exdates = newEvent.optJSONArray("exdates");
        JSONArray alarms = newEvent.optJSONArray("alarms");
        boolean alarmsAltered = true;
        JSONArray prevAlarms = new JSONArray();
        JSONObject prevAlarmsById = new JSONObject();
        JSONArray attendees = newEvent.optJSONArray("attendees");
        boolean isAttendee = false;
        JSONArray bringAttendees = newEvent.optJSONArray("bringAttendees");
        boolean isBringAttendee = false;
        JSONArray pickupAttendees = newEvent.optJSONArray("pickupAttendees");
        boolean isPickupAttendee = false;
        int bringPickupMins = newEvent.optInt("bringPickupMins", 0);
        // Scalar fields and the rule fall back to the stored copy when the update lacks the key.
        // Attendee lists fall back when the value is missing or not an array.
        if (oldEvent != null) {
            if (!newEvent.has("start")) {
                start = oldEvent.optString("start");
            }
            if (!newEvent.has("end")) {
                end = oldEvent.optString("end");
            }
            if (!newEvent.has("summary")) {
                summary = oldEvent.optString("summary");
            }
            if (!newEvent.has("rrule")) {
                rrule = oldEvent.optJSONObject("rrule");
            }
            if (!newEvent.has("exdates")) {
                exdates = oldEvent.optJSONArray("exdates");
            }
            // optJSONArray returns the stored copy's own JSONArray. The alarm objects changed
            // below are therefore those of oldEvent.
            if (!newEvent.has("alarms")) {
                alarms = oldEvent.optJSONArray("alarms");
                alarmsAltered = false;
            }
            // Previous alarms are indexed by id so that each new alarm can find its predecessor.
            // When an id appears twice, the later alarm wins.
            prevAlarms = oldEvent.optJSONArray("alarms");
            if (prevAlarms != null) {
                for (int alarmIdx = 0, l = prevAlarms.length(); alarmIdx < l; alarmIdx++) {
                    JSONObject prevAlarm = prevAlarms.optJSONObject(alarmIdx);
                    if (prevAlarm != null) {
                        try {
                            prevAlarmsById.put(prevAlarm.optString("id"), prevAlarm);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
            if (attendees == null) {
                attendees = oldEvent.optJSONArray("attendees");
            }
            if (bringAttendees == null) {
                bringAttendees = oldEvent.optJSONArray("bringAttendees");
            }
            if (pickupAttendees == null) {
                pickupAttendees = oldEvent.optJSONArray("pickupAttendees");
            }
            // A 0 in the update cannot be told apart from an absent key, so the stored value is
            // used in both cases.
            if (bringPickupMins == 0) {
                bringPickupMins = oldEvent.optInt("bringPickupMins");
            }
        }

        //is attendee:
        if (attendees != null) {
            // Attendance is matched by user id against loggedUserId. When that id is null, equals
            // returns false for every user.
            for (int attendeeIdx = 0, l = attendees.length(); attendeeIdx < l; attendeeIdx++) {
                JSONObject attendee = attendees.optJSONObject(attendeeIdx);
                if (attendee != null) {
                    JSONObject user = attendee.optJSONObject("user");
                    if (user != null) {
                        String userId = user.optString("id");
                        if (userId.equals(loggedUserId)) {
                            isAttendee = true;
                            break;
                        }
                    }
                }
            }
        }
        // A user not listed in person still counts on a whole-group event when the owner group in
        // groupStorage lists them. isWholeGroup and ownerGroupId fall back to the stored copy when
        // the update lacks them.
        if (!isAttendee) {
            boolean isWholeGroup = false;
            if (newEvent.has("isWholeGroup")) {
                isWholeGroup = newEvent.optBoolean("isWholeGroup");
            } else if (oldEvent != null) {
                isWholeGroup = oldEvent.optBoolean("isWholeGroup");
            }
            if (isWholeGroup) {
                String eventGroupId = newEvent.optString("ownerGroupId");
                if (eventGroupId.isEmpty() && oldEvent != null) {
                    eventGroupId = oldEvent.optString("ownerGroupId");
                }
                if (!eventGroupId.isEmpty()) {
                    JSONObject eventGroup = groupStorage.get(eventGroupId);
                    if (eventGroup != null) {
                        JSONArray groupUsers = eventGroup.optJSONArray("users");
                        if (groupUsers != null) {
                            for (int userIdx = 0, l = groupUsers.length(); userIdx < l; userIdx++) {
                                String userId = groupUsers.optString(userIdx);
                                // Each comparison overwrites isAttendee, so the break on the first
                                // match is what keeps it true.
                                isAttendee = userId.equals(loggedUserId);
                                if (isAttendee) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Bring and pickup roles are checked independently of attendance, so one user can get up
        // to three notification times for each alarm occurrence.
        if (bringAttendees != null) {
            for (int attendeeIdx = 0, l = bringAttendees.length(); attendeeIdx < l; attendeeIdx++) {
                JSONObject attendee = bringAttendees.optJSONObject(attendeeIdx);
                if (attendee != null) {
                    JSONObject user = attendee.optJSONObject("user");
                    if (user != null) {
                        String userId = user.optString("id");
                        if (userId.equals(loggedUserId)) {
                            isBringAttendee = true;
                            break;
                        }
                    }
                }
            }
        }
        if (pickupAttendees != null) {
            for (int attendeeIdx = 0, l = pickupAttendees.length(); attendeeIdx < l; attendeeIdx++) {
                JSONObject attendee = pickupAttendees.optJSONObject(attendeeIdx);
                if (attendee != null) {
                    JSONObject user = attendee.optJSONObject("user");
                    if (user != null) {
                        String userId = user.optString("id");
                        if (userId.equals(loggedUserId)) {
                            isPickupAttendee = true;
                            break;
                        }
                    }
                }
            }
        }

        ArrayList<String> exdatesArr = new ArrayList<>();
        MutableDateTime periodEnd = getAlarmPeriodEnd();
        String freq = "";
        int interval = 0;
        String[] byDayArr = null;
        boolean hasByDay = false;
        // Without an rrule, freq stays "" and scheduleAt takes its one-off path. exdates are not
        // collected in that case.
        if (rrule != null) {
            freq = rrule.optString("freq");
            interval = rrule.optInt("interval");
            // optInt gives 0 for a missing or non-numeric interval, which is then read as every
            // period.
            if (interval == 0) {
                interval = 1;
            }
            if (rrule.has("until")) {
                String until = rrule.optString("until");
                // optString turns a JSON null into the text "null", so that text is treated like
                // an empty value.
                if (!until.isEmpty() && !until.equals("null")) {
                    MutableDateTime untilDate = parseMutableDateTime(until);
                    // One day is added so that occurrences on the until day itself stay before
                    // periodEnd. An until at 00:00 on some day ends the window at 00:00 on the
                    // next day. periodEnd takes this value only when it is earlier than the
                    // four-week end.
                    untilDate.addDays(1);
                    if (periodEnd.isAfter(untilDate)) {
                        periodEnd = untilDate;
                    }
                }
            }
            if (rrule.has("byDay")) {
                String byDay = rrule.optString("byDay");
                if (!byDay.isEmpty() && !byDay.equals("null")) {
                    // For example, "MO,WE" becomes two entries. Weekly rules use the two-letter
                    // entries and monthly rules the prefixed ones.
                    byDayArr = byDay.split(",");
                    hasByDay = byDayArr.length > 0;
                }
            }
            if (exdates != null) {
                int count = exdates.length();
                for (int idx = 0; idx < count; idx++) {
                    // Exdates are kept as strings and matched against occurrence dates in
                    // yyyy-MM-dd form, so only exdates written exactly that way exclude anything.
                    exdatesArr.add(exdates.optString(idx));
                }
            }
        }

        if (alarms != null) {
            for (int alarmIdx = 0, l = alarms.length(); alarmIdx < l; alarmIdx++) {
                JSONObject alarm = alarms.optJSONObject(alarmIdx);
                if (alarm != null) {
                    JSONObject prevAlarm = prevAlarmsById.optJSONObject(alarm.optString("id"));
                    // altered is false only when no reschedule is forced, the alarm existed before
                    // under the same id, and its six trigger fields all match. Every other case
                    // schedules the alarm again.
                    boolean altered = !(
                            !schedule
                                    && prevAlarm != null
                                    && prevAlarm.optInt("triggerSecsBefore", 0) == alarm.optInt("triggerSecsBefore", 0)
                                    && prevAlarm.optString("trigger", "").equals(alarm.optString("trigger", ""))
                                    && prevAlarm.optString("triggerDayBefore", "").equals(alarm.optString("triggerDayBefore", ""))
                                    && prevAlarm.optString("triggerTime", "").equals(alarm.optString("triggerTime", ""))
                                    && prevAlarm.optString("daysBefore", "").equals(alarm.optString("daysBefore", ""))
                                    && prevAlarm.optString("triggerThisDay", "").equals(alarm.optString("triggerThisDay", ""))
                    );
                    // cancelAll has already cancelled everything, so stale ids are dropped rather
                    // than reused.
                    if (process_all) {//full reschedule
                        alarm.remove("notificationIds");
                    } else if (prevAlarm != null) {//when exists
                        JSONArray notificationIds = prevAlarm.optJSONArray("notificationIds");
                        if (notificationIds != null) {
                            try {
                                if (!altered) {// unchanged alarm keeps its notifications
                                    alarm.put("notificationIds", notificationIds);
                                } else {// these get reused or cancelled when rescheduling
                                    alarm.put("_notificationIds", notificationIds);
                                    alarm.remove("notificationIds");
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                    // Each call parses a new start date, because scheduleAt moves the date it is
                    // given in place.
                    if (altered) {
                        if (isAttendee) {
                            MutableDateTime summaryDate = parseMutableDateTime(start);
                            scheduleAt(summaryDate, currentDate, alarm, summary, eventId, freq, interval, periodEnd, exdatesArr, hasByDay, byDayArr, process_all);
                        }
                        // Bring reminders use the start moved back by bringPickupMins, so a start
                        // at 08:30 with 15 gives 08:15. Pickup reminders use the end unchanged.
                        // Both need bringPickupMins above 0.
                        if (bringPickupMins > 0) {
                            if (isBringAttendee) {
                                MutableDateTime summaryDate = parseMutableDateTime(start);
                                summaryDate.addMinutes(bringPickupMins * -1);
                                scheduleAt(summaryDate, currentDate, alarm, bringSummary + summary, eventId, freq, interval, periodEnd, exdatesArr, hasByDay, byDayArr, process_all);
                            }
                            if (isPickupAttendee) {
                                MutableDateTime summaryDate = parseMutableDateTime(end);
                                scheduleAt(summaryDate, currentDate, alarm, pickupSummary + summary, eventId, freq, interval, periodEnd, exdatesArr, hasByDay, byDayArr, process_all);
                            }
                        }
                        //cancel replaced notification:
                        JSONArray notificationIds = alarm.optJSONArray("_notificationIds");
                        // Ids that scheduleNotification reused were already taken out of
                        // _notificationIds, so only the leftovers are cancelled. For example,
                        // three old ids and two new future occurrences leave one id to cancel.
                        if (notificationIds != null) {
                            for (int idx = 0, c = notificationIds.length(); idx < c; idx++) {
                                try {
                                    manager.cancel(notificationIds.getInt(idx));
                                } catch (Exception ignored) {
                                }
                            }
                            alarm.remove("_notificationIds");
                        }
                        try {
                            // Writes the updated alarm object back at its own index.
                            alarms.put(alarmIdx, alarm);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
            // Saves the alarms with their new ids straight away; the merge below saves the event
            // again.
            try {
                newEvent.put("alarms", alarms);
                //save the new notificationIds
                eventStorage.insert(newEvent);
            } catch (JSONException ignored) {
            }
        }

        // An FCM update may carry only the changed keys, so they are copied onto the stored copy
        // and that copy is saved. For other sources, newEvent with its updated alarms replaces the
        // stored event.
        if (oldEvent != null && processType == ProcessType.FCM) {
            Iterator<String> iterator = newEvent.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    oldEvent.put(key, newEvent.get(key));
                } catch (JSONException ignored) {
                }
            }
            eventStorage.insert(oldEvent);
        } else {
            eventStorage.insert(newEvent);
        }

    }

    /**
     * Computes the notification time for one occurrence and schedules it. The first rule present
     * wins, in this order: triggerSecsBefore, trigger, triggerTime with daysBefore,
     * triggerDayBefore, then triggerThisDay. A rule whose value fails to parse is passed over and
     * the next one is tried. Nothing is scheduled unless a rule applied and the time is after now.
     * Each path returns true, and rescheduled selects buffered scheduling and lastNotificationDate
     * tracking.
     */
    private boolean scheduleNotification(JSONObject alarm, MutableDateTime startDate, String eventId, String alarmSummary, boolean rescheduled) {
        MutableDateTime schedule = startDate.toMutableDateTime();//dont schedule the same object!

        boolean skip = false;
        try {
            if (alarm.has("triggerSecsBefore")) {
                // The seconds are multiplied as a long, because int arithmetic would overflow from
                // about 2,147,484 seconds up. A start at 10:00 with 900 gives 09:45.
                schedule = parseMutableDateTime(startDate.getMillis() - alarm.getInt("triggerSecsBefore") * 1000L);
                skip = true;
            }
        } catch (Exception ignored) {
        }
        try {
            if (!skip && alarm.has("trigger")) {
                // An absolute trigger is parsed on its own and does not depend on startDate.
                schedule = parseMutableDateTime(alarm.optString("trigger"));
                skip = true;
            }
        } catch (Exception ignored) {
        }
        try {
            if (!skip && alarm.has("triggerTime")) {
                // The date is copied again before it is moved, so startDate stays as it is for
                // formatSummary.
                schedule = schedule.toMutableDateTime();

                // For example, daysBefore 2 with "08:30" on an occurrence at 14:00 gives 08:30 two
                // days earlier. A missing daysBefore reads as 0, which means the same day.
                schedule.addDays(-alarm.optInt("daysBefore"));
                String[] triggerTime = alarm.optString("triggerTime").split(":");
                schedule.setTime(Integer.parseInt(triggerTime[0]), Integer.parseInt(triggerTime[1]), 0, 0);
                skip = true;
            }
        } catch (Exception ignored) {
        }
        try {
            if (!skip && alarm.has("triggerDayBefore")) {
                schedule = schedule.toMutableDateTime();

                // For example, "19:00" gives 19:00 on the evening before the occurrence.
                schedule.addDays(-1);
                String[] triggerDayBefore = alarm.optString("triggerDayBefore").split(":");
                schedule.setTime(Integer.parseInt(triggerDayBefore[0]), Integer.parseInt(triggerDayBefore[1]), 0, 0);
                skip = true;
            }
        } catch (Exception ignored) {
        }
        try {
            if (!skip && alarm.has("triggerThisDay")) {
                String[] triggerThisDay = alarm.optString("triggerThisDay").split(":");
                schedule = schedule.toMutableDateTime();

                // Keeps the occurrence's day and replaces only the time, for example "07:00".
                schedule.setTime(Integer.parseInt(triggerThisDay[0]), Integer.parseInt(triggerThisDay[1]), 0, 0);
                skip = true;
            }
        } catch (Exception ignored) {
        }
        // skip is true only when some rule applied, so an alarm without any trigger key schedules
        // nothing.
        if (schedule.isAfterNow() && skip) {

            //reuse an id of a replaced notification instead of generating a new one
            int notificationId = -1;
            // Reuse takes the first id left in _notificationIds and removes it, and drops the key
            // once the list is empty.
            JSONArray unusedNotificationIds = alarm.optJSONArray("_notificationIds");
            if (unusedNotificationIds != null && unusedNotificationIds.length() > 0) {
                try {
                    notificationId = unusedNotificationIds.getInt(0);
                    unusedNotificationIds.remove(0);
                    if (unusedNotificationIds.length() <= 0) {
                        alarm.remove("_notificationIds");
                    } else {
                        alarm.put("_notificationIds", unusedNotificationIds);
                    }
                } catch (JSONException ignored) {
                }
            }

            JSONArray notificationIds = alarm.optJSONArray("notificationIds");
            if (notificationIds == null) {
                notificationIds = new JSONArray();

            }
            // -1 means there was no id to reuse, so a new one comes from NotificationScheduler.
            int usedNotificationId = notificationId == -1 ? NotificationScheduler.getInstance().generateNotificationId() : notificationId;
            // Ids pile up on the alarm across occurrences and roles. That lets cancel and process
            // find all of them later.
            notificationIds.put(usedNotificationId);
            try {
                alarm.put("notificationIds", notificationIds);
            } catch (JSONException ignored) {
            }
            // The text shows the occurrence date startDate, not the alarm time.
            addNotification(usedNotificationId, formatSummary(alarmSummary, startDate), schedule, eventId, rescheduled);

            // Keeps the highest id used, which the constructor later hands to
            // NotificationScheduler.
            if (usedNotificationId > parameterStorage.getInt("notificationId")) {
                parameterStorage.insert("notificationId", usedNotificationId);
            }
        }
        return true;
    }

    /**
     * Builds the option JSON for the local-notification plugin and schedules it.
     * reschedule_notification selects the silent channel without sound, which
     * scheduleNextReschedule uses; otherwise the reminders channel with sound and foreground is
     * used. buffer sends the request through NotificationScheduler.add instead of Manager.schedule
     * with TriggerReceiver. Any failure is logged with the event id, time and notification id.
     */
    private void schedule(int notificationId, String summary, MutableDateTime schedule, String eventId, boolean reschedule_notification, boolean buffer) {
        try {

            JSONObject notification = new JSONObject();
            notification.put("id", notificationId);
            notification.put("text", summary);
            notification.put("badge", 0);
            notification.put("vibrate", false);
            JSONObject trigger = new JSONObject();
            trigger.put("type", "calendar");
            // The trigger is a fixed instant given in epoch milliseconds.
            trigger.put("at", schedule.getMillis());
            notification.put("trigger", trigger);

            // An empty event id, as scheduleNextReschedule passes, leaves out the data object.
            if (!eventId.isEmpty()) {
                JSONObject dataObject = new JSONObject();
                dataObject.put("eventId", eventId);
                notification.put("data", dataObject);
            }
            if (reschedule_notification) {
                notification.put("sound", false);
                notification.put("channel","silent");
            } else {
                notification.put("sound", true);
                notification.put("foreground",true);
                notification.put("channel","reminders");
            }
            // Define action buttons
            JSONObject snooze10m = new JSONObject();
            // Action ids are fixed strings; only their titles are translated.
            snooze10m.put("id", "snooze_10m");
            snooze10m.put("title", snooze10MText);
            JSONObject snooze1h = new JSONObject();
            snooze1h.put("id", "snooze_1h");
            snooze1h.put("title", snooze1HText);
            JSONObject snooze1d = new JSONObject();
            snooze1d.put("id", "snooze_1d");
            snooze1d.put("title", snooze1DText);

            // Add actions to the notification
            JSONArray actions = new JSONArray();
            actions.put(snooze10m);
            actions.put(snooze1h);
            actions.put(snooze1d);
            notification.put("actions", actions);


            notification.put("alarmVolume", -1);
            notification.put("attachments", new JSONArray());
            notification.put("autoLaunch", false);
            notification.put("autoClear", true);
            notification.put("clock", true);
            notification.put("defaults", 0);
            notification.put("groupSummary", false);
            notification.put("launch", true);
            notification.put("led", true);
            notification.put("lockscreen", true);
            notification.put("number", 0);
            notification.put("priority", 2);
            JSONObject progressBar = new JSONObject();
            progressBar.put("enabled", false);
            progressBar.put("value", 0);
            progressBar.put("maxValue", 100);
            progressBar.put("indeterminate", false);
            notification.put("progressBar", progressBar);
            notification.put("resetDelay", 5);
            notification.put("silent", false);
            notification.put("smallIcon", "res://notification_icon.png");
            notification.put("timeoutAfter", false);
            notification.put("title", "");
            notification.put("wakeup", true);
            notification.put("fullScreenIntent", false);

            // Metadata
            JSONObject meta = new JSONObject();
            meta.put("plugin", "cordova-plugin-local-notification");
            meta.put("value", "0.10.0");
            notification.put("meta", meta);


            // Wraps the JSON in the plugin's Options and Request types, which both scheduling
            // paths take.
            Options options = new Options(notification);
            Request request = new Request(options);
            if (buffer) {
                NotificationScheduler.getInstance().add(request, manager);
            } else {
                manager.schedule(request, TriggerReceiver.class);
            }
        } catch (Exception ex) {
            logException("eventId: " + eventId + " at: " + schedule.toString() + " id: " + notificationId, ex);
        }
    }

    /**
     * Schedules a reminder that plays sound. When rescheduled is set, it schedules through the
     * buffer and records the latest scheduled time in lastNotificationDate. A stored value that is
     * absent or cannot be parsed is overwritten; scheduleNextReschedule reads this value later.
     */
    private void addNotification(int notificationId, String summary, MutableDateTime schedule, String eventId, boolean rescheduled) {
        schedule(notificationId, summary, schedule, eventId, false, rescheduled);
        if (rescheduled) {
            String lastDate = parameterStorage.getString("lastNotificationDate");
            if (lastDate != null) {
                try {
                    if (schedule.isAfter(parseDateTime(lastDate))) {
                        parameterStorage.insert("lastNotificationDate", schedule.toString());
                    }
                } catch (Exception ignored) {
                    parameterStorage.insert("lastNotificationDate", schedule.toString());
                }
            } else {
                parameterStorage.insert("lastNotificationDate", schedule.toString());
            }
        }
    }

    /**
     * Prefixes the summary with a localised short date. The first character is upper-cased, dots
     * become spaces (for "de" the first dot is kept), and each character after whitespace is
     * upper-cased. For example, "abc. 5 xyz. 14:30" becomes "Abc  5 Xyz  14:30", or "Abc. 5 Xyz
     * 14:30" with "de".
     */
    private String formatSummary(String summary, MutableDateTime date) {
        // This default differs in case from the constructor's, and the "EN" and "de" checks below
        // are case-sensitive.
        String lang_code = parameterStorage.getString("LANG_CODE", "NL");
        StringBuilder pattern = new StringBuilder("E d MMM");
        // A time is added unless it is exactly 00:00, so all-day starts at midnight show only the
        // date.
        if (!(date.getHourOfDay() == 0 && date.getMinuteOfHour() == 0)) {
            pattern.append(" HH:mm");
        }
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern(pattern.toString());
        // The country is "US" for "EN" and otherwise the code upper-cased, so "nl" gives nl_NL and
        // "de" gives de_DE.
        dateFormat = dateFormat.withLocale(new Locale(lang_code, lang_code.equals("EN") ? "US" : lang_code.toUpperCase()));
        String dateStr = date.toString(dateFormat);
        char[] arr = dateStr.toCharArray();
        arr[0] = Character.toUpperCase(arr[0]);
        boolean firstDotSeen = false;
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] == '.') {
                if (firstDotSeen || !lang_code.equals("de")) {
                    arr[i] = ' ';
                }
                firstDotSeen = true;
            }
            // This check runs after arr[i] may have changed and looks at arr[i-1] as already
            // rewritten. A dot turned into a space therefore capitalises the character after it.
            if (Character.isWhitespace(arr[i - 1])) {
                arr[i] = Character.toUpperCase(arr[i]);
            }
        }
        dateStr = new String(arr);
        dateStr += ": " + summary;
        return dateStr;
    }

    /**
     * Returns the offset-th given weekday in date's month, keeping date's time of day; an offset
     * of -1 gives the last such weekday. The ByDay value must be a Joda day number, because
     * withDayOfWeek moves within the Monday-to-Sunday week.
     */
    public DateTime weekOfMonth(MutableDateTime date, String byDay, int offset) {
        int dayOfWeek = ByDay.valueOf(byDay).getValue();
        if (offset == -1) {
            DateTime monthLastDay = date.toDateTime().dayOfMonth().withMaximumValue();
            int lastDayWeekday = monthLastDay.getDayOfWeek();
            // the last day itself counts when it already falls on the wanted weekday
            if (lastDayWeekday < dayOfWeek) {
                // For example, when the month ends on a Wednesday (3) and Friday (5) is wanted, 3
                // < 5, so the date goes back one week to the Friday before the month's end.
                monthLastDay = monthLastDay.minusWeeks(1);
            }
            return monthLastDay.withDayOfWeek(dayOfWeek);
        } else {
            DateTime monthFirst = date.toDateTime().withDayOfMonth(1);
            int firstDayweekday = monthFirst.getDayOfWeek();
            // When the 1st's weekday is not later than the wanted one, the first match lies in the
            // 1st's own week, so offset-1 weeks are added; otherwise offset weeks are added. For
            // example, with the 1st on a Wednesday and the 2nd Monday wanted, 3 > 1, so two weeks
            // are added, reaching Wednesday the 15th, and the Monday of that week is the 13th.
            int weeksToAdd = firstDayweekday <= dayOfWeek ? offset - 1 : offset;
            DateTime week = monthFirst.plusWeeks(weeksToAdd);
            return week.withDayOfWeek(dayOfWeek);
        }
    }

    /**
     * Loads one event from the server by id and processes it as SYNC. An unknown event is
     * therefore stored and processed instead of being fetched again. Any failure is ignored, and
     * the event stays unknown until another message arrives.
     */
    private void fetch(String eventId) {
        try {
            String authentication_token = parameterStorage.getString("TOKEN");
            String apiEndPoint = parameterStorage.getString("API_ENDPOINT", "https://app.calendar.example/b");
            URL url = new URL(apiEndPoint + "/json/event/get/" + eventId + "?authentication_token=" + authentication_token);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // The event id goes both in the path and in an id request header.
            connection.setRequestProperty("id", eventId);

            InputStream inputStream = connection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine;
            StringBuilder response = new StringBuilder();

            // Lines are joined without separators, which the JSON parse does not need.
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
            }

            JSONObject responseData = new JSONObject(response.toString());
            if (responseData.has("event")) {
                JSONObject event = responseData.optJSONObject("event");
                if (event != null) {
                    process(event, false, ProcessType.SYNC);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every stored event whose calendarId matches, skipping entries that are not valid
     * JSON. It removes stored copies only.
     */
    private void deleteICSEvents(String calendarId) {
        for (Map.Entry<String, ?> event : eventStorage.getPreferences().getAll().entrySet()) {
            JSONObject jsonEvent;
            try {
                jsonEvent = new JSONObject(String.valueOf(event.getValue()));
                if (calendarId.equals(jsonEvent.optString("calendarId"))) {
                    eventStorage.delete(event.getKey());
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Applies a calendar subscription. A deletion drops its events and settings, but only if the
     * calendar is known. Otherwise the group list is worked out, and an active calendar with at
     * least one group is downloaded. Anything else clears the calendar's events and stores the
     * settings.
     */
    public void processICS(JSONObject calData) {
        String calendarId = calData.optString("id");
        if (calData.optBoolean("deleted")) {
            if (icsStorage.has(calendarId)) {
                deleteICSEvents(calendarId);
                icsStorage.delete(calendarId);
            }
        } else {
            boolean fetch = false;
            // Changes are applied to the stored group list. For example, stored g1 and g2, added
            // g3 and g1, and removed g2 give g1 and g3, since duplicates are not added twice.
            if (calData.has("addedGroups") || calData.has("removedGroups")) {
                ArrayList<String> oldGroups = new ArrayList<>();
                JSONObject icsData = icsStorage.get(calendarId);
                if (icsData != null) {
                    if (icsData.has("groups")) {
                        JSONArray oldGroupsArr = icsData.optJSONArray("groups");
                        if (oldGroupsArr != null) {
                            for (int idx = 0, l = oldGroupsArr.length(); idx < l; idx++) {
                                String oldGroup = oldGroupsArr.optString(idx);
                                if (!oldGroup.isEmpty()) {
                                    oldGroups.add(oldGroup);
                                }
                            }
                        }
                    }
                }
                if (calData.has("addedGroups")) {
                    JSONArray addedGroups = calData.optJSONArray("addedGroups");
                    if (addedGroups != null) {
                        for (int idx = 0, l = addedGroups.length(); idx < l; idx++) {
                            String addedGroup = addedGroups.optString(idx);
                            if (!addedGroup.isEmpty()) {
                                if (!oldGroups.contains(addedGroup)) {
                                    oldGroups.add(addedGroup);
                                }
                            }
                        }
                    }
                    // The delta keys are removed so that the stored settings hold only the
                    // resulting groups list.
                    calData.remove("addedGroups");
                }
                if (calData.has("removedGroups")) {
                    JSONArray removedGroups = calData.optJSONArray("removedGroups");
                    if (removedGroups != null) {
                        for (int idx = 0, l = removedGroups.length(); idx < l; idx++) {
                            String removedGroup = removedGroups.optString(idx);
                            if (!removedGroup.isEmpty()) {
                                oldGroups.remove(removedGroup);
                            }
                        }
                    }
                    calData.remove("removedGroups");
                }
                try {
                    JSONArray arr = new JSONArray(oldGroups);
                    calData.put("groups", arr);
                    if(oldGroups.size() > 0) {
                        fetch = true;
                    }
                } catch (JSONException ignored) {
                }
            }else{
                // Without group changes, the groups sent in calData decide whether the calendar is
                // fetched.
                JSONArray oldGroupsArr = calData.optJSONArray("groups");
                if (oldGroupsArr != null) {
                    if (oldGroupsArr.length() > 0) {
                        fetch = true;
                    }
                }
            }
            // An inactive calendar, or one without groups, loses its events, but its settings are
            // kept so that a later change can fetch them again.
            if (calData.optBoolean("active") && fetch) {
                fetchICS(calData);
            } else {
                deleteICSEvents(calendarId);
                icsStorage.insert(calData);
            }
        }
    }

    /**
     * Downloads and parses an iCalendar feed, replaces the calendar's stored events with one event
     * per VEVENT, and stores the settings with the raw content and the event list. On any failure
     * the calendar's events are removed and the settings are stored with empty content and no
     * events.
     */
    private void fetchICS(JSONObject calData) {
        String calendarId = calData.optString("id");
        String responseData = "";
        try {
            URL url = new URL(calData.optString("url"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // One Location target is followed with a new connection. The timeouts below apply to
            // the connection that is read.
            String location = connection.getHeaderField("Location");
            if (location != null) {
                connection = (HttpURLConnection) new URL(location).openConnection();
            }

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            InputStream inputStream = connection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine;
            StringBuilder response = new StringBuilder();

            while ((inputLine = reader.readLine()) != null) {
                // CRLF is appended again because readLine strips line endings, and iCalendar lines
                // end in CRLF.
                response.append(inputLine).append("\r\n");
            }
            responseData = response.toString();
            CalendarBuilder builder = new CalendarBuilder();
            StringReader input = new StringReader(responseData);

            Calendar calendar = builder.build(input);
            // Only VEVENT components are returned, which the cast to VEvent below relies on.
            ComponentList components = calendar.getComponents("VEVENT");

            ArrayList<String> exEventIds = new ArrayList<>();
            if(calData.has("exEventIds")){
                JSONArray exEventIdsArr = calData.optJSONArray("exEventIds");
                if(exEventIdsArr != null) {
                    for (int idx = 0, l = exEventIdsArr.length(); idx < l; idx++) {
                        String exEventId = exEventIdsArr.optString(idx);
                        exEventIds.add(exEventId);
                    }
                }
            }

            JSONArray sGroups = new JSONArray();
            JSONArray sGroupIds = calData.optJSONArray("groups");
            if (sGroupIds != null) {
                for (int idx = 0, l = sGroupIds.length(); idx < l; idx++) {
                    JSONObject sGroup = new JSONObject();
                    sGroup.put("id", sGroupIds.optString(idx));
                    sGroups.put(sGroup);
                }
            }
            String color = "";
            if (calData.has("color")) {
                color = calData.optString("color");
            }
            String icon = "";
            if (calData.has("icon")) {
                icon = calData.optString("icon");
            }
            // Old events are deleted only after download and parsing have succeeded; a failure
            // deletes them in the catch instead.
            deleteICSEvents(calendarId);
            JSONArray eventsArr = new JSONArray();
            for (VEvent event : (Iterable<VEvent>) components) {
                // UIDs that processExEvent put into exEventIds are skipped.
                if(exEventIds.contains(event.getUid().getValue()))continue;

                JSONObject jsonevent = new JSONObject();
                // The calendar id is prefixed so that UIDs from different feeds stay apart in
                // eventStorage.
                jsonevent.put("id", calendarId + "_" + event.getUid().getValue());
                Summary summary = event.getSummary();
                jsonevent.put("summary", summary != null ? summary.getValue() : "");

                Date startDate = event.getStartDate().getDate();
                MutableDateTime startTime = parseMutableDateTime(startDate);
                // A DATE value, as used for all-day events, gets midnight; a DateTime value keeps
                // its time.
                if(!(startDate instanceof net.fortuna.ical4j.model.DateTime)) {
                    startTime.setTime(0, 0, 0, 0);
                }
                jsonevent.put("start", startTime.toString(format));
                Date endDate = event.getEndDate().getDate();
                MutableDateTime endTime = parseMutableDateTime(endDate);
                if(!(endDate instanceof net.fortuna.ical4j.model.DateTime)) {
                    endTime.setTime(0, 0, 0, 0);
                }
                jsonevent.put("end", endTime.toString(format));
                Description description = event.getDescription();
                if (description != null) {
                    jsonevent.put("description", description.getValue());
                }
                jsonevent.put("isWholeGroup", true);
                jsonevent.put("calendarId", calendarId);
                jsonevent.put("sGroups", sGroups);
                jsonevent.put("attendees", new JSONArray());
                jsonevent.put("isICSEvent", true);
                jsonevent.put("isGeneralEvent", true);
                if (!color.isEmpty()) {
                    jsonevent.put("color", color);
                }
                if (!icon.isEmpty()) {
                    jsonevent.put("icon", icon);
                }
                RRule rrule = (RRule) event.getProperty(Property.RRULE);
                if (rrule != null) {
                    Recur recur = rrule.getRecur();
                    JSONObject jsonRrule = new JSONObject();
                    // Lower-cased so that it matches scheduleAt's cases, so WEEKLY becomes weekly.
                    jsonRrule.put("freq", recur.getFrequency().toLowerCase(Locale.ROOT));
                    int interval = recur.getInterval();
                    // An interval below 1 is stored as 1.
                    if(interval < 1){
                        interval = 1;
                    }
                    jsonRrule.put("interval",interval);
                    WeekDayList byDayList = recur.getDayList();
                    if(byDayList.size() > 0) {
                        // Stored as the list's text form, which process splits on commas.
                        jsonRrule.put("byDay", byDayList.toString());
                    }
                    //until
                    if (recur.getUntil() != null) {
                        jsonRrule.put("until", parseDateTime(recur.getUntil()).toString(dateFormat));
                    }
                    //count
                    if (recur.getCount() > 0) {
                        //emulate until here
                        int count = recur.getCount();
                        // Without byDay, for example weekly COUNT 5 every 2 weeks gives (5-1)*2 =
                        // 8, so the last occurrence is 8 weeks after the start.
                        int usefullDiff = (count - 1) * interval;
                        MutableDateTime untilDate = startTime.toMutableDateTime();
                        //with byDay, the last byDay of the final period is used as until:
                        if(byDayList.size() > 0){
                            // fits is 1 only when count divides evenly by the number of days.
                            // COUNT 6 on MO,WE gives 3 full weeks with fits 1, so until moves 2
                            // weeks. COUNT 5 gives 2.5, fits 0, and also 2 weeks.
                            int fits = (double)count / byDayList.size() > count / byDayList.size() ? 0 : 1;
                            usefullDiff = (count / byDayList.size() - fits) * interval;
                        }
                        String freq = recur.getFrequency();
                        switch (freq) {
                            case "DAILY":
                                untilDate.addDays(usefullDiff);
                                break;
                            case "WEEKLY":
                                untilDate.addWeeks(usefullDiff);
                                break;
                            case "MONTHLY":
                                untilDate.addMonths(usefullDiff);
                                break;
                            case "YEARLY":
                                untilDate.addYears(usefullDiff);
                                break;
                        }
                        //then check for byDay:
                        if (byDayList.size() > 0) {
                            int byDayCount = count / byDayList.size();
                            // The remainder limits the scan to the first totalCalls days; a
                            // remainder of 0 scans them all. With a Monday start on MO,WE, COUNT 5
                            // (remainder 1) ends on that week's Monday. COUNT 6 (remainder 0) ends
                            // on its Wednesday.
                            int totalCalls = recur.getCount() - byDayCount * byDayList.size();
                            int idx = 1;
                            MutableDateTime startDate2 = untilDate.toMutableDateTime();//dont change untilDate here
                            for (WeekDay byDay : (Iterable<WeekDay>) byDayList) {
                                String byDayName = byDay.getDay();
                                MutableDateTime untilDate2 = null;
                                if (byDay.getOffset() > 0) {

                                    // Prefixed days such as "2TU" are placed in their month by
                                    // weekOfMonth.
                                    DateTime w = weekOfMonth(startDate2, byDayName, byDay.getOffset());
                                    untilDate2 = w.toMutableDateTime();
                                } else {
                                    untilDate2 = startDate2.toMutableDateTime();
                                    untilDate2.setDayOfWeek(ByDay.valueOf(byDayName).getValue());
                                }
                                if (untilDate2 != null) {
                                    // The latest candidate becomes the until date, and earlier
                                    // ones leave it unchanged.
                                    if (untilDate2.isAfter(untilDate)) {
                                        untilDate = untilDate2;
                                    }
                                }
                                if (idx == totalCalls) {
                                    break;
                                }
                                idx++;
                            }
                        }
                        jsonRrule.put("until", untilDate.toString(dateFormat));
                    }
                    jsonevent.put("rrule", jsonRrule);
                }
                eventStorage.insert(jsonevent);
                eventsArr.put(jsonevent);
            }
            calData.put("id", calendarId);
            calData.put("events", eventsArr);
            // The raw feed is kept with the settings together with the generated events.
            calData.put("content", responseData);
        } catch (Exception ignored) {
            deleteICSEvents(calendarId);
            try {
                calData.put("id", calendarId);
                calData.put("events", new JSONArray());
                calData.put("content", "");
            } catch (JSONException ignored2) {
            }
        }
        icsStorage.insert(calData);
    }

    /**
     * Adds an event UID to its calendar's exEventIds without duplicates and runs processICS on the
     * stored settings. Those settings hold no group deltas, so the stored groups decide whether
     * the feed is fetched again, and fetchICS then skips the excluded UID. Nothing happens for an
     * unknown calendar.
     */
    public void processExEvent(JSONObject calData) {
        try {
            String eventId = calData.optString("id");
            String calendarId = calData.optString("calendarId");
            JSONObject icsData = icsStorage.get(calendarId);
            if(icsData != null) {
                ArrayList<String> exEventIds = new ArrayList<>();
                JSONArray exEventIdsArr = icsData.optJSONArray("exEventIds");
                if (exEventIdsArr == null) {
                    exEventIdsArr = new JSONArray();
                }else{
                    int idx = 0;
                    for (int l = exEventIdsArr.length(); idx < l; idx++) {
                        exEventIds.add(exEventIdsArr.optString(idx));
                    }
                }
                if(!exEventIds.contains(eventId)){
                    exEventIdsArr.put(eventId);
                }
                icsData.put("exEventIds",exEventIdsArr);
                processICS(icsData);
            }
        } catch (JSONException ignored) {
        }

    }

    /**
     * Schedules a silent marker notification with id 111111, empty text and no event data, two
     * days before lastNotificationDate, without buffering. Failures are logged.
     */
    public void scheduleNextReschedule() {
        try {
            MutableDateTime schedule = parseMutableDateTime(parameterStorage.getString("lastNotificationDate"));
            schedule.addDays(-2);
            schedule(111111, "", schedule, "", true,false);
        } catch (Exception ex) {
            logException("scheduling next reschedule failed", ex);
        }
    }

    /**
     * Cancels everything, reprocesses each stored event as a full local reschedule, then sets the
     * marker notification. The marker uses the lastNotificationDate that addNotification updated
     * during the pass.
     */
    public void rescheduleAll() {
        //cancel all notification:
        cancelAll();
        for (Map.Entry<String, ?> event : eventStorage.getPreferences().getAll().entrySet()) {
            JSONObject jsonEvent;
            try {
                jsonEvent = new JSONObject(String.valueOf(event.getValue()));
                process(jsonEvent, true, ProcessType.LOCAL);
            } catch (JSONException ignored) {
            }
        }
        scheduleNextReschedule();
    }

    /**
     * Looks up the string resource named key, "_" and the language, for example "tr_20_nl". A
     * missing resource gives identifier 0, getString throws, and "" is returned.
     */
    public String getTr(Context context, String key, String langCode) {
        String value = "";
        try {
            value = context.getString(context.getResources().getIdentifier(key + "_" + langCode, "string", context.getPackageName()));
        } catch (Exception ex) {
        }
        return value;

    }

    /**
     * Sends the message as a log line and records the exception in Crashlytics.
     */
    private void logException(String message, Exception e){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
        crashlytics.recordException(e);
    }
    /**
     * Joda parses the string as a DateTime first. If that fails, it is read as a local date-time
     * and placed in the Europe/Amsterdam zone; when both fail, the exception reaches the caller.
     */
    private DateTime parseDateTime(String dateTime) {
        try {
            return new DateTime(dateTime);
        } catch (Exception e) {
            DateTimeZone europe = DateTimeZone.forID("Europe/Amsterdam");
            LocalDateTime localDateTime = new LocalDateTime(dateTime);
            return localDateTime.toDateTime(europe);
        }
    }

    /**
     * Takes whatever Joda can convert, such as ical4j dates, which extend java.util.Date, or epoch
     * milliseconds, and uses the same fallback as the String overload.
     */
    private DateTime parseDateTime(Object dateTime) {
        try {
            return new DateTime(dateTime);
        } catch (Exception e) {
            DateTimeZone europe = DateTimeZone.forID("Europe/Amsterdam");
            LocalDateTime localDateTime = new LocalDateTime(dateTime);
            return localDateTime.toDateTime(europe);
        }
    }

    /**
     * Returns a new mutable object, so callers can move it in place without touching the source
     * value.
     */
    private MutableDateTime parseMutableDateTime(Object dateTime) {
        try {
            return new MutableDateTime(dateTime);
        } catch (Exception e) {
            DateTimeZone europe = DateTimeZone.forID("Europe/Amsterdam");
            LocalDateTime localDateTime = new LocalDateTime(dateTime);
            return localDateTime.toDateTime(europe).toMutableDateTime();
        }
    }

}
