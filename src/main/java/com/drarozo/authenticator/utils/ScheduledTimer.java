package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.push.BaseCallback;

import java.util.Timer;

public class ScheduledTimer extends Timer {

  private int delayMillis = 3000;

  /**
   * pathIndex and orderType arrive in the task as startIndex and endIndex.
   */
  public void start(BaseCallback recyclerView, ScheduledTimer timer, int pathIndex,int orderType,String[] paths) {
    ScheduledTimerTask task = new ScheduledTimerTask(timer, recyclerView, pathIndex,orderType,paths);
    // The task runs once, 3000 ms later, on the timer passed in, not necessarily on this one.
    timer.schedule(task, delayMillis);
  }

  public void markDone(int done) {
  }
}
