/*
 * Runs the launch screen. On first use it shows a terms agreement dialog; after that it builds a
 * configuration request carrying a device identifier and stored keys, and sends it through
 * GenerateToken as command 600. Server replies arrive through the ServerCallback methods. onStatus
 * parses the VERSION items into fields and the shared CommandSender, compares the installed
 * version code with the minimum, then shows the update dialog or opens the portal screen after two
 * seconds; onTimeout retries until the third attempt. UI steps go through a Handler whose message
 * codes choose error dialogs, the request send or navigation, and the overridden finish ends the
 * process.
 */
package com.drarozo.authenticator.project;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.drarozo.authenticator.GenerateToken;
import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.ConfigManager;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.data.CommandSender;
import com.drarozo.authenticator.data.DeviceInfo;
import com.drarozo.authenticator.data.LogReporter;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.data.TimeRecord;
import com.drarozo.authenticator.project.broadcastreceiver.ConnectionChangeReceiver;
import com.drarozo.authenticator.push.DoneCallback;
import com.drarozo.authenticator.push.ServerCallback;
import com.drarozo.authenticator.utils.AppUtils;
import com.drarozo.authenticator.utils.LiaoServerConfigFile;
import com.drarozo.authenticator.utils.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 做版本升级，请求配置数据，阅读用户协议
 */
public class Auth_Logo extends BaseActivity implements ServerCallback {
    private static final String TAG = Auth_Logo.class.getSimpleName();
    /**
     * Holds the last telephony device id read in collectDeviceInfo, or the empty string when that
     * read throws; being static, it is shared by every instance of the screen.
     */
    private static String deviceId = "";
    // =1表示第一次请求配置服务,=0表示没有请求配置服务
    private int requestState = 0;
    // 最低版本
    private String minVersion;

    /**
     * These version fields are filled in onStatus from the parsed config items and read when the
     * update dialog text is built.
     */
    private String serverVersionName;
    private String updateDate;
    // 下载地址
    private String downloadUrl;
    // 更新文件大小
    private double fileSize;
    // 更新日志
    private String updateLog;
    // 更新类型
    private int updateType;
    // 额外1
    private String extraInfo;
    /**
     * Receives, in document order, the text of each ITEM tag met after a VERSION start tag;
     * onStatus reads indices 0 to 7 from it.
     */
    private List<String> configItems = new ArrayList<String>();
    private SessionManager appManager = null;
    // 保存配置对象
    private CommandSender configStore = null;
    // 获取保存版本信息
    private PackageInfo packageInfo = null;
    // 错误代码
    private int errorCode = 0;

    /**
     * Shows the installed versionName once requestDeviceConfig has read the package info; onCreate
     * also uses this view to post the delayed request.
     */
    private TextView versionTextView;

    private void resetState() {
    }

    /**
     * Posted to the handler so the update dialog for code 10000 is built on the main thread.
     */
    private class UpdateDialogTask implements Runnable {
        @Override
        public void run() {
            showDialogByCode(10000);
        }
    }

    /**
     * Shows the forced update dialog only when the installed code is below the minimum and
     * updateType is 1; e.g. code 3 with minimum 5 and type 1 posts it, while type 0 does nothing.
     */
    private void checkForceUpdate(final int packageCode, final String versionName, final int minVersionCode,
                                  final String serverVersionName) {
        if ((packageCode < minVersionCode) && (updateType == 1)) {
            handler.post(new UpdateDialogTask());
        }
    }

