/*
 * Timer subclass whose start schedules a one-shot ScheduledTimerTask to fire after 3000 ms. The
 * task goes on the timer passed in, which need not be this one.
 */
package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.push.BaseCallback;

import java.util.Timer;

public class ScheduledTimer extends Timer {

  private int delayMillis = 3000;

  public void start(BaseCallback callback, ScheduledTimer timer, int commandId, int attempt, String[] values) {
    ScheduledTimerTask task = new ScheduledTimerTask(timer, callback, commandId, attempt, values);
    timer.schedule(task, delayMillis);
  }

  public void markDone(int done) {
  }
}
