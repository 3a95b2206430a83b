package at.syvetor.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic update check that NotificationSupport.updateJob schedules.
 */
public class UpdateJob extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    // checkUpdate does network I/O, which the main thread must not.
    new Thread(new Runnable() {
      @Override
      public void run() {
        NotificationSupport.checkUpdate(UpdateJob.this);
        jobFinished(params, false);
      }
    }).start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }
}
