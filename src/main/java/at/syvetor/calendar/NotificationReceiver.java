/*
 * Receives broadcasts: the reminder action shows a reminder if one is due, and any other action
 * reschedules the reminder alarm and rebuilds the periodic update job.
 */
package at.syvetor.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (NotificationSupport.ACTION.equals(intent.getAction())) {
      NotificationSupport.reminder(context);
    } else {
      NotificationSupport.schedule(context);
      // Any other broadcast also rebuilds the update job.
      NotificationSupport.updateJob(context);
    }
  }
}