    /**
     * The body runs only once ACCESS_WIFI_STATE is granted, and a denial ends the app through the
     * overridden finish. The granted branch reads the version and the device identifier, then
     * queues message 200 so that handleMessage sends the request with attempt number 1.
     */
    private void requestDeviceConfig() {
        checkAndRequestPermissionsWithCallback("网络获取", -1, new PermissionCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onGranted() {
                // 需要网络权限
                resetState();
                // The lookup names the app's own package; packageInfo is kept because onStatus and
                // the 10001 dialog compare its versionCode with the server minimum.
                try {
                    // 获取包管理器
                    PackageManager pm = getPackageManager();
                    // 根据包名获取包信息
                    packageInfo = pm.getPackageInfo("com.drarozo.authenticator", 0);
                    // versionName字串为安装包上的版本号
                    versionTextView.setText(packageInfo.versionName);
                    Launcher_AppInit.versionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                // 获取配置信息
                DeviceInfo deviceInfo = appManager.getDeviceInfo();
                // 获取手机的隐私信息
                collectDeviceInfo(deviceInfo, telephonyManager);
                // An empty identifier stops here: message -1 with arg1 998 stores 998 as errorCode
                // and shows the exit dialog, so no request is sent.
                if (deviceInfo.getImei() == null || "".equals(deviceInfo.getImei())) {
                    // 由于IMEI号不存在,说明无法获取数据,下面的代码将关闭窗口
                    handler.obtainMessage(-1, 998, 0).sendToTarget();
                    return;
                }
                String publicKey = prefs.getString("public_key", "");
                String privateKey = prefs.getString("private_key", "");
                // The keys go into the shared status info only when both are stored; otherwise the
                // request still carries whatever the two preferences hold, possibly empty.
                if (!"".equals(publicKey) && !"".equals(privateKey)) {
                    // 保存公钥私钥
                    ResultInfo statusInfo = DataManager.getInstance().getStatusInfo();
                    statusInfo.setSecret(publicKey);
                    statusInfo.setSeed(privateKey);
                }
                // 发送请求配置服务,请求中包含了用户的IMEI
                String content = "<CMD><ID>600</ID><ITEM>0</ITEM><ITEM>" + deviceInfo.getImei()
                        + "</ITEM><ITEM>" + Build.VERSION.SDK_INT + "</ITEM><ITEM>" + privateKey
                        + "</ITEM><ITEM>" + publicKey + "</ITEM></CMD>";
                if (SessionManager.loggingEnabled) {
                    LogReporter logReporter = GenerateToken.getLogReporter();
                    logReporter.setUserId(deviceInfo.getImei());
                }
                // The bundle carries the request string and its parts to case 200, which sends it
                // and passes identifier, private key and public key in that order as the values
                // onTimeout uses to rebuild the request.
                Message msg = handler.obtainMessage(200);
                Bundle bundle = new Bundle();
                bundle.putString("deviceid", deviceInfo.getImei());
                bundle.putString("private_key", privateKey);
                bundle.putString("public_key", publicKey);
                bundle.putString("xmlstr", content);
                msg.setData(bundle);
                msg.sendToTarget();

            }

            @Override
            public void onDenied() {
                finish();
            }
        }, android.Manifest.permission.ACCESS_WIFI_STATE);

    }

    // 删除旧的更新文件
    private void deleteOldApk() {
        // The apk name is fixed, and the 10001 dialog checks the same path before installing.
        File apkFile = new File(StoragePaths.rootDir, "liaoauth.apk");
        if (apkFile != null && apkFile.exists()) {
            apkFile.delete();
        }
    }

