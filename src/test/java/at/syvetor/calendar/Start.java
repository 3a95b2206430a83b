package at.syvetor.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its Android host, run by the README's start command: launches MainActivity
 * as the launcher does, prints what it made, then runs the update job once as JobScheduler would.
 * It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    String url = shadowOf(activity.view).getLastLoadedUrl();
    System.out.println("WebView loaded " + url);
    String page = new String(shadowOf(activity.view).getWebViewClient()
        .shouldInterceptRequest(activity.view, request(url)).getData().readAllBytes(),
        StandardCharsets.UTF_8);
    System.out.println("page title: " + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    for (NotificationChannel channel : notifications.getNotificationChannels()) {
      System.out.println("channel " + channel.getId() + ": " + channel.getName());
    }
    for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
      System.out.println("pending job " + job.getId() + " for " + job.getService().getClassName()
          + " every " + job.getIntervalMillis() / 60_000 + " min");
    }
    runUpdateJob();
    for (StatusBarNotification posted : notifications.getActiveNotifications()) {
      System.out.println("notice " + posted.getId()
          + " on " + posted.getNotification().getChannelId()
          + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  /** Starts UpdateJob as JobScheduler does and waits until it has finished. */
  static void runUpdateJob() throws InterruptedException {
    UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
    job.onStartJob(null);
    while (!shadowOf(job).getIsJobFinished()) {
      Thread.sleep(20);
    }
  }

  /** A WebView request for url, as the WebView hands it to its client. */
  static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(Start.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class},
        (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
  }
}
