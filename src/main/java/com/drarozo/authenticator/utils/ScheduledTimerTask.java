package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.push.BaseCallback;
import com.drarozo.authenticator.push.PushDispatcher;

import java.util.TimerTask;

public class ScheduledTimerTask extends TimerTask {

  private ScheduledTimer owner;
  private BaseCallback target;
  private int startIndex = 0;
  private int endIndex = 0;
  private String[] paths;

  public ScheduledTimerTask(ScheduledTimer owner, BaseCallback target,int startIndex, int endIndex, String[] paths) {
    this.owner = owner;
    this.target = target;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.paths = paths;
  }

  @Override
  public void run() {
    // The owning timer is purged and cancelled before dispatch, so it can schedule nothing more.
    this.owner.purge();
    this.owner.cancel();
    this.owner.markDone(1);
    PushDispatcher.dispatchBatch(this.target, this.startIndex, this.endIndex, this.paths);
  }
}
