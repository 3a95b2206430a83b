/*
 * Pure date arithmetic that decides when the next reminder alarm should fire and whether a
 * reminder is due now. The inputs are the predicted date as an ISO string, the last day a reminder
 * was shown, a window of days before the prediction, and a minute of the day. The shorter
 * overloads use 3 days and 09:00.
 */
package at.syvetor.calendar;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;

public final class ReminderPlan {
  /**
   * Allows 0 to 10 days and minutes 0 to 1439.
   */
  public static boolean valid(int days, int minute) {
    return days >= 0 && days <= 10 && minute >= 0 && minute < 24 * 60;
  }

  public static ZonedDateTime next(
      String calculatedNextDate,
      boolean reminders,
      boolean allowed,
      String lastDay,
      ZonedDateTime now) {
    return next(calculatedNextDate, reminders, allowed, lastDay, now, 3, 9 * 60);
  }

  public static ZonedDateTime next(
      String calculatedNextDate,
      boolean reminders,
      boolean allowed,
      String lastDay,
      ZonedDateTime now,
      int daysBefore,
      int minuteOfDay) {
    // Example with predicted day P and 3 days: from P-5 it returns P-3 at 09:00; from P-1, already
    // reminded that day, it returns P; from P, already reminded, P+1 is after P, so null.
    if (!reminders || !allowed || !valid(daysBefore, minuteOfDay)) {
      return null;
    }
    try {
      // An unparseable or empty date throws DateTimeParseException, which is a DateTimeException,
      // so the result is null.
      LocalDate predicted = LocalDate.parse(calculatedNextDate);
      LocalDate today = now.toLocalDate();
      LocalDate reminderDay = predicted.minusDays(daysBefore);
      if (!today.isBefore(reminderDay)) {
        reminderDay = today;
      }
      if (reminderDay.equals(today) && lastDay.equals(reminderDay.toString())) {
        reminderDay = reminderDay.plusDays(1);
      }
      if (reminderDay.isAfter(predicted)) {
        return null;
      }
      LocalDateTime dayTime = LocalDateTime.of(
          reminderDay, LocalTime.of(minuteOfDay / 60, minuteOfDay % 60));
      ZoneOffsetTransition transition =
          now.getZone().getRules().getTransition(dayTime);
      if (transition != null && transition.isGap()) {
        // A local time inside a DST gap moves to the first valid time after it.
        dayTime = transition.getDateTimeAfter();
      }
      ZonedDateTime at = dayTime.atZone(now.getZone());
      // In a DST overlap, use the later offset when the earlier one has already
      // passed but today's reminder minute has not.
      if (at.isBefore(now) && now.getHour() * 60 + now.getMinute() < minuteOfDay) {
        at = at.withLaterOffsetAtOverlap();
      }
      // When today's minute has passed, for example 09:00 while it is 14:00, the alarm fires 3
      // seconds from now and due then decides.
      if (at.isBefore(now)) {
        at = now.plusSeconds(3);
      }
      return at;
    } catch (DateTimeException ignored) {
      return null;
    }
  }

  public static boolean due(
      String calculatedNextDate,
      boolean reminders,
      String lastDay,
      ZonedDateTime now) {
    return due(calculatedNextDate, reminders, lastDay, now, 3, 9 * 60);
  }

  /**
   * True only when the predicted date is 0 to daysBefore days ahead, nothing was shown today, and
   * the current minute has reached minuteOfDay. For example, with 2 days left, 3 allowed and 09:30
   * against 540, 570 ≥ 540 gives true.
   */
  public static boolean due(
      String calculatedNextDate,
      boolean reminders,
      String lastDay,
      ZonedDateTime now,
      int daysBefore,
      int minuteOfDay) {
    if (!valid(daysBefore, minuteOfDay)) {
      return false;
    }
    try {
      long distance = ChronoUnit.DAYS.between(now.toLocalDate(), LocalDate.parse(calculatedNextDate));
      return reminders
          && distance >= 0
          && distance <= daysBefore
          && !lastDay.equals(now.toLocalDate().toString())
          && now.getHour() * 60 + now.getMinute() >= minuteOfDay;
    } catch (DateTimeException ignored) {
      return false;
    }
  }
}
