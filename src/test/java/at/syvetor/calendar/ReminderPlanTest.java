/*
 * Plain JUnit tests of ReminderPlan.next and due, pinned to Europe/Vienna so that daylight-saving
 * gaps and overlaps fall on known dates. The arguments are the date, flags, the last reminded day,
 * now, the days before and the minute of the day.
 */
package at.syvetor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

public class ReminderPlanTest {
  static ZonedDateTime at(String local) {
    return LocalDateTime.parse(local).atZone(ZoneId.of("Europe/Vienna"));
  }

  @Test
  public void nextFindsTheReminderDay() {
    ZonedDateTime now = at("2026-03-10T08:00");
    // Before the window the reminder waits for its day, inside it the day is today.
    assertEquals(at("2026-03-12T09:00"),
        ReminderPlan.next("2026-03-15", true, true, "", now, 3, 540));
    // Without the last two arguments the result matches 3 days and minute 540. The 11th minus 3 is
    // the 8th, so today at 09:00 lies inside the window.
    assertEquals(at("2026-03-10T09:00"), ReminderPlan.next("2026-03-11", true, true, "", now));
    // A last reminded day equal to today pushes the reminder to tomorrow.
    assertEquals(at("2026-03-11T09:00"),
        ReminderPlan.next("2026-03-11", true, true, "2026-03-10", now, 3, 540));
    // A reminder already given on the date itself leaves no later day, and a past date has none
    // either.
    assertNull(ReminderPlan.next("2026-03-10", true, true, "2026-03-10", now, 3, 540));
    assertNull(ReminderPlan.next("2026-03-09", true, true, "", now, 3, 540));
  }

  @Test
  public void nextNeverLandsInAGapOrThePast() {
    // Vienna skips 02:00 to 03:00 on 2026-03-29 and repeats 02:00 to 03:00 on 2026-10-25.
    assertEquals(at("2026-03-29T03:00"),
        ReminderPlan.next("2026-03-30", true, true, "", at("2026-03-29T00:30"), 3, 150));
    ZonedDateTime repeated = at("2026-10-25T02:10").withLaterOffsetAtOverlap();
    // Within the repeated hour, 02:30 keeps the later offset, so it still comes after 02:10 of
    // that offset.
    assertEquals(at("2026-10-25T02:30").withLaterOffsetAtOverlap(),
        ReminderPlan.next("2026-10-26", true, true, "", repeated, 3, 150));
    ZonedDateTime late = at("2026-03-10T10:00");
    // At 10:00, today's 09:00 has passed, so the reminder is expected three seconds after now.
    assertEquals(late.plusSeconds(3),
        ReminderPlan.next("2026-03-11", true, true, "", late, 3, 540));
  }

  @Test
  public void nextIsNoneWhenOffOrInvalid() {
    ZonedDateTime now = at("2026-03-10T08:00");
    assertNull(ReminderPlan.next("2026-03-11", false, true, "", now, 3, 540));
    assertNull(ReminderPlan.next("2026-03-11", true, false, "", now, 3, 540));
    // Days of 11 and -1, a minute of 1440 and a date not in ISO form each give null.
    assertNull(ReminderPlan.next("2026-03-11", true, true, "", now, 11, 540));
    assertNull(ReminderPlan.next("2026-03-11", true, true, "", now, -1, 540));
    assertNull(ReminderPlan.next("2026-03-11", true, true, "", now, 3, 24 * 60));
    assertNull(ReminderPlan.next("11.03.2026", true, true, "", now, 3, 540));
  }

  @Test
  public void dueFromTheMinuteInsideTheWindowOncePerDay() {
    ZonedDateTime nine = at("2026-03-10T09:00");
    // The reminder is due exactly at 09:00 three days ahead. 08:59, an earlier reminder today, a
    // date four days ahead, a past date, reminders off, minute -1 and an empty date are each not
    // due.
    assertTrue(ReminderPlan.due("2026-03-13", true, "", nine));
    assertFalse(ReminderPlan.due("2026-03-13", true, "", at("2026-03-10T08:59"), 3, 540));
    assertFalse(ReminderPlan.due("2026-03-13", true, "2026-03-10", nine, 3, 540));
    assertFalse(ReminderPlan.due("2026-03-14", true, "", nine, 3, 540));
    assertFalse(ReminderPlan.due("2026-03-09", true, "", nine, 3, 540));
    assertFalse(ReminderPlan.due("2026-03-13", false, "", nine, 3, 540));
    assertFalse(ReminderPlan.due("2026-03-13", true, "", nine, 3, -1));
    assertFalse(ReminderPlan.due("", true, "", nine, 3, 540));
  }
}
