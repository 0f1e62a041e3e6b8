/*
 * Checks three background features under Robolectric: the command log written after a time check
 * with logging on, the crash log written by CrashHandler, and the watch service that stops polling
 * once another package's task is on top. Results are read back from files under
 * StoragePaths.rootDir, from toasts, and from the broadcasts the shadowed application recorded.
 * The service test reads the service's projectMonitor field to hold its executor. That lets it
 * tell the first executor apart from the one a second start command creates.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.drarozo.authenticator.account.CrashHandler;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.StoragePaths;
import com.drarozo.authenticator.service.Time_CycleService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 15: the command log, the crash log and the foreground watch service. */
@RunWith(RobolectricTestRunner.class)
public class LogsAndServiceTest extends AppHarness {

    /**
     * Lists the files directly in the root directory whose names start with the prefix. listFiles
     * returns null when the directory is missing, so a caller taking length would then fail with a
     * NullPointerException instead of an assertion.
     */
    private static File[] files(String prefix) {
        return new File(StoragePaths.rootDir).listFiles((dir, name) -> name.startsWith(prefix));
    }

    @Test
    public void timeCheckWritesTheCollectedLog() throws Exception {
        // Turned on before the portal is built, so the time check below runs with command logging
        // active.
        SessionManager.loggingEnabled = true;
        Auth_Portal_FragmentActivity portal = MorePagesTest.more(mainScreen());
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "校时");
        // Gives the time check 6.5 seconds to finish and write its log before the toast and the
        // file are read.
        runFor(6.5);
        assertEquals("日志已生成....", ShadowToast.getTextOfLatestToast().toString());
        // The log name holds this device's IMEI, and exactly one such file must exist.
        File[] logs = files("auth_" + SessionManager.getInstance().getDeviceInfo().getImei() + "_");
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // Both directions of the 600 exchange must be logged: the outgoing command with ITEM 0
        // after ask----> and the reply after reply<-----. The log text is the failure message.
        assertTrue(log, log.contains("ask----><CMD><ID>600</ID><ITEM>0</ITEM>") && log.contains("reply<-----<RESP><ID>600</ID>"));
    }

    @Test
    public void uncaughtExceptionIsLogged() throws Exception {
        // Called directly rather than thrown on a thread, so the file can be read on the next
        // lines.
        CrashHandler.getInstance().handleException(new IllegalStateException("broken state"));
        File log = new File(StoragePaths.rootDir, "crash_auth_" + Build.MODEL + ".log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("java.lang.IllegalStateException: broken state"));
        // Besides the exception line, the crash log must carry a versionCode=1 entry.
        assertTrue(text.contains("versionCode=1"));
    }

    /**
     * Builds a fake running task whose top activity lies in the given package, for
     * ShadowActivityManager.setTasks.
     */
    private static ActivityManager.RunningTaskInfo onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        return task;
    }

    private boolean processBroadcast() {
        // The shadow keeps every broadcast sent, so once a Process broadcast appears this stays
        // true.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "Process".equals(i.getAction()));
    }

    @Test
    public void watchServiceStopsWhenAnotherAppIsOnTop() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With our own package on top, the first poll must neither broadcast nor stop the
        // executor.
        shadowOf(am).setTasks(Collections.singletonList(onTop(app.getPackageName())));
        ServiceController<Time_CycleService> service = Robolectric.buildService(Time_CycleService.class, new Intent())
                .create().startCommand(0, 1);
        // Captured now so the later check can show that this very executor was shut down.
        ExecutorService executor = (ExecutorService) get(get(service.get(), "projectMonitor"), "executor");
        Thread.sleep(2500); // the first poll comes 2 s after the start
        // Runs main looper work queued by the poll, so any broadcast it posted is recorded before
        // the assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(processBroadcast());
        assertFalse(executor.isShutdown());

        shadowOf(am).setTasks(Collections.singletonList(onTop("com.example.other")));
        // A new start command while another app is on top shuts the current executor down at once,
        // before any poll.
        service.startCommand(0, 2);
        assertTrue(executor.isShutdown());
        // After the restart the monitor holds a new executor; its poll sees the other app, sends
        // Process and shuts itself down.
        ExecutorService next = (ExecutorService) get(get(service.get(), "projectMonitor"), "executor");
        waitUntil("poll", 5, this::processBroadcast);
        assertTrue(next.isShutdown());
    }
}
