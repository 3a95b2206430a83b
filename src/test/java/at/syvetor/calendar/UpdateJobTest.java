/*
 * Robolectric tests that run UpdateJob through Start.runUpdateJob against an HttpServer on the
 * loopback address. Its URL goes into the "luma.release" system property before each test, and the
 * property is restored afterwards. The handler reads status and release on every request, so a
 * test changes them between runs to vary the reply.
 */
package at.syvetor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check as JobScheduler runs it, against a release server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications =
      context.getSystemService(NotificationManager.class);
  private final String saved = System.getProperty("luma.release");
  private HttpServer server;
  private int status = 200;
  private String release = "{\"versionCode\": 2}";

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below to build the URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = release.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.setProperty("luma.release",
        "http://127.0.0.1:" + server.getAddress().getPort() + "/android-release.json");
  }

  @After
  public void stop() {
    server.stop(0);
    // A property that was absent is cleared rather than set, so later tests see the state from
    // before.
    if (saved == null) {
      System.clearProperty("luma.release");
    } else {
      System.setProperty("luma.release", saved);
    }
  }

  @Test
  public void newerVersionNotifiesOnce() throws Exception {
    // With no "last-version" stored, versionCode 2 is expected to post notice 2 on the main
    // channel.
    Start.runUpdateJob();
    StatusBarNotification[] posted = notifications.getActiveNotifications();
    assertEquals(1, posted.length);
    assertEquals(2, posted[0].getId());
    assertEquals(NotificationSupport.CHANNEL, posted[0].getNotification().getChannelId());
    assertEquals(2, NotificationSupport.prefs(context).getInt("last-version", 0));
    // After the notice is cleared, a second run finds "last-version" 2 and posts nothing, so a
    // version is announced only once.
    notifications.cancelAll();
    Start.runUpdateJob();
    assertEquals(0, notifications.getActiveNotifications().length);
  }

  @Test
  public void failedEqualOrUnwantedReleasePostsNothing() throws Exception {
    // A 404 reply, versionCode 1 and "updates" off each end a run without a notice.
    status = 404;
    Start.runUpdateJob();
    status = 200;
    release = "{\"versionCode\": 1}";
    Start.runUpdateJob();
    release = "{\"versionCode\": 2}";
    NotificationSupport.prefs(context).edit().putBoolean("updates", false).commit();
    Start.runUpdateJob();
    assertEquals(0, notifications.getActiveNotifications().length);
  }

  @Test
  public void updatesPreferenceSchedulesOrCancelsTheJob() {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    NotificationSupport.updateJob(context);
    // A second call still leaves a single pending job, repeating every 15 minutes and persisted
    // across reboots.
    NotificationSupport.updateJob(context);
    assertEquals(1, scheduler.getAllPendingJobs().size());
    assertEquals(15 * 60_000L,
        scheduler.getPendingJob(NotificationSupport.JOB).getIntervalMillis());
    assertTrue(scheduler.getPendingJob(NotificationSupport.JOB).isPersisted());
    NotificationSupport.prefs(context).edit().putBoolean("updates", false).commit();
    // With "updates" false, the same call cancels the job.
    NotificationSupport.updateJob(context);
    assertNull(scheduler.getPendingJob(NotificationSupport.JOB));
  }
}
