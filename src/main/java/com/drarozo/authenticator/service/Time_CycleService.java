/*
 * Bound service that owns a CycleScheduler. Each onStartCommand stops the previous scheduler, if
 * there is one, and creates a new one. checkForeignTask stops the scheduler and broadcasts the
 * action Process when the top task belongs to another package. Binding returns an empty
 * LocalBinder, and unbinding stops the service.
 */
package com.drarozo.authenticator.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.drarozo.authenticator.project.CycleScheduler;

import java.util.Iterator;
import java.util.List;

/**
 * 循环和定时器服务
 */
public class Time_CycleService extends Service {

    /**
     * Null until the first onStartCommand, then replaced on every start.
     */
    private CycleScheduler projectMonitor = null;
    private LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    /**
     * 检查前台应用进程,如果是外部应用，停止循环调用并发送广播
     */
    public void checkForeignTask() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Passing 1 asks only for the top task, so the loop examines at most one entry.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        Iterator<ActivityManager.RunningTaskInfo> it = runningTasks.iterator();
        while (it.hasNext()) {
            RunningTaskInfo next = it.next();
            String topPackageName = next.topActivity.getPackageName();
            // The app's own package is skipped, so no stop and no broadcast happen while the app
            // is in front.
            if (topPackageName.equals("com.drarozo.authenticator")) {
                continue;
            }
            if (null != this.projectMonitor) {
                this.projectMonitor.stop();
            }
            Intent intent = new Intent();
            intent.setAction("Process");
            // Sent after the scheduler is stopped. A null permission lets any receiver registered
            // for Process get it.
            sendBroadcast(intent, null);
            break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

        @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The old scheduler is stopped before being replaced, because the reference to it is lost
        // after the next line.
        if (null != this.projectMonitor) {
            this.projectMonitor.stop();
        }
        this.projectMonitor = new CycleScheduler(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.stopSelf();
        return super.onUnbind(intent);
    }
}
