/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it shows a
 * toast, gathers the app version and Build fields into deviceInfo, and writes them with the full
 * cause chain to a log file. It then kills the process. init must run first, because it stores the
 * Context that handleException needs for the toast and the package lookup, and it keeps the
 * previous handler. That previous handler is only called when handleException returns false, which
 * happens only for a null throwable.
 */
package com.drarozo.authenticator.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.drarozo.authenticator.project.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * uncatch错误的管理者，程序发生错误之后，获取错误，保存到本地日志中。
 *
 */
public class CrashHandler implements UncaughtExceptionHandler {

    /**
     * The handler that was installed before init replaced it; it is reached only when
     * handleException declines the throwable.
     */
    private UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    private Context context;
    /**
     * Filled by collectDeviceInfo and read by saveCrashLog; entries from an earlier call stay and
     * are overwritten by key.
     */
    private Map<String, String> deviceInfo = new HashMap<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss");

    private CrashHandler() {

    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }




    /**
     * 保存错误信息到文件中
     *
     * @param ex
     * @return 返回文件名称
     */
    private String saveCrashLog(Throwable ex) {

        // Header of key=value lines, one per collected entry, each ending in CRLF, in HashMap
        // iteration order.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\r\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Prints the throwable and then each of its causes in turn; printStackTrace already prints
        // a cause section, so with A caused by B caused by C, B's trace appears twice and C's
        // three times.
        Throwable cause = ex;
        do {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        } while (cause != null);
        printWriter.close();
        sb.append(writer.toString());

        // The file name holds the model but no time, so each crash overwrites the previous log for
        // that model.
        String fileName = "crash_auth_"
                + (deviceInfo.get("MODEL") == null ? "未知" : deviceInfo
                .get("MODEL")) + ".log";

        // The log is written only when external storage is mounted; otherwise, or on a write
        // error, null is returned and nothing is saved.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try (FileOutputStream fos = new FileOutputStream(new File(
                        StoragePaths.rootDir, fileName))) {
                // Bytes use the platform default charset, and try-with-resources closes the stream
                // on both the success and the error path.
                fos.write(sb.toString().getBytes());
                return fileName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * 设备信息收集
     */
    public void collectDeviceInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Version name and code come from the app's own package; if the package is not found,
            // only a trace is printed and the version keys stay unset.
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String versionName = packageInfo.versionName == null ? "null"
                        : packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // Every declared field of Build is read by reflection and stored under its field name; the
        // MODEL entry later names the log file.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // For a static field the object passed to get is ignored.
                deviceInfo.put(field.getName(), field.get("").toString());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理异常
     * */
    public boolean handleException(Throwable ex) {
        // A null throwable is declined, which is the only case that reaches defaultHandler.
        if (ex == null) {
            return false;
        }
        // A Toast needs a thread with a Looper, so a fresh thread prepares one and then loops,
        // which blocks that thread until the process ends.
        new Thread() {
            public void run() {
                Looper.prepare();
                Toast.makeText(
                        context,
                        "很抱歉,程序出现异常,异常正在收集中...",
                        Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        // Device details are gathered at crash time while the toast thread runs alongside.
        collectDeviceInfo(context);
        saveCrashLog(ex);

        return true;
    }
    /**
     * 初始化，注册Context对象, 获取系统默认的UncaughtException处理器, 设置该CrashHandler为程序的默认处理器
     */
    public void init(Context context) {
        this.context = context;
        // The previous handler is kept before being replaced, so it can still be delegated to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 自己没有处理且存在系统默认的异常处理器时，交给系统默认的异常处理器
        if (!handleException(ex) && defaultHandler != null) {
            // 交给系统默认的异常处理器
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // 否则自己退出
            try {
                // Every non-null throwable lands here, and the five-second pause gives the toast
                // time to appear before the process is killed.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // 退出程序
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }
    }

}
