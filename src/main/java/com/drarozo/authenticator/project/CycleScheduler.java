/*
 * Calls service.checkForeignTask every 30 seconds, starting 2 seconds after scheduling. A single
 * daemon executor thread only posts an empty message to the handler, and the handler runs the
 * check on its own thread. The constructor starts the cycle. schedule cancels any pending task
 * first, so at most one runs at a time. stop cancels the task and shuts the executor down, after
 * which schedule is rejected.
 */
package com.drarozo.authenticator.project;

import android.os.Handler;
import android.os.Message;

import com.drarozo.authenticator.service.Time_CycleService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class CycleScheduler {
    private final Time_CycleService service;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

    private ScheduledFuture<?> future = null;

    /**
     * With no Looper argument, the Handler binds to the looper of the thread that constructs the
     * scheduler, so checkForeignTask runs there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            service.checkForeignTask();
        }
    };

    public CycleScheduler(Time_CycleService service) {
        this.service = service;
        schedule();
    }

    private void cancelTask() {
        if (this.future != null) {
            // cancel(true) interrupts a run in progress. A message that run already posted is
            // still handled.
            this.future.cancel(true);
            this.future = null;
        }
    }

    public void schedule() {
        cancelTask();
        future = executor.scheduleAtFixedRate(new PollTask(), 2L, 30L, TimeUnit.SECONDS);
    }

    public void stop() {
        cancelTask();
        executor.shutdown();
    }

    private class PollTask implements Runnable {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }

    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // A daemon thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    }
}
