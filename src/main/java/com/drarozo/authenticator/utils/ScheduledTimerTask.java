/*
 * One-shot timeout task. When it fires, it purges and cancels its owning timer, calls markDone(1)
 * on it, and then reports the timeout for commandId, attempt and values to PushDispatcher with the
 * stored callback.
 */
package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.push.BaseCallback;
import com.drarozo.authenticator.push.PushDispatcher;

import java.util.TimerTask;

public class ScheduledTimerTask extends TimerTask {

  private ScheduledTimer owner;
  private BaseCallback callback;
  private int commandId = 0;
  private int attempt = 0;
  private String[] values;

  public ScheduledTimerTask(ScheduledTimer owner, BaseCallback callback, int commandId, int attempt, String[] values) {
    this.owner = owner;
    this.callback = callback;
    this.commandId = commandId;
    this.attempt = attempt;
    this.values = values;
  }

  @Override
  public void run() {
    this.owner.purge();
    // Cancelling the owner from inside its own task lets this run finish, but the timer then
    // accepts no new tasks, so each ScheduledTimer serves a single timeout.
    this.owner.cancel();
    this.owner.markDone(1);
    PushDispatcher.dispatchTimeout(this.callback, this.commandId, this.attempt, this.values);
  }
}
