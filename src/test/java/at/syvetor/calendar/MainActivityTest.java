/*
 * Robolectric tests that start MainActivity through an ActivityController, reach its bridge
 * through the shadow WebView, and check what it serves, schedules, posts and opens. The WebView
 * runs no script here, so the tests fire onPageFinished themselves and feed canned results into
 * the evaluateJavascript callbacks, moving the update handshake forward one reply at a time.
 * Robolectric gives each test a fresh application, so prefs, alarms, jobs and notifications start
 * empty.
 */
package at.syvetor.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The activity as Android starts it, its bridge as the page calls it, and the update handshake. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications =
      context.getSystemService(NotificationManager.class);
  /**
   * The "update" value under "luma-notification" is the only value handle acts on, so an activity
   * built with this intent starts the handshake.
   */
  private final Intent updateNotice =
      new Intent(context, MainActivity.class).putExtra("luma-notification", "update");
  /**
   * Built with the launcher's intent, which carries no "luma-notification" extra, so handle does
   * nothing when the page loads.
   */
  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class,
          context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

  private MainActivity.LumaAndroid bridge(MainActivity activity) {
    // The shadow returns the object passed to addJavascriptInterface, so calls on it run as the
    // page's calls would, but on the test thread.
    return (MainActivity.LumaAndroid) shadowOf(activity.view).getJavascriptInterface("LumaAndroid");
  }

  @Test
  public void startServesThePageAndRebuildsNotifications() throws Exception {
    MainActivity activity = controller.setup().get();
    ShadowWebView web = shadowOf(activity.view);
    assertEquals(MainActivity.INDEX, web.getLastLoadedUrl());
    assertNotNull(bridge(activity));
    WebViewClient client = web.getWebViewClient();
    // Start.request answers only getUrl. The client strips the leading slash from "/index.html",
    // opens "index.html" from the assets and guesses text/html from the name.
    WebResourceResponse page =
        client.shouldInterceptRequest(activity.view, Start.request(MainActivity.INDEX));
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)
        .contains("LumaAndroid.settings"));
    // Opening an absent asset throws IOException, which the client turns into a 404 response.
    assertEquals(404, client.shouldInterceptRequest(activity.view,
        Start.request("https://appassets.androidplatform.net/missing.js")).getStatusCode());
    // A foreign host gets null, which leaves the load to the WebView.
    assertNull(client.shouldInterceptRequest(activity.view, Start.request("https://example.org/")));
    assertNotNull(notifications.getNotificationChannel(NotificationSupport.CHANNEL));
    assertNotNull(notifications.getNotificationChannel(NotificationSupport.ACTIVITY_CHANNEL));
    // setup runs onResume, and its updateJob call is expected to schedule the job while no
    // "updates" pref is stored.
    assertNotNull(
        context.getSystemService(JobScheduler.class).getPendingJob(NotificationSupport.JOB));
    // The request is made only on TIRAMISU or later while the permission is missing, and this test
    // grants nothing.
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void settingsStoreThePrefsAndRebuild() throws Exception {
    MainActivity activity = controller.setup().get();
    String next = LocalDate.now().plusDays(2).toString();
    // A date two days ahead with "reminder-days" 1 and "reminder-minute" 600 puts the reminder
    // tomorrow at 600 / 60 = 10:00, which the next assertion expects of the alarm.
    bridge(activity).settings("{\"language\":\"uk\",\"reminders\":true,\"reminder-days\":1,"
        + "\"reminder-minute\":600,\"updates\":false,\"next\":\"" + next + "\"}");
    assertEquals(next, NotificationSupport.prefs(context).getString("next", ""));
    assertEquals(LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault())
            .toInstant().toEpochMilli(),
        shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm()
            .getTriggerAtMs());
    // The "uk" language reaches the channel call inside settings, which renames the channel.
    assertEquals("Luma — оновлення та нагадування",
        notifications.getNotificationChannel(NotificationSupport.CHANNEL).getName());
    // With "updates" false, updateJob cancels the job that setup scheduled.
    assertNull(context.getSystemService(JobScheduler.class).getPendingJob(NotificationSupport.JOB));
  }

  @Test
  public void pageReadsTheStateAndOpensChannelSettings() throws Exception {
    MainActivity activity = controller.setup().get();
    JSONObject state = new JSONObject(bridge(activity).popupState());
    assertTrue(state.getBoolean("allowed"));
    assertTrue(state.getJSONObject("notices").getBoolean("importanceAllowsPopup"));
    assertFalse(state.getJSONObject("activity").getBoolean("blocked"));
    bridge(activity).openSettings("activity");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(NotificationSupport.ACTIVITY_CHANNEL,
        settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    // settingsIntent rejects an unknown category with IllegalArgumentException, and the bridge
    // lets it through.
    assertThrows(IllegalArgumentException.class, () -> bridge(activity).openSettings("other"));
  }

  @Test
  public void pagePostsTestAndActivityNotices() {
    MainActivity.LumaAndroid bridge = bridge(controller.setup().get());
    assertTrue(bridge.notify("test"));
    assertTrue(bridge.activity("sync"));
    assertTrue(bridge.activity("available"));
    assertFalse(bridge.activity("other"));
    // The three calls that returned true leave three active notices: the test notice has id 3 on
    // the main channel, and id 5 is on the activity channel.
    assertEquals(NotificationSupport.CHANNEL,
        shadowOf(notifications).getNotification(3).getChannelId());
    assertEquals(NotificationSupport.ACTIVITY_CHANNEL,
        shadowOf(notifications).getNotification(5).getChannelId());
    assertNotNull(shadowOf(notifications).getNotification(2));
    assertEquals(3, notifications.getActiveNotifications().length);
  }

  @Test
  public void readyPageOpensTheReleaseSiteOnce() {
    // Granted, so the only activity started is the release site.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity =
        Robolectric.buildActivity(MainActivity.class, updateNotice).setup().get();
    ShadowWebView web = shadowOf(activity.view);
    // Firing onPageFinished runs handle on the update intent, so the preparation starts and
    // evaluates script that names prepareCycleUpdate.
    web.getWebViewClient().onPageFinished(activity.view, MainActivity.INDEX);
    assertTrue(web.getLastEvaluatedJavascript().contains("prepareCycleUpdate"));
    // The first reply answers that script, and a further evaluation follows whose callback reads
    // the page's state.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    ValueCallback<String> read = web.getLastEvaluatedJavascriptCallback();
    read.onReceiveValue("\"ready\"");
    // A repeated "ready" must not open the release site again, which the null check below
    // confirms.
    read.onReceiveValue("\"ready\"");
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse(MainActivity.RELEASE_SITE), opened.getData());
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The extra is gone, so a reload starts no second handshake.
    web.getWebViewClient().onPageFinished(activity.view, MainActivity.INDEX);
    // handle removed the extra on the first pass, so this reload starts no new handshake script.
    assertFalse(web.getLastEvaluatedJavascript().contains("prepareCycleUpdate"));
  }

  @Test
  public void blockedPageShowsTheMessageOnce() {
    // newIntent reaches onNewIntent, which calls handle at once, so the handshake starts without
    // onPageFinished.
    controller.setup().newIntent(updateNotice);
    ShadowWebView web = shadowOf(controller.get().view);
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    ValueCallback<String> read = web.getLastEvaluatedJavascriptCallback();
    read.onReceiveValue("\"blocked\"");
    read.onReceiveValue("\"blocked\"");
    // Two "blocked" replies give one toast, and with no language stored the expected text is the
    // German one.
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("Update gerade nicht möglich: Bitte speichere zuerst deinen Eintrag.",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void silentPageCountsAsBlocked() {
    bridge(controller.setup().get()).update();
    // At 14 seconds the silent page has not timed out. The toast appears once the clock reaches 15
    // seconds, so silence counts as blocked.
    ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
    assertEquals(0, ShadowToast.shownToastCount());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(1, ShadowToast.shownToastCount());
  }
}
