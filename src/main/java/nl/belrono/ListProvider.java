/*
 * Supplies the rows of a home-screen collection widget, building one RemoteViews per ListItem,
 * either as a day header when the item has a date or as an event row otherwise. onDataSetChanged
 * refills the list through BelronoUtils, and getViewAt styles each row from stored preferences in
 * a fixed order: theme, light-mode first-day highlight, the item's own colour, then weekend and
 * today colours, each step overwriting the one before. If a row fails to build, the widget gets a
 * blank row and Crashlytics gets a report instead of an exception.
 */
package nl.belrono;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import nl.belrono.storage.ParameterStorage;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {
	private final Context context;
	/**
	 * Replaced wholesale in onDataSetChanged; getCount and getViewAt index into it, so a position
	 * is only meaningful until the next refresh.
	 */
	private final List<ListItem> listItemList = new ArrayList<>();
	private final ParameterStorage parameterStorage;
	private final FirebaseCrashlytics firebaseCrashlytics;
	/**
	 * Glyph font loaded once and reused by setIcon to draw every row's icon.
	 */
	private final Typeface iconFont;

	public ListProvider(Context context) {
		this.context = context.getApplicationContext();
		parameterStorage = new ParameterStorage(context.getApplicationContext());
		firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		iconFont = Typeface.createFromAsset(this.context.getAssets(), "www/assets/Belrono-Icons.ttf");
	}

	public int getCount() {
		return listItemList.size();
	}

	/**
	 * A position past the end of the list, or any other exception while styling, is handled by the
	 * outer catch.
	 */
	public RemoteViews getViewAt(int position) {
		RemoteViews rv;
		try {
			final ListItem listItem = listItemList.get(position);

			rv = new RemoteViews(context.getPackageName(), R.layout.text_list_item);
			// A stored 0 means follow the system night mode, 1 is dark, and any other value is
			// styled as light.
			int darkmode = parameterStorage.getInt("DARKMODE");
			final String todayColor = parameterStorage.getString("TODAY_COLOR");
			final String weekendColor = parameterStorage.getString("WEEKEND_COLOR");

			if (darkmode == 0) {
				final int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				darkmode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? 1 : 2;
			}

			final int background = darkmode == 1 ? 0xff121212 : 0xffffffff;
			final int color = darkmode == 1 ? 0xffe6e6e6 : 0xff000000;

			// Paints every part of the row with the theme background first; the colour steps
			// further down only overwrite some of these views.
			rv.setInt(R.id.LinearLayout1, "setBackgroundColor", background);
			rv.setInt(R.id.header, "setBackgroundColor", background);
			rv.setInt(R.id.ev, "setBackgroundColor", background);
			rv.setInt(R.id.date, "setBackgroundColor", background);
			rv.setInt(R.id.add_event, "setBackgroundColor", background);
			rv.setImageViewResource(R.id.add_event, darkmode == 1 ? R.drawable.ic_action_plus_dark : R.drawable.ic_action_plus);
			rv.setInt(R.id.event, "setBackgroundColor", background);
			rv.setInt(R.id.attendees, "setBackgroundColor", background);
			rv.setInt(R.id.timeBox1, "setBackgroundColor", background);
			rv.setInt(R.id.timeBox2, "setBackgroundColor", background);
			rv.setInt(R.id.timeBox3, "setBackgroundColor", background);
			// The time boxes get the background as their tint by default; an item colour replaces
			// it below.
			rv.setInt(R.id.timeBox1, "setColorFilter", background);
			rv.setInt(R.id.timeBox2, "setColorFilter", background);
			rv.setInt(R.id.timeBox3, "setColorFilter", background);
			rv.setInt(R.id.eventIcon, "setBackgroundColor", background);
			rv.setImageViewResource(R.id.separator, darkmode == 1 ? R.drawable.line_dark : R.drawable.line);
			rv.setTextColor(R.id.date, darkmode == 1 ? 0xffe6e6e6 : 0xff666666);
			rv.setTextColor(R.id.event, color);
			rv.setTextColor(R.id.timeText1, color);
			rv.setTextColor(R.id.timeText2, color);
			rv.setTextColor(R.id.timeText3, color);
			// Only empty-day rows get bottom padding, equal to the empty_day dimension divided by
			// screen density, e.g. 24 px at density 2 gives 12.
			rv.setViewPadding(R.id.LinearLayout1, 0, 0, 0, listItem.isEmpty ? (int) (context.getResources().getDimension(R.dimen.empty_day) / context.getResources().getDisplayMetrics().density) : 0);

			if (listItem.date != null) {
				// The first header in the list has no separator line above it.
				rv.setViewVisibility(R.id.separator, position == 0 ? GONE : VISIBLE);
				rv.setViewVisibility(R.id.event, GONE);
				rv.setViewVisibility(R.id.header, VISIBLE);
				rv.setTextViewText(R.id.date, listItem.date);
				rv.setViewVisibility(R.id.attendees, GONE);
				rv.setViewVisibility(R.id.time1, GONE);
				rv.setViewVisibility(R.id.time2, GONE);
				rv.setViewVisibility(R.id.time3, GONE);
				rv.setViewVisibility(R.id.eventIcon, GONE);
			} else {
				rv.setViewVisibility(R.id.separator, GONE);
				rv.setViewVisibility(R.id.event, VISIBLE);
				rv.setViewVisibility(R.id.header, GONE);

				final Spannable sb = new SpannableString(listItem.time);
				// Bold covers the first five characters of the time text.
				if (!listItem.time.isEmpty()) sb.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Completed items are struck through on both the time text and the summary.
				final int paintedFlags = listItem.completed ? Paint.STRIKE_THRU_TEXT_FLAG + Paint.ANTI_ALIAS_FLAG : Paint.ANTI_ALIAS_FLAG;

				// The text length picks one of three time slots: more than 8 characters go to slot
				// 2, 7 or 8 go to slot 3, and 6 or fewer go to slot 1, so a 5-character time uses
				// timeText1; the visibility block below uses the same thresholds so only the
				// filled slot shows.
				if (listItem.time.length() > 8) {
					rv.setTextViewText(R.id.timeText2, sb);
					rv.setInt(R.id.timeText2, "setPaintFlags", paintedFlags);
				} else if (listItem.time.length() > 6) {
					rv.setTextViewText(R.id.timeText3, sb);
					rv.setInt(R.id.timeText3, "setPaintFlags", paintedFlags);
				} else {
					rv.setTextViewText(R.id.timeText1, sb);
					rv.setInt(R.id.timeText1, "setPaintFlags", paintedFlags);
				}
				rv.setTextViewText(R.id.event, listItem.summary);
				rv.setInt(R.id.event, "setPaintFlags", paintedFlags);
				if (listItem.time == null || listItem.time.isEmpty()) {
					rv.setViewVisibility(R.id.time1, GONE);
					rv.setViewVisibility(R.id.time2, GONE);
					rv.setViewVisibility(R.id.time3, GONE);
				} else if (listItem.time.length() > 8) {
					rv.setViewVisibility(R.id.time1, GONE);
					rv.setViewVisibility(R.id.time3, GONE);
					rv.setViewVisibility(R.id.time2, VISIBLE);
				} else if (listItem.time.length() > 6) {
					rv.setViewVisibility(R.id.time1, GONE);
					rv.setViewVisibility(R.id.time2, GONE);
					rv.setViewVisibility(R.id.time3, VISIBLE);
				} else {
					rv.setViewVisibility(R.id.time1, VISIBLE);
					rv.setViewVisibility(R.id.time2, GONE);
					rv.setViewVisibility(R.id.time3, GONE);
				}

				// Starts the attendee strip empty; each attendee with initials and a colour who is
				// not notify-only then adds one ball.
				rv.removeAllViews(R.id.attendees);
				if (!listItem.hideColorBalls) {
					rv.setViewVisibility(R.id.attendees, VISIBLE);
					for (int x = 0; listItem.attendees.size() > x; x++) {
						final Attendee attendee = listItem.attendees.get(x);
						if (attendee.initials != null && attendee.color != null && !attendee.notifyOnly) {
							final RemoteViews circle = new RemoteViews(context.getPackageName(), R.layout.colorball);
							int col;

							try {
								col = Color.parseColor(attendee.color);
							} catch (Exception e) {
								// An attendee colour that fails to parse falls back to a fixed
								// default.
								col = Color.parseColor("#41D9B1");
							}

							circle.setInt(R.id.circle, "setColorFilter", col);
							circle.setTextColor(R.id.initials, ContrastColor(col));
							circle.setTextViewText(R.id.initials, attendee.initials);
							rv.addView(R.id.attendees, circle);
						}
					}
				}

				// Icon
				if (listItem.icon != null && !listItem.icon.isEmpty()) {
					// The icon field names a string resource; an unknown name yields id 0, so
					// getString throws inside setIcon and the icon is hidden.
					setIcon(context.getResources().getIdentifier(listItem.icon, "string", context.getPackageName()), listItem.iconColor, rv, darkmode);
				} else {
					rv.setViewVisibility(R.id.eventIcon, GONE);
				}
			}

			// In light mode only, a first-day header gets a fixed tint, white date text and no
			// separator; every other row is reset to the theme background, date colour and plus
			// icon.
			if (darkmode != 1) {
				if (listItem.date != null && listItem.isFirstDay) {
					rv.setInt(R.id.ev, "setBackgroundColor", 0xffc2d4c9);
					rv.setInt(R.id.header, "setBackgroundColor", 0xffc2d4c9);
					rv.setInt(R.id.date, "setBackgroundColor", 0xffc2d4c9);
					rv.setInt(R.id.add_event, "setBackgroundColor", 0xffc2d4c9);
					rv.setTextColor(R.id.date, Color.WHITE);
					rv.setImageViewResource(R.id.add_event, R.drawable.ic_action_plus_white);
					rv.setViewVisibility(R.id.separator, GONE);
				} else {
					rv.setInt(R.id.ev, "setBackgroundColor", background);
					rv.setInt(R.id.header, "setBackgroundColor", background);
					rv.setInt(R.id.date, "setBackgroundColor", background);
					rv.setInt(R.id.add_event, "setBackgroundColor", background);
					rv.setTextColor(R.id.date, color);
					rv.setImageViewResource(R.id.add_event, R.drawable.ic_action_plus);
				}
			}

			try {
				// An item colour that fails to parse throws into the empty catch below, which
				// leaves the colours set above.
				if (listItem.color != null && !listItem.color.isEmpty()) {
					final int col = Color.parseColor(listItem.color);
					final int contrast = ContrastColor(col);

					// Mode 3 tints only the summary text. Any other nonzero mode fills the whole
					// row with the colour and uses contrast text. Mode 0 colours only the summary
					// background of untimed events. Every mode except 3 also tints the time boxes
					// and picks contrast time text.
					final int eventColorMode = parameterStorage.getInt("EVENT_COLOR_MODE");

					if (listItem.date != null) {
						rv.setInt(R.id.header, "setBackgroundColor", col);
						rv.setInt(R.id.add_event, "setBackgroundColor", col);
						// A white contrast means a dark fill, so the dark plus icon is chosen;
						// otherwise the light one is.
						rv.setImageViewResource(R.id.add_event, contrast == Color.WHITE ? R.drawable.ic_action_plus_dark : R.drawable.ic_action_plus);
						rv.setInt(R.id.date, "setBackgroundColor", col);
						rv.setTextColor(R.id.date, contrast);
					} else if (eventColorMode == 3) {
						rv.setTextColor(R.id.event, col);
					} else {
						// Background
						if (eventColorMode != 0) {
							rv.setInt(R.id.timeBox1, "setBackgroundColor", col);
							rv.setInt(R.id.timeBox2, "setBackgroundColor", col);
							rv.setInt(R.id.timeBox3, "setBackgroundColor", col);
							rv.setInt(R.id.time1, "setBackgroundColor", col);
							rv.setInt(R.id.time2, "setBackgroundColor", col);
							rv.setInt(R.id.time3, "setBackgroundColor", col);
							rv.setInt(R.id.ev, "setBackgroundColor", col);
							rv.setInt(R.id.event, "setBackgroundColor", col);
							rv.setTextColor(R.id.event, contrast);
						} else if (listItem.time.isEmpty()) {
							rv.setInt(R.id.event, "setBackgroundColor", col);
						}

						// Foreground
						rv.setInt(R.id.timeBox1, "setColorFilter", col);
						rv.setInt(R.id.timeBox2, "setColorFilter", col);
						rv.setInt(R.id.timeBox3, "setColorFilter", col);
						rv.setTextColor(R.id.timeText1, contrast);
						rv.setTextColor(R.id.timeText2, contrast);
						rv.setTextColor(R.id.timeText3, contrast);

						if (eventColorMode != 0) {
							rv.setInt(R.id.attendees, "setBackgroundColor", col);
							rv.setInt(R.id.eventIcon, "setBackgroundColor", col);
							rv.setInt(R.id.LinearLayout1, "setBackgroundColor", col);
						}
					}
				} else {
					rv.setInt(R.id.eventIcon, "setBackgroundColor", background);
					rv.setInt(R.id.ev, "setBackgroundColor", background);
					rv.setInt(R.id.timeBox1, "setBackgroundColor", background);
					rv.setInt(R.id.timeBox2, "setBackgroundColor", background);
					rv.setInt(R.id.timeBox3, "setBackgroundColor", background);
				}
			} catch (Exception e) {
			}

			if (listItem.date != null) {
				// 0 means no date colour. Today is checked after weekend, so a weekend day that is
				// today takes the today colour. A colour that fails to parse keeps the previous
				// value, and a fully transparent black parses to 0 and counts as none.
				int dateColor = 0;
				if (listItem.isWeekend && weekendColor != null && !weekendColor.isEmpty()) {
					try {
						dateColor = Color.parseColor(weekendColor);
					} catch (Exception e) {
					}
				}

				if (listItem.isToday && todayColor != null && !todayColor.isEmpty()) {
					try {
						dateColor = Color.parseColor(todayColor);
					} catch (Exception e) {
					}
				}

				if (dateColor != 0) {
					final int contrast = ContrastColor(dateColor);

					rv.setInt(R.id.header, "setBackgroundColor", dateColor);
					rv.setInt(R.id.add_event, "setBackgroundColor", dateColor);
					rv.setImageViewResource(R.id.add_event, contrast == Color.WHITE ? R.drawable.ic_action_plus_dark : R.drawable.ic_action_plus);
					rv.setInt(R.id.date, "setBackgroundColor", dateColor);
					rv.setTextColor(R.id.date, contrast);
				}
			}

			// Fill-in intents are merged into the collection's click template, and the action
			// string names the target: "date:" plus the item start for the row and date, "new:"
			// plus the start for the plus button.
			Intent fillInIntent = new Intent();
			fillInIntent.setAction("date:" + listItem.start);
			rv.setOnClickFillInIntent(R.id.LinearLayout1, fillInIntent);
			rv.setOnClickFillInIntent(R.id.date, fillInIntent);

			Intent newEventIntent = new Intent();
			newEventIntent.setAction("new:" + listItem.start);
			rv.setOnClickFillInIntent(R.id.add_event, newEventIntent);

			Intent eventIntent = new Intent();
			// Event parts get "ics:" or "id:" followed by the item id, then " date:" and the
			// start.
			eventIntent.setAction((listItem.isICSEvent ? "ics:" : "id:") + listItem.id + " date:" + listItem.start);
			rv.setOnClickFillInIntent(R.id.time1, eventIntent);
			rv.setOnClickFillInIntent(R.id.time2, eventIntent);
			rv.setOnClickFillInIntent(R.id.time3, eventIntent);
			rv.setOnClickFillInIntent(R.id.attendees, eventIntent);
			rv.setOnClickFillInIntent(R.id.event, eventIntent);
		} catch (Exception e) {
			// Falls back to a fresh layout with every section hidden, so the host shows an empty
			// row; the log line records position and list size.
			rv = new RemoteViews(context.getPackageName(), R.layout.text_list_item);

			rv.setViewVisibility(R.id.separator, GONE);
			rv.setViewVisibility(R.id.event, GONE);
			rv.setViewVisibility(R.id.header, GONE);
			rv.setViewVisibility(R.id.attendees, GONE);
			rv.setViewVisibility(R.id.time1, GONE);
			rv.setViewVisibility(R.id.time2, GONE);
			rv.setViewVisibility(R.id.time3, GONE);

			firebaseCrashlytics.log("block not rendered for position: " + position + " and size: " + listItemList.size());
			firebaseCrashlytics.recordException(e);
		}
		return rv;
	}

	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		// Ids are positions; with hasStableIds true, the host treats the same position as the same
		// item across refreshes.
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		final BelronoUtils utils = new BelronoUtils(context.getApplicationContext());
		// Reports progress 0 before loading and 8 after; the list is only swapped once
		// BelronoUtils has returned the new items.
		utils.updateProgress(0);
		final List<ListItem> items = utils.onDataSetChanged();
		listItemList.clear();
		listItemList.addAll(items);
		utils.updateProgress(8);
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	private int ContrastColor(int color) {
		// Counting the perceptive luminance - human eye favours green color...
		final double a = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

		return a < 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Draws one icon-font glyph into a bitmap and shows it in the eventIcon view; any failure,
	 * such as a bad resource id or colour, hides the icon instead.
	 */
	private void setIcon(final int iconText, final String iconColor, final RemoteViews rv, final int darkmode) {
		try {
			// Dimensions are divided by density, as for the empty-day padding, and the results are
			// used as pixel sizes.
			final int fontSize = (int) (context.getResources().getDimension(R.dimen.icon_size) / context.getResources().getDisplayMetrics().density);
			final int width = (int) (context.getResources().getDimension(R.dimen.icon_width) / context.getResources().getDisplayMetrics().density);
			final int height = (int) (context.getResources().getDimension(R.dimen.icon_height) / context.getResources().getDisplayMetrics().density);

			final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			final Canvas canvas = new Canvas(b);
			final Paint paint = new Paint();

			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setTypeface(iconFont);
			paint.setStyle(Paint.Style.FILL);
			if (iconColor != null) {
				paint.setColor(Color.parseColor(iconColor));
			} else {
				// With no icon colour, the glyph is white in dark mode and dark grey otherwise.
				paint.setColor(darkmode == 1 ? 0xffffffff : 0xff4d4d4d);
			}
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.CENTER);

			String s = context.getString(iconText);
			// The string resource is decoded with Html.fromHtml before drawing. The glyph is
			// centred horizontally, with its baseline fontSize pixels from the top.
			canvas.drawText(Html.fromHtml(s).toString(), width / 2f, fontSize, paint);

			rv.setImageViewBitmap(R.id.eventIcon, b);
			rv.setViewVisibility(R.id.eventIcon, VISIBLE);
		} catch (Exception e) {
			rv.setViewVisibility(R.id.eventIcon, GONE);
		}
	}
}
