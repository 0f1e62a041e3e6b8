/*
 * Hosts the authenticator's main screen: a TabHost with five tabs whose selection swaps fragments
 * from PageManager into one of two frames. onCreate sets up singletons, a background handler
 * thread, a receiver and alarm for the "cc.action.startscan" broadcast, then reads bind_table to
 * pick the starting tab. If a start password is stored, it hides the tab bar and shows the secret
 * page on tab 4 until verifyStartPassword gets a match. Permission requests go through
 * requestPermissionsThen and onRequestPermissionsResult, which share permissionCallback and
 * request code 888. Two Back presses within 2 s save settings and account keys to preferences,
 * broadcast an exit action and finish.
 */
package com.drarozo.authenticator.project;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.ConfigManager;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.data.TimeRecord;
import com.drarozo.authenticator.database.DatabaseHelper;
import com.drarozo.authenticator.fragment.PageInfo;
import com.drarozo.authenticator.fragment.PageManager;
import com.drarozo.authenticator.utils.PreferencesHelper;
import com.drarozo.authenticator.utils.StringUtils;
import com.drarozo.authenticator.utils.TabViewFactory;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class Auth_Portal_FragmentActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Singleton holding the current account's status; onCreate fills it from the logged-in
     * bind_table row, and checkLoginState and exitApp read it back.
     */
    private DataManager accountManager = null;
    private FrameLayout tabhostBgFrame;
    private RelativeLayout tabPersonal,tabSafe,tabSetting ,tabUserManage ,tabSecret ;//个人,安全设置,设置
    private TabHost tabHost;
    private TabWidget tabWidget;
    private String userId;
    private FrameLayout dynamicFrame,otherFrame;
    private PageManager pageManager;
    /**
     * The new fragment to be displayed.
     */
    private Fragment newContent = null;
    private SessionManager sessionManager=null;
    private LayoutInflater inflater;
    private String appVersion;
    /**
     * Tab picked in onCreate from bind_table (0, 1 or 2); verifyStartPassword returns to it after
     * a correct start password. Tab changes made later do not update it.
     */
    int currentTabIndex = 0;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;
    private Cursor cursor = null;
    private Fragment currentFragment;
    /**
     * Time of the last tab_safe open that was more than 10 s after the previous one. It starts at
     * 0, so the first open always takes that branch.
     */
    private long lastSafeTabTime = 0;
    private PromptDialog dialog;
    /**
     * Time of the Back press that showed the exit toast; dispatchKeyEvent compares the next press
     * against it.
     */
    private long lastBackPressTime = 0;
    /**
     * Background looper where ScanRunnable runs, so alarm scheduling stays off the main thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private BroadcastReceiver scanReceiver;

    private AlarmManager alarmManager;
    private PendingIntent pi;
    private Runnable scanRunnable;
    /**
     * Carries the same action as the receiver's filter, so the alarm built from it fires back into
     * this activity's own receiver.
     */
    private static final Intent scanIntent = new Intent("cc.action.startscan");
    private PermissionCallback permissionCallback;
    /**
     * Only permission results with this code are handled in onRequestPermissionsResult; any other
     * code goes to the superclass.
     */
    private int requestCode = 888; //权限申请回调码
    private ConfigManager accountStore = null;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.auth_portal_activity);

        accountStore =  com.drarozo.authenticator.account.ConfigManager.getInstance();
        accountManager = com.drarozo.authenticator.account.DataManager.getInstance();
        // May be null; the start-password check near the end of onCreate tests for that before
        // reading its label.
        TimeRecord appSettings = accountStore.getSettings();
        sessionManager = com.drarozo.authenticator.account.SessionManager.getInstance();
        keepScreenOn(1);
        // Quit in onDestroy; until then its looper runs every posted ScanRunnable.
        handlerThread = new HandlerThread("BeaconServiceThread",Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        dynamicFrame = this.findViewById(R.id.auth_portal_framelayout);
        otherFrame = this.findViewById(R.id.auth_portal_other_framelayout);
        pageManager = com.drarozo.authenticator.fragment.PageManager.getInstance(this);
        dbHelper = new DatabaseHelper(this);
        // Opened only for the tab choice below; the finally block closes both the database and the
        // helper.
        db = dbHelper.getWritableDatabase();

        scanReceiver = createBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cc.action.startscan");
        // The receiver is registered once here and unregistered in onDestroy.
        registerReceiver(scanReceiver, intentFilter);
        // The one PendingIntent that scheduleScan sets and that cancelScanTask and onDestroy
        // cancel.
        pi = PendingIntent.getBroadcast(this,0,scanIntent,0);
        alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

        //获取应用版本号
        try {
            // Passed to the settings page. It stays null if the package lookup throws.
            appVersion = this.getPackageManager().getPackageInfo("com.drarozo.authenticator", 0).versionName;;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //获取用户id
        this.userId = sessionManager.getDeviceInfo().getImei();
        //初始化tab
        this.initTabs();
        //打开默认页面，动态密码
        this.showInitialPage();


        // Tab choice: a row with fdstate and fdcurrent both "1" means a logged-in account (tab 0).
        // Any row with fdstate "1" means a bound but inactive account (tab 2). Otherwise
        // registration (tab 1). TabHost ignores setCurrentTab for the tab already showing, so tab
        // 0 fires no listener here; showInitialPage has already shown its page.
        if(db.isOpen()){
            try {
                //判断tab选项栏默认页面
                //首先读取绑定表，查询当前是否有登录账号
                cursor = this.db.query("bind_table",new String[]{"fdid","fdliaoid","fdkey","fdliaoname","fdstate","fdcurrent"},"fdstate = ? and fdcurrent = ?",new String[]{"1","1"},null,null,null,null);
                //如果有登录的账号
                if(cursor.getCount()>0){
                    // Only the first matching row is used, even if several match.
                    cursor.moveToFirst();
                    //存入单例数据
                    accountManager.updateStatus(0,cursor.getString(1),cursor.getString(2),cursor.getString(3),appSettings.getTime());
                    //并且跳转到动态密码界面
                    tabHost.setCurrentTab(0);
                    currentTabIndex = 0;
                }
                else
                {
                    // Closed before the cursor field is reassigned, so the finally block has only
                    // the second cursor left to close.
                    cursor.close();
                    //没有登录账号的情况下，查询绑定表是否有绑定过账号
                    cursor = this.db.query("bind_table", new String[]{"fdid", "fdliaoid", "fdkey", "fdstate", "fdcurrent"}, "fdstate = ?", new String[]{"1"}, null, null, null, null);
                    //如果绑定表有过绑定过账号，跳转到设置页面
                    if(cursor.getCount()>0){
                        tabHost.setCurrentTab(2);
                        currentTabIndex = 2;
                    }
                    //如果没有绑定过账号，跳转到注册(安全设置)页面
                    else
                    {
                        tabHost.setCurrentTab(1);
                        currentTabIndex = 1;
                    }

                }
                // Reached only when neither query threw.
                this.dbHelper.createAuthStateTableIfMissing(this.db);

            }catch(Exception e){
                e.printStackTrace();
            }
            finally {
                if (cursor != null) cursor.close();
                this.db.close();
                this.dbHelper.close();
            }


        }
        //如果启动密码存在，设置tabhost背景执行隐藏
        if (appSettings!=null && !appSettings.getLabel().equals("")){
            tabhostBgFrame.setVisibility(View.GONE);
            tabHost.setCurrentTab(4);

            this.showPage(this.pageManager.getSecretPage(this.userId));
        }

        // Created last. The receiver posts this instance on every scan broadcast.
        scanRunnable = new ScanRunnable();
    }
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] strPermissions, int[] iGrantResults) {
        // The callback is cleared after one use, so a later result with this code and no new
        // request does nothing.
        if (reqCode == requestCode) {
            if (allGranted(iGrantResults)){
                if (permissionCallback == null) return;
                permissionCallback.onPermissionGranted();
            } else {
                if (permissionCallback == null) return;
                permissionCallback.onPermissionDenied();
            }
            permissionCallback = null;
        } else{
            super.onRequestPermissionsResult(reqCode, strPermissions, iGrantResults);
        }
    }
    /**
     * An empty array counts as denied. For example, {GRANTED, DENIED} returns false at the second
     * entry, and {GRANTED, GRANTED} returns true.
     */
    public boolean allGranted(int[] iGrantResults) {
        // 结果为空时视为未授权
        if (iGrantResults.length < 1)  return false;
        for (int iResult : iGrantResults) {
            if (iResult != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Stops at the first permission not yet granted. An empty argument list returns true.
     */
    private boolean hasPermissions(String... strPermissions) {
        boolean bResult = true;
        for (String str : strPermissions) {
            int perRet = ContextCompat.checkSelfPermission(this, str);
            if (perRet != PackageManager.PERMISSION_GRANTED) {
                bResult = false;
                break;
            }
        }
        return bResult;
    }


    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every first Back key-down is consumed here while any tab other than 4 is showing. Other
        // keys, repeat events and tab 4, the start-password screen, fall through to the default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Tab 4 is the start-password screen; Back there falls through to the default
            // handling.
            if(tabHost.getCurrentTab()!=4)
            {
                // Example: a press at t=0 shows the toast and stores 0. A press at 1500 ms exits.
                // A press at 2500 ms instead shows the toast again and stores the new time.
                if (System.currentTimeMillis() - lastBackPressTime > 2*1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                }else {
                    this.exitApp();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Saves the stored time and start password, a read flag, and the current account's secret and
     * seed as one map through PreferencesHelper. It then sends the "AuthExitApp" broadcast and
     * finishes this activity.
     */
    private void exitApp(){
        HashMap<String,Object> apphashmap = new HashMap<>();

        TimeRecord timeRecord = accountStore.getSettings();
        apphashmap.put("localMissServer_long_Time", timeRecord.getTime());
        apphashmap.put("rootpassword", timeRecord.getLabel());
        apphashmap.put("isRead", true);

        ResultInfo info = com.drarozo.authenticator.account.DataManager.getInstance().getStatusInfo();
        String secret = StringUtils.toSafeString(info.getSecret());
        String seed  =  StringUtils.toSafeString(info.getSeed());

        apphashmap.put("public_key",secret);
        apphashmap.put("private_key", seed);
        PreferencesHelper.saveMap(this,apphashmap);

        Intent intent = new Intent();
        intent.setAction("AuthExitApp");
        this.sendBroadcast(intent, null);

        super.finish();
    }

    /**
     * onReceive runs on the main thread and only hands the work to the background handler.
     */
    private BroadcastReceiver createBroadcast() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(scanRunnable);
            }
        };
    }

    /**
     * Adds the dynamic password fragment through showPage, so it is in place before onCreate picks
     * a tab.
     */
    private void showInitialPage(){
             //default action: show dynamic password.
            PageInfo dynamicPasswordPage = this.pageManager.getDynamicPasswordPage(this.userId);
            this.showPage(dynamicPasswordPage);
    }


    /**
     * Adds FLAG_KEEP_SCREEN_ON to this window on API 17 and above; on older releases it does
     * nothing.
     */
    private void keepScreenOn(int msgType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * One-shot alarm on the elapsed-realtime clock that can wake the device. A time of 5000 fires
     * pi about 5 s after the call.
     */
    private void scheduleScan(PendingIntent pi ,long time) {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pi);
    }

    /**
     * Removes queued runs and any pending alarm, so at most one alarm is outstanding when
     * scheduleScan follows.
     */
    private void cancelScanTask(){
        handler.removeCallbacks(scanRunnable);
        alarmManager.cancel(pi);
    }

    /**
     * True as soon as any permission in the list needs a rationale.
     */
    private boolean shouldShowRationale(String... strPermissions) {
        boolean bResult = false;
        for (String str : strPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, str)) {
                bResult = true;
                break;
            }
        }
        return bResult;
    }
    /**
     * Asks the system unless iDirectRequest is 1 and a rationale should be shown; in that case no
     * request is made and the stored callback stays set. With iDirectRequest 0 the request is
     * always made.
     */
    private void requestPermissions(String strNeedPer, int iDirectRequest, int reqCode, String... mustNeedPers) {
        if (!shouldShowRationale(mustNeedPers) || (iDirectRequest != 1)) {
            ActivityCompat.requestPermissions(this, mustNeedPers, reqCode);
        }
    }

    /**
     * Codes 0, 6000 and 901 rebuild the dialog with listener null. Code 0 with a null or blank
     * message uses the default network text. Any other code shows the dialog as last built. dialog
     * is created in initTabs, so this needs initTabs to have run first.
     */
    protected void showError(int code, String message) {
        if (code == 0) {
            dialog.setListener(null);
            if (message != null && !"".equals(message.trim())){
                 dialog.buildView(R.layout.prompt_normal, "网络错误提示", message);
            }else{
                dialog.buildView(R.layout.prompt_normal, "网络错误提示", "网络连接错误,请检测网络设置");
            }


        } else if (code == 6000) {
            dialog.setListener(null);
            dialog.buildView(R.layout.prompt_normal, "提示", message);

        } else if (code == 901) {
            dialog.setListener(null);
            dialog.buildView(R.layout.prompt_normal, "提示", "请先申请手机令牌");



        }
        dialog.show();
    }

    /**
     * Needs inflater, which initTabs sets just before calling this. The user-manage and secret
     * indicators get no text or icon.
     */
    public void bindTabViews() {

        this.tabhostBgFrame = this.findViewById(R.id.tabhost_bg);

        this.tabHost = this.findViewById(android.R.id.tabhost);

        this.tabWidget = this.findViewById(android.R.id.tabs);

        this.tabPersonal = (RelativeLayout) this.inflater.inflate(R.layout.auth_tab_indicator, this.tabWidget, false);

        ((TextView) this.tabPersonal.findViewById(R.id.tabhost_text)).setText(R.string.dynamic_password_tv_title);



        this.tabPersonal.findViewById(R.id.tabhost_icon).setBackgroundResource(R.drawable.skin_maup_tabs_personal_btn);

        this.tabSafe = (RelativeLayout) this.inflater.inflate(R.layout.auth_tab_indicator, this.tabWidget, false);

        ((TextView) this.tabSafe.findViewById(R.id.tabhost_text)).setText(R.string.head_message_layout_title);

        this.tabSafe.findViewById(R.id.tabhost_icon).setBackgroundResource(R.drawable.skin_maup_tabs_safe_btn);

        this.tabSetting = (RelativeLayout) this.inflater.inflate(R.layout.auth_tab_indicator, this.tabWidget, false);

        ((TextView) this.tabSetting.findViewById(R.id.tabhost_text)).setText(R.string.setting_manage_layout_title);

        this.tabSetting.findViewById(R.id.tabhost_icon).setBackgroundResource(R.drawable.skin_maup_tabs_other_btn);

        this.tabUserManage = (RelativeLayout) this.inflater.inflate(R.layout.auth_tab_indicator, this.tabWidget, false);

        this.tabSecret = (RelativeLayout) this.inflater.inflate(R.layout.auth_tab_indicator, this.tabWidget, false);

    }

    /**
     * Returns 0 and shows the 901 prompt when there is no status or its token is empty; otherwise
     * returns 1.
     */
    public int checkLoginState(){
        ResultInfo accountStatus = accountManager.getStatusInfo();
        if(accountStatus==null || accountStatus.getToken().equals("")){
            showError(901, null);

            return 0;

        }else {
            return 1;
        }
    }
    /**
     * The order of addTab fixes the indices used across this class: 0 personal, 1 safe, 2 setting,
     * 3 user manage, 4 secret. TabViewFactory supplies each tab's content, while the pages
     * themselves go into the two frames through showPage.
     */
    public void addTabs() {

        TabHost.TabSpec tabSpecPersonal = this.tabHost.newTabSpec("tab_personal");
        tabSpecPersonal.setIndicator(this.tabPersonal);
        tabSpecPersonal.setContent(new TabViewFactory(this.getBaseContext()));
        this.tabHost.addTab(tabSpecPersonal);

        //设置二级标题栏 注册(安全设置)
        TabHost.TabSpec tabSpecSafeSetting = this.tabHost.newTabSpec("tab_safe");
        tabSpecSafeSetting.setIndicator(this.tabSafe);
        tabSpecSafeSetting.setContent(new TabViewFactory(this.getBaseContext()));
        this.tabHost.addTab(tabSpecSafeSetting);

        TabHost.TabSpec tabSpecSetting = this.tabHost.newTabSpec("tab_setting");
        tabSpecSetting.setIndicator(this.tabSetting);
        tabSpecSetting.setContent(new TabViewFactory(this.getBaseContext()));
        this.tabHost.addTab(tabSpecSetting);

        TabHost.TabSpec tabSpecUserManage = this.tabHost.newTabSpec("tab_usermanage");
        tabSpecUserManage.setIndicator(this.tabUserManage);
        tabSpecUserManage.setContent(new TabViewFactory(this.getBaseContext()));
        this.tabHost.addTab(tabSpecUserManage);

        TabHost.TabSpec tabSpecSecret = this.tabHost.newTabSpec("tab_secret");
        tabSpecSecret.setIndicator(this.tabSecret);
        tabSpecSecret.setContent(new TabViewFactory(this.getBaseContext()));
        this.tabHost.addTab(tabSpecSecret);

    }

    /**
     * setup() must come before addTabs. Tab 0 is selected before the listener is attached, so no
     * page is loaded from here.
     */
    public void initTabs() {

        this.inflater = LayoutInflater.from(this);
        this.bindTabViews();
        this.tabHost.setup();
        this.addTabs();
        this.tabHost.setCurrentTab(0);

         dialog = new PromptDialog(this, inflater,R.style.dialogC);


        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                PageInfo pageInfo;
                if (tabId.equals("tab_personal")) {
                    // When there is no login, the listener switches to tab 1, which enters the
                    // listener again as tab_safe and shows the register page.
                    int resultid= checkLoginState();
                    if(resultid==1)
                    {
                        pageInfo = Auth_Portal_FragmentActivity.this.pageManager.getDynamicPasswordPage(Auth_Portal_FragmentActivity.this.userId);
                        Auth_Portal_FragmentActivity.this.showPage(pageInfo);
                    }
                    else if (resultid==0)
                    {
                        Auth_Portal_FragmentActivity.this.tabHost.setCurrentTab(1);
                    }
                } else {
                    if (tabId.equals("tab_safe")) {
                        long current = System.currentTimeMillis();
                        // More than 10 s since the stored time passes the old stored time and
                        // stores the new one; otherwise it passes the current time. Example:
                        // stored 0, now 20000 gives getRegisterPage(0) and stores 20000. At 25000
                        // it gives getRegisterPage(25000) and 20000 stays stored.
                        if (current-lastSafeTabTime>10000) {
                            pageInfo = Auth_Portal_FragmentActivity.this.pageManager.getRegisterPage(lastSafeTabTime);
                            lastSafeTabTime = current;
                        } else {
                            pageInfo = Auth_Portal_FragmentActivity.this.pageManager.getRegisterPage(current);
                        }
                        Auth_Portal_FragmentActivity.this.showPage(pageInfo);
                    } else if (tabId.equals("tab_setting")){
                        pageInfo = Auth_Portal_FragmentActivity.this.pageManager.getSettingPage(Auth_Portal_FragmentActivity.this.appVersion);
                        Auth_Portal_FragmentActivity.this.showPage(pageInfo);
                    } else {
                        //nop.
                    }

                }
            }
        });
    }

    /**
     * On a match it switches from tab 4 to the saved tab, which fires the listener to load that
     * tab's page, and shows the tab bar again. On a mismatch the bar stays hidden and a red toast
     * is shown.
     */
    public void verifyStartPassword(String password) {

        TimeRecord appSettings = accountStore.getSettings();
        String startpassword = appSettings.getLabel();

        if(password.equals(startpassword)){
            tabHost.setCurrentTab(currentTabIndex);
            this.tabhostBgFrame.setVisibility(View.VISIBLE);
        }else
        {
            Toast.makeText(this, Html.fromHtml("<font color='#ff0000'>启动密码错误,请重试!</font>"), Toast.LENGTH_LONG).show();
            this.tabhostBgFrame.setVisibility(View.GONE);

        }


    }


    /**
     * Tab 3 gets nothing from the listener, so the user-manage page is shown directly after
     * selecting it.
     */
    public void showSettingPage() {
        tabHost.setCurrentTab(3);
        showPage(pageManager.getUserManagePage());
    }

    /**
     * 6.0以上版本获取权限封装方法
     *
     * @param strNeedPer 权限说明
     * @param mustNeedPers 需要申请的权限
     */
    public void requestPermissionsThen(String strNeedPer, int iDirectRequest, PermissionCallback callBack, String... mustNeedPers) {
        // A null or empty list returns without calling the callback at all.
        if ((mustNeedPers == null) || (mustNeedPers.length == 0)) {
            return;
        }
        this.permissionCallback = callBack;
        // Below API 23 permissions are granted at install, so the callback runs at once and is
        // cleared.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || hasPermissions(mustNeedPers)) {//如果小于6.0版本或者已经有权限，直接回调
            if (this.permissionCallback != null) {
                this.permissionCallback.onPermissionGranted();
                this.permissionCallback = null;
            }
        } else {
            this.requestPermissions(strNeedPer, iDirectRequest, requestCode, mustNeedPers);
        }
    }

    /**
     * 获取权限回调的接口
     */
    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Two frames: the dynamic password fragment is added to its own frame only when
     * currentFragment is not already in the fragment manager, so it stays attached and is just
     * revealed again. Every other page replaces the content of the second frame. On the first call
     * currentFragment is null, so the fragment is added.
     */
    public void showPage(PageInfo pageInfo){
        String key = pageInfo.key;
        Fragment fragment = pageInfo.fragment;
        this.newContent = fragment;
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

        if (pageInfo.key.equals("DYNAMIC_PASSWORD")) {
            if (this.getSupportFragmentManager().getFragments()==null || !(this.getSupportFragmentManager().getFragments().contains(this.currentFragment))){
                transaction.add(R.id.auth_portal_framelayout, fragment);
                transaction.show(fragment);
                transaction.commit();
            }
            this.dynamicFrame.setVisibility(View.VISIBLE);
            this.otherFrame.setVisibility(View.GONE);
            this.currentFragment = fragment;
        } else {
                this.otherFrame.setVisibility(View.VISIBLE);
                this.dynamicFrame.setVisibility(View.GONE);
                transaction.replace(R.id.auth_portal_other_framelayout, fragment);
                // Allowing state loss lets the replacement commit even after the activity state
                // has been saved.
                transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the alarm and unregisters the receiver before the handler thread stops, so no
        // scan broadcast is posted to a dead looper.
        this.alarmManager.cancel(pi);
        this.unregisterReceiver(scanReceiver);
        handlerThread.quit();

        super.onDestroy();    // 最后调用父方法
    }

    /**
     * Each run cancels pending work and sets a 5 s alarm, whose broadcast reaches scanReceiver,
     * which posts this runnable again. The result is a 5 s cycle that continues until onDestroy.
     */
    private class ScanRunnable implements Runnable {
        private ScanRunnable() {
        }

        @Override
        public void run() {
            cancelScanTask();
            scheduleScan(pi, 5000);
        }
    }

}
