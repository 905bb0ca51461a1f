/*
 * Mutable record for one entry shown in the widget list, filled by other code. Every Boolean flag
 * starts false and attendees starts as an empty list, so readers need not null-check them unless
 * they are reassigned.
 */
package nl.belrono;

import java.util.ArrayList;

import org.joda.time.MutableDateTime;

public class ListItem {

  public String id, listId, summary, start, color, iconColor, icon, todoId, date, time, type, content;

  public MutableDateTime startDate;

  public MutableDateTime endDate;

  public Boolean isFullDay = false;
  public Boolean isGeneralEvent = false;
  public Boolean hideColorBalls = false;
  public Boolean isEmpty = false;
  public Boolean isFirstDay = false;
  public Boolean isWholeGroup = false;
  public Boolean isStartTimeMidnight = false;
  public Boolean isEndTimeMidnight = false;
  public Boolean isICSEvent = false;
  public Boolean completed = false;
  public Boolean isMultiDay = false;
  public Boolean isToday = false;
  public Boolean isWeekend = false;

  public ArrayList<Attendee> attendees = new ArrayList<>();

}
