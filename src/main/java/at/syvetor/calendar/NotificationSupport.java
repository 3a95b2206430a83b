/*
 * Static helpers for two notification channels, for posting notices and activity messages, for the
 * daily reminder alarm, and for a periodic update check. All settings are kept in one
 * SharedPreferences file (language, reminders, next, last-day, reminder-days, reminder-minute,
 * updates, last-version). schedule and reminder pass these settings to ReminderPlan and arm a
 * single alarm that returns to NotificationReceiver with ACTION. updateJob keeps or cancels a
 * periodic UpdateJob, while checkUpdate fetches release JSON and posts an update notice once per
 * newer version. Each path calls channel before it checks a channel's state.
 */
package at.syvetor.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.json.JSONObject;

public final class NotificationSupport {
  /**
   * The alarm intent carries this action, and NotificationReceiver uses it to tell a reminder
   * apart from every other broadcast.
   */
  static final String ACTION = "at.syvetor.calendar.REMINDER";
  static final String CHANNEL = "luma-notices";
  static final String ACTIVITY_CHANNEL = "luma-activity";
  /**
   * The same id is used to look up, schedule and cancel the update job.
   */
  static final int JOB = 7341;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("luma-notifications-v1", Context.MODE_PRIVATE);
  }

  /**
   * Chooses one of three translations by the stored language. Any value other than "uk" or "en",
   * including a missing one, gives German.
   */
  static String text(Context context, String de, String uk, String en) {
    String language = prefs(context).getString("language", "de");
    return "uk".equals(language) ? uk : "en".equals(language) ? en : de;
  }

  static boolean allowed(Context context) {
    return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .areNotificationsEnabled();
  }

  /**
   * Called before every use so that channel names follow the current language. Re-creating an
   * existing channel id updates its name but leaves the user's importance setting alone.
   */
  static void channel(Context context) {
    NotificationManager manager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        text(context, "Luma – Updates und Erinnerungen",
            "Luma — оновлення та нагадування", "Luma updates and reminders"),
        NotificationManager.IMPORTANCE_HIGH);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
    NotificationChannel activity = new NotificationChannel(
        ACTIVITY_CHANNEL,
        text(context, "Luma – Synchronisierung und Updates",
            "Luma — синхронізація та оновлення", "Luma synchronization and updates"),
        NotificationManager.IMPORTANCE_HIGH);
    activity.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(activity);
  }

  /**
   * False when the app's notifications are off, when the channel is missing or set to
   * IMPORTANCE_NONE, or, on API 28 and later, when the channel's group is blocked.
   */
  static boolean channelAllowed(Context context, String id) {
    if (!allowed(context)) {
      return false;
    }
    NotificationManager manager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = manager.getNotificationChannel(id);
    if (channel == null || channel.getImportance() <= NotificationManager.IMPORTANCE_NONE) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && channel.getGroup() != null) {
      NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
      if (group != null && group.isBlocked()) {
        return false;
      }
    }
    return true;
  }

  static int smallIcon(Context context) {
    int icon = context.getResources().getIdentifier(
        "notification_luma", "drawable", context.getPackageName());
    // getIdentifier returns 0 when the drawable is not in the package, so the system sync icon is
    // used instead.
    return icon == 0 ? android.R.drawable.ic_popup_sync : icon;
  }

  /**
   * Builds an object such as
   * {"allowed":true,"interruptionFilter":1,"notices":{...},"activity":{...}}. If an exception
   * occurs, the fields written so far are returned, which may be none.
   */
  static JSONObject popupState(Context context) {
    JSONObject result = new JSONObject();
    try {
      channel(context);
      NotificationManager manager = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);
      result.put("allowed", allowed(context));
      result.put("interruptionFilter", manager.getCurrentInterruptionFilter());
      for (String category : new String[]{"notices", "activity"}) {
        String id = "activity".equals(category) ? ACTIVITY_CHANNEL : CHANNEL;
        NotificationChannel channel = manager.getNotificationChannel(id);
        // A missing channel reports IMPORTANCE_UNSPECIFIED. A pop-up needs an unblocked channel at
        // IMPORTANCE_HIGH or above.
        int importance = channel == null ? NotificationManager.IMPORTANCE_UNSPECIFIED
            : channel.getImportance();
        boolean blocked = !channelAllowed(context, id);
        JSONObject categoryResult = new JSONObject();
        categoryResult.put("importance", importance);
        categoryResult.put("blocked", blocked);
        categoryResult.put(
            "importanceAllowsPopup", !blocked && importance >= NotificationManager.IMPORTANCE_HIGH);
        result.put(category, categoryResult);
      }
    } catch (Exception ignored) {}
    return result;
  }

  /**
   * Accepts only "notices" or "activity". The channels are created first so the settings screen
   * has a channel to open.
   */
  static Intent settingsIntent(Context context, String category) {
    if (!"notices".equals(category) && !"activity".equals(category)) {
      throw new IllegalArgumentException("Unknown notification category");
    }
    channel(context);
    return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
        .putExtra(
            Settings.EXTRA_CHANNEL_ID,
            "activity".equals(category) ? ACTIVITY_CHANNEL : CHANNEL);
  }

  /**
   * kind "update" and "test" pick their own text, and any other value is treated as the daily
   * reminder. All three post on CHANNEL and return false when that channel cannot show them.
   */
  static boolean show(Context context, String kind) {
    if (!allowed(context)) {
      return false;
    }
    channel(context);
    if (!channelAllowed(context, CHANNEL)) {
      return false;
    }
    String text = "update".equals(kind)
        ? text(context, "Eine neue Luma-Version ist verfügbar. Zum Prüfen öffnen.",
            "Доступна нова версія Luma. Відкрий, щоб перевірити.",
            "A new Luma version is available. Open to check.")
        : "test".equals(kind)
            ? text(context, "Benachrichtigungen funktionieren auf diesem Gerät.",
                "Сповіщення працюють на цьому пристрої.",
                "Notifications work on this device.")
            : text(context, "Deine tägliche Luma-Erinnerung. Öffne die App für deinen Überblick.",
                "Твоє щоденне нагадування Luma. Відкрий застосунок для перегляду.",
                "Your daily Luma reminder. Open the app for your overview.");
    Intent intent = new Intent(context, MainActivity.class)
        .putExtra("luma-notification", kind)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 2 for update and 1 otherwise, so test and reminder share one PendingIntent, and
    // FLAG_UPDATE_CURRENT replaces its extra.
    PendingIntent pending = PendingIntent.getActivity(context,
        "update".equals(kind) ? 2 : 1, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(smallIcon(context))
        .setColor(Color.rgb(16, 106, 124))
        .setContentTitle("Luma")
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .build();
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .notify("update".equals(kind) ? 2 : "test".equals(kind) ? 3 : 1, notification);
    return true;
  }

  static boolean showActivity(Context context, String kind) {
    // Only three kinds are accepted. "available" goes through show on the notices channel and
    // respects the updates setting, while sync and installed post on the activity channel.
    if (!"sync".equals(kind) && !"installed".equals(kind) && !"available".equals(kind)) {
      return false;
    }
    if (!allowed(context)) {
      return false;
    }
    if ("available".equals(kind)) {
      return prefs(context).getBoolean("updates", true) && show(context, "update");
    }
    try {
      channel(context);
      if (!channelAllowed(context, ACTIVITY_CHANNEL)) {
        return false;
      }
      NotificationManager manager = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);
      String text = "sync".equals(kind)
          ? text(context, "Synchronisierung erfolgreich abgeschlossen.",
              "Синхронізацію успішно завершено.",
              "Synchronization completed successfully.")
          : "installed".equals(kind)
              ? text(context, "Luma wurde erfolgreich aktualisiert.",
                  "Luma успішно оновлено.", "Luma updated successfully.")
              : text(context, "Ein Luma-Update ist bereit.",
                  "Оновлення Luma готове.", "A Luma update is ready.");
      // Separate ids keep a sync message from replacing an installed message.
      int id = "sync".equals(kind) ? 5 : "installed".equals(kind) ? 6 : 7;
      PendingIntent pending = PendingIntent.getActivity(context, id,
          new Intent(context, MainActivity.class)
              .putExtra("luma-notification",
                  "available".equals(kind) ? "update" : "activity")
              .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder = new Notification.Builder(context, ACTIVITY_CHANNEL)
          .setSmallIcon(smallIcon(context))
          .setColor(Color.rgb(16, 106, 124))
          .setContentTitle("Luma")
          .setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setContentIntent(pending)
          .setAutoCancel(true)
          .setOnlyAlertOnce(false)
          .setVisibility(Notification.VISIBILITY_PRIVATE);
      manager.notify(id, builder.build());
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  static PendingIntent alarm(Context context) {
    // A fixed request code and action make schedule cancel exactly the PendingIntent it armed
    // before.
    return PendingIntent.getBroadcast(context, 7340,
        new Intent(context, NotificationReceiver.class).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void schedule(Context context) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pending = alarm(context);
    // Cancelling first leaves at most one alarm. When ReminderPlan returns null, nothing is armed
    // again.
    manager.cancel(pending);
    ZonedDateTime at = ReminderPlan.next(prefs(context).getString("next", ""),
        prefs(context).getBoolean("reminders", false), allowed(context),
        prefs(context).getString("last-day", ""), ZonedDateTime.now(),
        Math.min(10, prefs(context).getInt("reminder-days", 3)),
        prefs(context).getInt("reminder-minute", 9 * 60));
    if (at != null) {
      // setAndAllowWhileIdle can fire during Doze but is not exact, so it may be delayed.
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
          at.toInstant().toEpochMilli(), pending);
    }
  }

  /**
   * last-day is written only when a reminder was actually posted, which makes the next schedule
   * move on to the following day. The finally block always re-arms the alarm, including after a
   * DateTimeException.
   */
  static void reminder(Context context) {
    try {
      if (ReminderPlan.due(prefs(context).getString("next", ""),
          prefs(context).getBoolean("reminders", false),
          prefs(context).getString("last-day", ""), ZonedDateTime.now(),
          Math.min(10, prefs(context).getInt("reminder-days", 3)),
          prefs(context).getInt("reminder-minute", 9 * 60))
          && show(context, "reminder")) {
        prefs(context).edit().putString("last-day", LocalDate.now().toString()).apply();
      }
    } catch (DateTimeException ignored) {
    } finally {
      schedule(context);
    }
  }

  static void updateJob(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (prefs(context).getBoolean("updates", true) && allowed(context)) {
      // Schedules only when no job is pending, so repeated calls keep the existing period. The job
      // is cancelled when updates or notifications are turned off.
      if (scheduler.getPendingJob(JOB) == null) {
        scheduler.schedule(new JobInfo.Builder(JOB,
            new ComponentName(context, UpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L)
            .setPersisted(true)
            .build());
      }
    } else {
      scheduler.cancel(JOB);
    }
  }

  static JSONObject release() throws Exception {
    // The URL can be overridden with the system property luma.release. Redirects are not followed,
    // so a 3xx response fails the 200 check and throws.
    HttpURLConnection connection = (HttpURLConnection)
        new URL(System.getProperty("luma.release", "https://release.example/android-release.json"))
            .openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != 200) {
        throw new IOException("release unavailable");
      }
      StringBuilder data = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        for (String line; (line = reader.readLine()) != null;) {
          data.append(line);
          // The limit is checked after each line, with line breaks dropped, so a body over 10,000
          // characters fails, but a single long line is read in full before the check.
          if (data.length() > 10_000) {
            throw new IOException("release too large");
          }
        }
      }
      return new JSONObject(data.toString());
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns quietly when updates or notifications are off, and swallows network, parse and package
   * errors.
   */
  static void checkUpdate(Context context) {
    if (!prefs(context).getBoolean("updates", true) || !allowed(context)) {
      return;
    }
    try {
      JSONObject release = release();
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // A missing versionCode reads as 0, which is never newer. The long version code is narrowed
      // to int.
      int latest = release.optInt("versionCode", 0);
      int current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? (int) info.getLongVersionCode() : info.versionCode;
      // updates is read again because it can change during the request. Requiring more than
      // last-version means each new version notifies once, and that value is stored only after a
      // notice was posted.
      if (prefs(context).getBoolean("updates", true)
          && latest > current && latest > prefs(context).getInt("last-version", 0)
          && show(context, "update")) {
        prefs(context).edit().putInt("last-version", latest).apply();
      }
    } catch (Exception ignored) {}
  }
}
