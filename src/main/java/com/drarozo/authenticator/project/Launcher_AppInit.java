package com.drarozo.authenticator.project;

import android.app.Application;
import android.content.Context;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.CrashHandler;
import com.drarozo.authenticator.utils.PreferencesHelper;

import java.io.File;

/**
 * 应用入口：启动崩溃日志收集，加载偏好设置，建立存储目录
 */
public class Launcher_AppInit extends Application {
    public static Context appContext;
    public static String appName;
    public static String versionName;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appName = getString(R.string.app_name);
        CrashHandler.getInstance().init(appContext);
        PreferencesHelper.initPreferences(appContext);
        // Paths are set here, before any activity runs, because the update and photo screens build
        // files under rootDir and authDir.
        StoragePaths.rootDir = getExternalFilesDir(null).getPath();
        StoragePaths.authDir = StoragePaths.rootDir + "/Auth";
        // mkdirs returns false when the directory already exists, so the result is ignored.
        new File(StoragePaths.authDir).mkdirs();
    }
}
