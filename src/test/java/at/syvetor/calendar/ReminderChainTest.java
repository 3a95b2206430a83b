/*
 * Robolectric tests that store reminder prefs, broadcast BOOT_COMPLETED so that the receiver
 * registered in the manifest sets the alarm and the update job, and then inspect or fire the
 * scheduled alarm. at turns a day and a minute of the day into the epoch milliseconds an alarm is
 * expected to carry.
 */
package at.syvetor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The reminder alarms as the system delivers them to the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class ReminderChainTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

  private void boot(boolean reminders, int daysAhead, int daysBefore, int minute) {
    // commit rather than apply, so the values are written before the broadcast goes out.
    NotificationSupport.prefs(context).edit()
        .putBoolean("reminders", reminders)
        .putString("next", LocalDate.now().plusDays(daysAhead).toString())
        .putInt("reminder-days", daysBefore)
        .putInt("reminder-minute", minute)
        .commit();
    context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idling the main looper delivers the broadcast to the receiver.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static long at(LocalDate day, int minute) {
    // Minute 540 becomes 540 / 60 = 9 and 540 % 60 = 0, which is 09:00 local time.
    return day.atTime(minute / 60, minute % 60).atZone(ZoneId.systemDefault())
        .toInstant().toEpochMilli();
  }

  @Test
  public void bootSetsTheAlarmAndTheUpdateJob() {
    // The date is two days away and the reminder comes one day before at 09:00, so the alarm is
    // expected tomorrow at 09:00.
    boot(true, 2, 1, 540);
    assertEquals(at(LocalDate.now().plusDays(1), 540),
        alarms.peekNextScheduledAlarm().getTriggerAtMs());
    assertNotNull(
        context.getSystemService(JobScheduler.class).getPendingJob(NotificationSupport.JOB));
  }

  @Test
  public void dueAlarmNotifiesAndSetsTheNextOne() throws Exception {
    // With tomorrow's date, a three-day window and minute 0, today is already due. Firing the
    // alarm posts notice 1, records today as "last-day" and moves the alarm to tomorrow at 00:00.
    boot(true, 1, 3, 0);
    alarms.getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    assertEquals(NotificationSupport.CHANNEL,
        shadowOf(notifications).getNotification(1).getChannelId());
    assertEquals(LocalDate.now().toString(),
        NotificationSupport.prefs(context).getString("last-day", ""));
    assertEquals(at(LocalDate.now().plusDays(1), 0),
        alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void remindersOffSetNoAlarm() {
    boot(false, 2, 1, 540);
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