    // 安装新的更新文件
    private void installApk(File file) {
        // A missing file returns before finish, so the screen stays open.
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkFileUri = null;
        // From Android N on, a file Uri handed to another app throws FileUriExposedException, so
        // the file is shared through the FileProvider authority with read and write grants; older
        // versions use the plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkFileUri = FileProvider.getUriForFile(this, "com.drarozo.authenticator.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            apkFileUri = Uri.fromFile(file);
        }
        // 执行安装程序
        intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish runs whether or not the installer started, and the overridden finish ends the
        // process.
        finish();
    }

    /**
     * Message codes: -1 and -2 show exit dialogs, 10 opens the portal screen, 200 sends the config
     * request and 9610 shows the timeout dialog; any other code is ignored.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // There is no break here: case -1 stores arg1 as errorCode and falls into -2, so
                // showDialogByCode receives -1 and its text includes that code, e.g. 998.
                case -1:
                    errorCode = msg.arg1;
                case -2:
                    showDialogByCode(msg.what);// 提示配置信息错误
                    break;
                case 10:
                    Intent intent = new Intent(Auth_Logo.this, Auth_Portal_FragmentActivity.class);
                    startActivity(intent);
                    break;
                case 200: {
                    Bundle bundle = msg.getData();
                    String xmlstr = bundle.getString("xmlstr");
                    String deviceid = bundle.getString("deviceid");
                    String privateKey = bundle.getString("private_key");
                    String publicKey = bundle.getString("public_key");
                    // Attempt number 1 starts the count that onTimeout raises on each retry.
                    GenerateToken.request(Auth_Logo.this, xmlstr, 600, 1, new String[]{deviceid, privateKey, publicKey});
                    break;
                }
                case 9610:
                    showDialogByCode(9610);
                    break;
            }
        }
    };
    private Dialog configDialog = null;

    /**
     * Builds the dialog for a code into the shared configDialog and shows it, and returns null
     * without showing anything once the activity is finishing. A code with no case builds nothing
     * and shows again whatever configDialog already holds.
     */
    @SuppressWarnings("deprecation")
    private Dialog showDialogByCode(int code) {
        if (isFinishing()) {
            return null;
        }
        switch (code) {
            case -2:
                configDialog = createDialogWithCallbacks("", "获取非法配置信息:404", "退出", "", new DoneCallback() {
                    @Override
                    public void onDone() {
                        finish();
                    }
                }, null, 0, 0);
                break;
            case -1: {
                configDialog = createDialogWithCallbacks("", "非法的请求配置信息:" + errorCode + ",请退出!", "退出", "", new DoneCallback() {
                    @Override
                    public void onDone() {
                        finish();
                    }
                }, null, 0, 0);
                break;
            }
            case 9610: {
                configDialog = createDialogWithCallbacks("", "请求配置信息超时,请退出重试!", "退出", "", new DoneCallback() {
                    @Override
                    public void onDone() {
                        finish();
                    }
                }, null, 0, 0);
                break;
            }
            case 10000:
                // 自定义更新对话
                final DecimalFormat df = new DecimalFormat("#0.00");
                String content = "软件版本: " + serverVersionName + " \n";
                content += "更新日期: " + updateDate + " \n";
                // fileSize is treated as kilobytes, so 2560 divided by 1024 formats as 2.50 next
                // to the MB label.
                content += "文件大小: " + df.format(fileSize / 1024) + "MB \n\n";
                content += "更新日志: ";
                content += updateLog + " \n\n";
                configDialog = new Dialog(Auth_Logo.this, com.drarozo.authenticator.R.style.dialogC);
                LayoutInflater inflate = LayoutInflater.from(Auth_Logo.this);
                View view = inflate.inflate(com.drarozo.authenticator.R.layout.updateversion_dialog_layout, null);
                TextView title = view.findViewById(com.drarozo.authenticator.R.id.public_dialog_tv_title);
                title.setText("发现新版本");
                TextView contTV = view.findViewById(com.drarozo.authenticator.R.id.public_dialog_tv_content);
                contTV.setText(content);
                RelativeLayout cancelLayout = view
                        .findViewById(com.drarozo.authenticator.R.id.public_dialog_rl_cancel_layout);
                Button okBTn = view.findViewById(com.drarozo.authenticator.R.id.public_dialog_btn_ok);
                okBTn.setText("立即下载");
                Button cancelBTn = view.findViewById(com.drarozo.authenticator.R.id.public_dialog_btn_cancel);

                cancelLayout.setVisibility(View.VISIBLE);
                configDialog.setCancelable(false);
                configDialog.setContentView(view);
                okBTn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // sd卡是否挂载上
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // 获取根目录
                            StatFs statFs = new StatFs(StoragePaths.rootDir);
                            // Free space in MB is block size times free blocks divided by 1024
                            // twice, e.g. 4096 bytes times 262144 blocks gives 1024 MB, which is
                            // compared with fileSize over 1024 in the same unit.
                            long blockSize = statFs.getBlockSize();
                            // 获取这个分区可以用的块的数量
                            long availableBlocks = statFs.getAvailableBlocks();
                            // 可用空间,单位:MB
                            long available = blockSize * availableBlocks / 1024 / 1024;
                            // 获取服务器上的文件的大小
                            if (available > (fileSize / 1024)) {
                                // 空间足够,开始下载
                                configDialog.dismiss();
                                // The download URL travels under the extra key ver_update to
                                // UpdateVersion4auth.
                                Intent intent = new Intent();
                                intent.putExtra("ver_update", downloadUrl);
                                intent.setClass(Auth_Logo.this, UpdateVersion4auth.class);
                                startActivity(intent);
                            } else {
                                // 由于空间不足,将无法更新,下面的代码将关闭窗口
                                configDialog.dismiss();
                                // The nested call replaces configDialog with the low space dialog.
                                showDialogByCode(10003);
                            }

                        } else {
                            // 由于检测不到SD卡,无法更新,下面的代码将关闭窗口
                            configDialog.dismiss();
                            showDialogByCode(10002);
                        }

                    }
                });
                cancelBTn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击了取消进行的处理
                        configDialog.dismiss();
                        // Declining sends command 500 without a timer and opens the portal after
                        // two seconds, the same path onStatus takes when no update is needed.
                        GenerateToken.request4UnTimer(Auth_Logo.this, "<CMD><ID>500</ID></CMD>");
                        handler.sendEmptyMessageDelayed(10, 2000);
                    }
                });
                break;
            // Offers an apk already on disk. If the file is gone when Install is pressed,
            // checkForceUpdate decides again whether the forced dialog is needed; it parses
            // minVersion, so onStatus must have set it first.
            case 10001:

                configDialog = createDialogWithCallbacks("", "新版本的安装包已存在,请安装!", "安装", "", new DoneCallback() {
                    @Override
                    public void onDone() {
                        // 安装已经下载好的文件
                        File file = new File(StoragePaths.rootDir, "liaoauth.apk");
                        if (file.exists()) {
                            installApk(file);
                        } else {
                            checkForceUpdate(packageInfo.versionCode, packageInfo.versionName, Integer.valueOf(minVersion),
                                    serverVersionName);
                        }
                    }
                }, new DoneCallback() {
                    @Override
                    public void onDone() {
                        // 退出
                        finish();
                    }
                }, 1, 0);
                break;
            case 10002: {
                String strInfo = "更新失败: <br/><br/>";
                strInfo += "<font color='red'>系统无法检测到SDCARD,请检查SDCARD是否插好!</font><br/>";

                // Website download opens downloadUrl in a viewing app and then ends the app.
                configDialog = createDialogWithCallbacks("", strInfo, "网站下载", "退出", new DoneCallback() {
                    @Override
                    public void onDone() {
                        /*
                         * 在线更新没SD卡默认执行从网站下载apk
                         * 创建一个Uri实例
                         */
                        Uri uri = Uri.parse(downloadUrl);
                        // 创建一个Intent实例
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // 启动Activity
                        startActivity(intent);
                        // 关闭Activity
                        finish();
                    }
                }, new DoneCallback() {
                    @Override
                    public void onDone() {
                        finish();
                    }
                }, 1, 0);
                break;
            }
            case 10003: {
                String strInfo = "更新失败: <br/><br/>";
                strInfo += "<font color='red'>您的SDCARD空间已不足,请清理SDCARD空间!</font><br/>";

                configDialog = createDialogWithCallbacks("", strInfo, "确认退出", "", new DoneCallback() {
                    @Override
                    public void onDone() {
                        finish();
                    }
                }, null, 0, 0);
                break;
            }
            default:
                break;

        }
        if (configDialog != null) {
            configDialog.show();
        }
        return configDialog;
    }

    // 解析xml
    private void parseConfigXml(String xml) {
        try {
            // 得到XMLPULL工厂
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // 创建一个XmlPullParser实例
            XmlPullParser xmlpull = factory.newPullParser();
            xmlpull.setInput(new StringReader(xml));
            // 得到事件的类型,其中START_DOCUMENT、END_DOCUMENT、START_TAG、END_TAG、TEXT
            int eventType = xmlpull.getEventType();
            int state = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = xmlpull.getName();
                        if (tagName.equals("ITEM")) {
                            // nextText reads the element text and leaves the parser on its
                            // END_TAG, which the following next call steps past.
                            if (state == 0) {
                                // 把获取到的XML标签之间的值加入到集合中
                                configItems.add(xmlpull.nextText());
                            }
                        } else if (tagName.equals("VERSION")) {
                            state = 0;
                        }
                        break;
                }
                // 执行下一条事件,并返回结果
                eventType = xmlpull.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void collectDeviceInfo(DeviceInfo dInfo, TelephonyManager mTelephonyManager) {
        String imei = "";
        // IMEI号
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                deviceId = mTelephonyManager.getDeviceId();
            } catch (Exception e) {
                deviceId = "";
            }
            if (deviceId != null && !deviceId.isEmpty()) {
                imei = deviceId;
            } else {
                imei = prefs.getString("custIMEI", "");
                if (imei == null || "".equals(imei)) {
                    imei = AppUtils.getDeviceId();
                    editor.putString("custIMEI", imei);
                    editor.commit();
                }
            }
        } else {
            // Q之后取消了获取deviceId,用下面的方法去获取--Android ID
            imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (imei == null || imei.isEmpty()) {
                imei = prefs.getString("custIMEI", "");
                if (imei == null || "".equals(imei)) {
                    imei = AppUtils.getDeviceId();
                    editor.putString("custIMEI", imei);
                    editor.commit();
                }
            }
        }
        dInfo.setImei(imei);
        // Screen and build details are filled inside a try block, so a failure there is printed
        // and leaves the identifier already set.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int screenHeight = 0;
            screenHeight = dm.heightPixels;
            dInfo.setScreenHeight(screenHeight);
            int screenWidth = 0;
            screenWidth = dm.widthPixels;
            dInfo.setScreenWidth(screenWidth);
            // 屏幕尺寸
            float x = dm.widthPixels / dm.densityDpi;
            float y = dm.heightPixels / dm.densityDpi;
            double screenInches = Math.sqrt(x * x + y * y);// 屏幕尺寸 英寸
            Log.i(TAG, "宽(像素) X 高(像素):" + dm.widthPixels + "X" + dm.heightPixels);
            Log.i(TAG, "dpi====" + dm.densityDpi + "/===========" + dm.densityDpi);
            // 设备厂商
            String manufacturer = Build.MANUFACTURER;
            // A null manufacturer is replaced by a placeholder so the device info always holds a
            // string.
            if (manufacturer == null) {
                manufacturer = "未知";
            }
            dInfo.setManufacturer(manufacturer);
            // 设备型号
            dInfo.setModel(Build.MODEL);
            dInfo.setSdkVersion(Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the offset in seconds, server minus local: a server time of 1000 with a local clock
     * of 998500 ms gives 1000 minus 998, so 2, written to both the status info and the settings
     * record.
     */
    @Override
    public void onTime(long time) {
        // 返回的time是秒
        ResultInfo resultInfo = DataManager.getInstance().getStatusInfo();
        TimeRecord timeRecord = ConfigManager.getInstance().getSettings();
        // 计算与本地时间的差值 (返回的time秒 减去 当前系统的时间除以1000) 结果是xx秒
        long localMissServerTime = (time - (System.currentTimeMillis() / 1000));
        resultInfo.setLocalMissServerTime(localMissServerTime);
        timeRecord.setTime(localMissServerTime);
    }

	/**
	 * Ends the whole process, not only this screen. It sends the collected log when logging is on,
	 * unregisters both receivers registered in onCreate and kills the process, so every path that
	 * calls finish exits the app.
	 */
	@Override
	public void finish() {
		super.finish();
		if (SessionManager.loggingEnabled) {
			LogReporter logReporter = GenerateToken.getLogReporter();
			logReporter.setContent(GenerateToken.getLog());
			logReporter.send(logReporter, 0);
		}
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
		if (exitReceiver != null) {
			unregisterReceiver(exitReceiver);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Acts only for command 600 before any status has arrived. With session state 0 it opens the
	 * portal; otherwise attempts 1 and 2 resend the request with the attempt raised by one, and
	 * attempt 3 or more opens the portal. values holds identifier, private key and public key, in
	 * the order set in case 200.
	 */
	@Override
	public void onTimeout(int commandId, int attempt, String[] values) {
		if ((requestState == 0) && (commandId == 600)) {
			if (appManager.getState() == 0) {
				handler.sendEmptyMessageDelayed(10, 2000);
			} else {
				if (attempt > 2) {
					// 经过三次请求配置服务结束之后跳转进不用再弹出窗口提示用户,直接进入用户选择页面
					handler.sendEmptyMessageDelayed(10, 2000);
				} else {
					// 发起第attempt+1次请求配置信息
					GenerateToken.request(Auth_Logo.this,
							"<CMD><ID>600</ID><ITEM>0</ITEM><ITEM>" + values[0] + "</ITEM><ITEM>"
									+ Build.VERSION.SDK_INT + "</ITEM><ITEM>" + values[1] + "</ITEM><ITEM>" + values[2]
									+ "</ITEM></CMD>",
							600, attempt + 1, values);
				}
			}
		}
	}

	/**
	 * Only the first status reply is handled; requestState becomes 1, so later replies and command
	 * 600 timeouts are ignored.
	 */
	@Override
	public void onStatus(int statusCode, String content, String option) {
		if (requestState == 0) {
			requestState = 1;
			// A 404 status shows the -2 exit dialog after 50 ms instead of going on.
			if (statusCode == 404) {
				handler.sendEmptyMessageDelayed(-2, 50L);
				return;
			}
			if (content.equals("")) {
				handler.sendEmptyMessageDelayed(10, 2000);
				return;
			}
			parseConfigXml(content);
			// Needs at least eight items in the fixed order minimum code, version name, date, URL,
			// size, log, update type and extra; the minimum, size and type must parse as numbers.
			// Each value goes to a field and to the shared CommandSender.
			if (configItems.size() > 0) {
				minVersion = configItems.get(0);
				serverVersionName = configItems.get(1);
				updateDate = configItems.get(2);
				downloadUrl = configItems.get(3);
				fileSize = Double.valueOf(configItems.get(4));
				updateLog = configItems.get(5);
				updateType = Integer.valueOf(configItems.get(6));
				extraInfo = configItems.get(7);
				configStore.setMinVersion(minVersion);
				configStore.setServerVersionName(serverVersionName);
				configStore.setUpdateDate(updateDate);
				configStore.setDownloadUrl(downloadUrl);
				configStore.setFileSize(fileSize);
				configStore.setUpdateLog(updateLog);
				configStore.setUpdateType(updateType);
				configStore.setExtraInfo(extraInfo);
			}
			// A config without version fields asks for no minimum version.
			int code = minVersion == null ? 0 : Integer.valueOf(minVersion);
			// Example: installed code 3 with minimum 5 and type 1 shows the update dialog and
			// stops; with any other type it goes on to the portal without deleting the old apk or
			// sending 500. Code 5 or higher removes the old apk, sends 500 and then opens the
			// portal.
			if (packageInfo.versionCode < code) {
				if (updateType == 1) {
					handler.post(new UpdateDialogTask());
					return;
				}
			} else {
				// 删除已下载的APK文件
				deleteOldApk();
				GenerateToken.request4UnTimer(Auth_Logo.this, "<CMD><ID>500</ID></CMD>");
			}
			handler.sendEmptyMessageDelayed(10, 2000);
		}
	}

	/**
	 * Compared with the stored protocol_ver, which reads 0 until the user agrees and 1000
	 * afterwards, so the agreement dialog shows only until then.
	 */
	private int protocolVersion = 0;
	private String protocolUrl = "https://www.authservice.example/protocol.htm";

	private String privacyUrl = "https://www.authservice.example/priprotocol.htm";

	private SharedPreferences.Editor editor;
	private SharedPreferences prefs = null;

	/**
	 * Order matters here: prefs and editor must be set before requestDeviceConfig and
	 * collectDeviceInfo read them, and both receivers are registered here because the overridden
	 * finish unregisters them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化配置文件
		new LiaoServerConfigFile(this).copyConfigIfMissing("LiaoServer");
		setContentView(R.layout.auth_logo);
		// Registered once here (finish() unregisters them): the exit broadcast comes while this
		// screen is in the background.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("AuthExitApp");
		registerReceiver(exitReceiver, intentFilter);
		IntentFilter connectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionReceiver, connectionFilter);
		versionTextView = Auth_Logo.this.findViewById(R.id.versionName);
		appManager = SessionManager.getInstance();
		configStore = appManager.getCommandSender();
		prefs = PreferencesHelper.getPreferences(Auth_Logo.this);
		editor = prefs.edit();
		if (prefs.getInt("protocol_ver", 0) == protocolVersion) {
			// Each entry joins two numbers and a page link with commas and is handed to
			// createOauthDialog together with the dialog text.
			String[] hlNames = { "0,6," + protocolUrl, "7,14," + privacyUrl };
			configDialog = createOauthDialog("用户协议和隐私政策", "", "同意", "不同意", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					configDialog.dismiss();
					// Agreeing stores 1000, so the next launch skips this dialog and goes straight
					// to the delayed request.
					editor.putInt("protocol_ver", 1000);
					editor.commit();
					requestDeviceConfig();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					configDialog.dismiss();
					finish();
				}
			}, 1, 0, hlNames);
			if (configDialog != null) {
				configDialog.show();
			}
		} else {
			// 下次进来就走这里
			versionTextView.postDelayed(new Runnable() {

				@Override
				public void run() {
					requestDeviceConfig();
				}
			}, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Registered for connectivity changes in onCreate and released in finish.
	 */
	private BroadcastReceiver connectionReceiver = new ConnectionChangeReceiver();

	/**
	 * Any AuthExitApp broadcast ends the app through the overridden finish.
	 */
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

}
