/*
 * Runs a blocking loading screen that sends one command to the server and turns the asynchronous
 * reply into a stored result and an activity result; the intent action picks the command. onCreate
 * reads the extras and registers the activity with PushDispatcher so replies reach the
 * FullCallback methods. It then sends the request through GenerateToken and arms a 20-second
 * timeout. Each callback posts a coded message to the handler after 50 ms, and the handler lets
 * only the first outcome through by way of the finished flag. That outcome either writes the
 * binding to bind_table and preferences and finishes, or shows a PromptDialog whose cancel action
 * sets the result and finishes.
 */
package com.drarozo.authenticator.project;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.drarozo.authenticator.GenerateToken;
import com.drarozo.authenticator.R;
import com.drarozo.authenticator.push.FullCallback;
import com.drarozo.authenticator.push.PushDispatcher;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.data.TimeRecord;
import com.drarozo.authenticator.data.DeviceInfo;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.ConfigManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.database.DatabaseHelper;
import com.drarozo.authenticator.utils.PreferencesHelper;
import com.drarozo.authenticator.utils.StringUtils;
import com.drarozo.authenticator.utils.TokenUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements FullCallback so PushDispatcher can deliver server replies to this instance while it
 * is the registered loadingScreen.
 */
public class Auth_Loading extends android.app.Activity implements FullCallback {

    /**
     * userId, currentToken and liaoName are filled from the server reply, with the account masked
     * or passed through encryptShort; userToken and code come from the intent, and action selects
     * the request.
     */
    private String userId, currentToken, userToken, liaoName, code, action;

    private LayoutInflater inflater;
    private PromptDialog dialog;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase database = null;
    /**
     * Server time in seconds as reported by onDetail or onTime; showResult(2000) multiplies it by
     * 1000L to get milliseconds for Calendar.
     */
    private long serverTime = 0;
    // Difference between server clock and local clock, in seconds
    private long timeOffset = 0;
    private java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stays 0 until the handler accepts its first outcome, then stays 1; every handler case checks
     * it, so a late reply or the 20-second timeout arriving afterwards is ignored.
     */
    private int finished = 0;
    private DeviceInfo deviceInfo = null;
    /**
     * Set in onCreate, 0 for changeAcc and 1 for cmd_request4authstate; showResult(610) uses it to
     * choose between only returning RESULT_OK and updating bind_table first.
     */
    private int mode = 0;

    public class PromptAction implements PromptDialog.PromptListener {

        /**
         * The code handed over by showResult; onCancel sets a result only for 1001, 2000 and 4000,
         * and any other code just finishes the activity.
         */
        private int action;

        public PromptAction(int action) {
            this.action = action;
        }

        @Override
        public void onConfirm() {
        }

        @Override
        public void onCancel() {
            // Whatever the code, the activity finishes after this switch, so dismissing any prompt
            // ends the loading screen.
            switch(this.action) {
                case 1001:
                    setResult(android.app.Activity.RESULT_CANCELED, new Intent());
                    break;
                case 2000:
                    HashMap<String, Object> settings = new HashMap<String, Object>();
                    // Persists the offset computed in onTime under this key before reporting
                    // success, so it outlives the activity.
                    settings.put("localMissServer_long_Time", timeOffset);
                    PreferencesHelper.saveMap(Auth_Loading.this, settings);
                    setResult(android.app.Activity.RESULT_OK, new Intent());
                    break;
                case 4000:
                    setResult(android.app.Activity.RESULT_OK, new Intent());
                    break;
                default:
                    break;
            }
            Auth_Loading.this.finish();
        }

        @Override
        public void onButtonsReady(Button cancelButton, Button okButton) {
        }

    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 400:
                case 404:
                case 440:
                case 610:
                case 2000:
                case 4000:
                case 4101:
                    // These codes share one path: the first to arrive marks the screen finished
                    // and shows its prompt; 440 is also the 20-second timeout posted in onCreate.
                    if (finished != 0)
                        return;
                    finished = 1;
                    showResult(msg.what, null);
                    break;
                case 1000:
                    if (finished == 0) {
                        finished = 1;
                        Bundle params = msg.getData();
                        // The keys come from the bundle built in onDetail; they are saved to
                        // preferences before the database write, so they persist even if the
                        // transaction below fails.
                        String publicKey = params.getString("public_key");
                        String privateKey = params.getString("private_key");
                        HashMap<String, Object> keyPairs = new HashMap<String, Object>();
                        keyPairs.put("public_key", publicKey);
                        keyPairs.put("private_key", privateKey);
                        PreferencesHelper.saveMap(Auth_Loading.this, keyPairs);

                        // The database is closed in the finally block after each use, so it is
                        // reopened here when it is missing or closed.
                        if (database == null || !database.isOpen())
                            database = dbHelper.getWritableDatabase();
                        try {
                            database.beginTransaction();
                            ContentValues cvs = new ContentValues();
                            // Clears the current flag on every row and removes any row with the
                            // same key; the same ContentValues is reused, so the later puts
                            // overwrite fdcurrent to 1 and, after a commit, the inserted row is
                            // the only current one.
                            cvs.put("fdcurrent", 0);
                            database.update("bind_table", cvs, null, null);
                            database.delete("bind_table", "fdkey = ?", new String[]{currentToken});
                            cvs.put("fdliaoid", userId);
                            cvs.put("fdkey", currentToken);
                            cvs.put("fdliaoname", liaoName);
                            cvs.put("public_key", publicKey);
                            cvs.put("private_key", privateKey);
                            cvs.put("fdstate", 1);
                            cvs.put("fdcurrent", 1);
                            database.insert("bind_table", null, cvs);
                            database.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            database.endTransaction();
                            database.close();
                            dbHelper.close();
                        }

                        Intent intent = new Intent();
                        intent.putExtra("currentToken", currentToken);
                        setResult(android.app.Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
                case 1001:
                    if (finished != 0)
                        return;
                    finished = 1;
                    showResult(1001, null);
                    break;
                case 6000:
                    if (finished == 0) {
                        finished = 1;
                        Bundle params = msg.getData();
                        // Builds text of the form name(maskedAcc) from the onInfo bundle; a
                        // missing value is concatenated as the text null.
                        String bindDes = "" + params.getString("liaoName");
                        bindDes += "(" + params.getString("liaoAcc") + ")";
                        showResult(6000, bindDes + "\n令牌已经失效,请立刻重新申请令牌");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void showResult(int resultCode, String info) {
        // Stops work after finish, for example when the 20-second timeout fires after onRestart
        // has already closed the screen with no outcome.
        if (isFinishing())
            return;
        switch (resultCode) {
            case 400:
                dialog.setListener(new PromptAction(400));
                dialog.buildView(R.layout.prompt_normal, "提示: ", "二维码信息过时\n");
                break;
            case 404:
                // 404 reuses the 440 listener, so cancelling only finishes without setting a
                // result.
                dialog.setListener(new PromptAction(440));
                dialog.buildView(R.layout.prompt_normal, "提示: ", "发现您的网络校验异常,请重试");
                break;
            case 440:
                dialog.setListener(new PromptAction(440));
                dialog.buildView(R.layout.prompt_normal, "提示: ", "请求已超时,请重试");
                break;
            case 600:
                dialog.setListener(new PromptAction(600));
                dialog.buildView(R.layout.prompt_normal, null,
                        "您的当前时间与实际时间有误差,建议进行日期和时间自动同步,\n请尝试:[设置]-[日期和时间],选择[自动]");
                break;
            case 610:
                // The 610 outcome ends without a dialog: mode 1 only returns RESULT_OK, while mode
                // 0 records the account switch first.
                if (mode == 1) {
                    setResult(Activity.RESULT_OK);
                } else if (mode == 0) {
                    if (database == null || !database.isOpen())
                        database = dbHelper.getWritableDatabase();
                    try {
                        database.beginTransaction();
                        ContentValues cvs = new ContentValues();
                        // Every row loses the current flag, then only the row whose fdkey matches
                        // currentToken is rewritten as current; unlike the 1000 path nothing is
                        // inserted, so an unknown key leaves no row current.
                        cvs.put("fdcurrent", 0);
                        database.update("bind_table", cvs, null, null);
                        cvs.put("fdliaoid", userId);
                        cvs.put("fdkey", currentToken);
                        cvs.put("fdliaoname", liaoName);
                        cvs.put("fdstate", 1);
                        cvs.put("fdcurrent", 1);
                        database.update("bind_table", cvs, "fdkey = ?", new String[]{currentToken});
                        // The shared ResultInfo is updated in place with result 121 and the new
                        // account, and flagged as changed.
                        ResultInfo item = DataManager.getInstance().getStatusInfo();
                        item.setResult(121);
                        item.setUserId(userId);
                        item.setToken(currentToken);
                        item.setUsername(liaoName);
                        item.setChanged(1);

                        database.setTransactionSuccessful();
                        HashMap<String, Object> keyPairs = new HashMap<String, Object>();
                        // Seed and secret are stored as private and public key, the same pairing
                        // onDetail uses when it fills ResultInfo.
                        keyPairs.put("public_key", item.getSecret());
                        keyPairs.put("private_key", item.getSeed());
                        PreferencesHelper.saveMap(Auth_Loading.this, keyPairs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        database.endTransaction();
                        database.close();
                        dbHelper.close();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("resultCode", 1002);
                    // The caller receives the custom result code 601, with resultCode 1002 in the
                    // extras, rather than RESULT_OK.
                    setResult(601, intent);
                }
                finish();
                return;
            case 2000:
                Calendar nowCal = Calendar.getInstance();
                // serverTime is in seconds; for example 5000 becomes 5,000,000 ms for Calendar,
                // which dateFormat then renders.
                nowCal.setTimeInMillis(serverTime * 1000L);
                dialog.setListener(new PromptAction(2000));
                dialog.buildView(R.layout.prompt_normal, "提示: ",
                        "校时成功\n\n服务器时间为:" + dateFormat.format(nowCal.getTime()));
                break;
            case 4000:
                dialog.setListener(new PromptAction(4000));
                dialog.buildView(R.layout.prompt_normal, "提示: ",
                        "\n解绑成功!\n");
                break;
            case 4101:
                // 4101 is posted by onResult after the session is stored, and returns RESULT_OK
                // without a dialog.
                setResult(android.app.Activity.RESULT_OK);
                finish();
                return;
            case 6000:
                dialog.setListener(new PromptAction(6000));
                dialog.buildView(R.layout.prompt_normal, "提示", info);
                break;
            case 1000:
                dialog.setListener(new PromptAction(1000));
                dialog.buildView(R.layout.prompt_normal, "提示: ",
                        "\n申请成功,您可以正常使用\n");
                break;
            case 1001:
                dialog.setListener(new PromptAction(1001));
                dialog.buildView(R.layout.prompt_normal, "提示: ",
                        "绑定令牌失败,请重新绑定\n");
                break;
            default:
                return;
        }
        dialog.show();
    }

    /**
     * Builds a command of the form <CMD><ID>n</ID> followed by one <ITEM> per value and passes it
     * to GenerateToken.request with the expected reply id; values are concatenated unchanged, so a
     * null extra becomes the text null.
     */
    private void sendRequest(int cmdId) {
        switch (cmdId) {
            case 400:
                Intent intent = getIntent();
                // The unbind command carries the key pair passed in the caller's intent, not the
                // one held in ResultInfo.
                String public_key = intent.getStringExtra("public_key");
                String private_key = intent.getStringExtra("private_key");
                String unbindCommand = "<CMD><ID>400</ID>" + "<ITEM>"
                        + userToken + "</ITEM>" + "<ITEM>"
                        + deviceInfo.getImei() + "</ITEM>" + "<ITEM>"
                        + private_key + "</ITEM>" + "<ITEM>" + public_key
                        + "</ITEM></CMD>";
                GenerateToken.request(this, unbindCommand, 400, 0, null);
                break;

            case 500:
                GenerateToken.request(this, "<CMD><ID>500</ID></CMD>",
                        500, 0, null);
                break;
            case 100:
                // cmdId 100 sends command 300 with the IMEI, the intent's code and the version
                // info; the IMEI and code are also passed as a separate array.
                String info = deviceInfo.getVersionInfo(this);
                GenerateToken.request(this,
                        "<CMD><ID>300</ID>" + "<ITEM>" + deviceInfo.getImei()
                                + "</ITEM>" + "<ITEM>"
                                + code + "</ITEM>"
                                + "<ITEM>" + info + "</ITEM>" + "</CMD>", 300,
                        0, new String[]{deviceInfo.getImei(), code});
                break;
            case 600:
                // Command 600 reuses the seed and secret already held in the shared ResultInfo,
                // together with the SDK level.
                ResultInfo rif = DataManager.getInstance().getStatusInfo();
                String infoCommand = "<CMD><ID>600</ID>" + "<ITEM>"
                        + userToken + "</ITEM>" + "<ITEM>"
                        + deviceInfo.getImei() + "</ITEM>" + "<ITEM>"
                        + Build.VERSION.SDK_INT + "</ITEM>" + "<ITEM>"
                        + rif.getSeed() + "</ITEM>" + "<ITEM>"
                        + rif.getSecret() + "</ITEM></CMD>";
                GenerateToken.request(this, infoCommand, 600,
                        0, null);
                break;
            case 4100:
                GenerateToken.request(this, "<CMD><ID>4100</ID>" + "<ITEM>"
                        + userToken + "</ITEM>" + "</CMD>",
                        4100, 0, null);
                break;
            default:
                break;
        }

    }

    /**
     * Must run before the action dispatch in onCreate, since action, code, userid and usertoken
     * feed the commands built there.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        action = intent.getAction();
        code = intent.getStringExtra("code");
        userId = intent.getStringExtra("userid");
        userToken = intent.getStringExtra("usertoken");
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // setFinishOnTouchOutside exists only from API 11, so older releases skip it; on newer
        // ones a touch outside the window does not close the screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            setFinishOnTouchOutside(false);
        setContentView(R.layout.loading);
        // Registering before any request is sent lets PushDispatcher route the reply callbacks to
        // this instance.
        PushDispatcher.loadingScreen = this;
        readIntentExtras();

        deviceInfo = SessionManager.getInstance().getDeviceInfo();
        TextView textView = findViewById(R.id.loading_Description);
        inflater = LayoutInflater.from(this);
        dialog = new PromptDialog(this, inflater, R.style.dialogC);
        dbHelper = new DatabaseHelper(this);

        // The action chooses the request; an action matching none of these sends nothing, so only
        // the timeout below ends the screen, with the 440 prompt.
        if (action.equalsIgnoreCase("RegistPsd") ||
                action.equalsIgnoreCase("RegistPsd4BindedUser"))
            sendRequest(100);
        else if (action.equalsIgnoreCase("Check_Time"))
            sendRequest(500);
        else if (action.equalsIgnoreCase("unbundling"))
            sendRequest(400);
        else if (action.equalsIgnoreCase("changeAcc")) {
            mode = 0;
            sendRequest(600);
        } else if (action.equalsIgnoreCase("cmd_request4authstate")) {
            mode = 1;
            sendRequest(600);
        } else if (action.equalsIgnoreCase("request4authstate")) {
            sendRequest(4100);
        }
        // Report a timeout if no response arrives within 20 seconds
        handler.sendEmptyMessageDelayed(440, 20000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default back handling, so back does not
        // close the screen while a reply is pending.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return false;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the user leaves and comes back, the screen closes instead of resuming the wait.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A later loading screen registers itself in onCreate.
        if (PushDispatcher.loadingScreen == this) PushDispatcher.loadingScreen = null;
    }

    @Override
    public void onResult(int code, String account, int state, String name) {
        // Only code 0 is handled; it stores the session and ends with result 4101.
        if (finished == 0) {
            switch (code) {
                case 0:
                    // The account is turned into the stored token with encryptShort, the same form
                    // that onInfo and onDetail use.
                    currentToken = TokenUtils.encryptShort(account);
                    DataManager.getInstance().updateSession(currentToken, "", state, name);
                    // The state is carried in arg1, though the 4101 branch does not read it.
                    Message msg = handler.obtainMessage(4101, state, 0);
                    // The 50 ms delay hands the outcome to the handler instead of acting inside
                    // the callback.
                    handler.sendMessageDelayed(msg, 50);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onInfo(int code, String status, String acc, String name, String sign) {
        if (finished == 0) {
            if (code == 0) {
                // Code 0 records the masked account, token and name and posts 610; code 404 posts
                // 404; any other code posts 6000 with the name and masked account for the
                // token-invalid prompt.
                userId = StringUtils.maskString(acc);
                currentToken = TokenUtils.encryptShort(acc);
                liaoName = name;
                handler.sendEmptyMessageDelayed(610, 50);
            } else if (code == 404) {
                handler.sendEmptyMessageDelayed(404, 50);
            } else {
                Message msg = handler.obtainMessage(6000);
                Bundle bundles = new Bundle();
                bundles.putString("liaoName", name);
                bundles.putString("liaoAcc", StringUtils.maskString(acc));
                msg.setData(bundles);
                handler.sendMessageDelayed(msg, 50);
            }
        }
    }

    @Override
    public void onDetail(int code, int time, String account, String username, String private_key,
                         String public_key, String session) {
        if (finished == 0) {
            if (code == 0) {
                // time is in seconds; it is kept as serverTime and used for the clock offset
                // below.
                serverTime = time;
                userId = StringUtils.maskString(account);
                currentToken = TokenUtils.encryptShort(account);
                liaoName = username;
                ResultInfo rif = DataManager.getInstance().getStatusInfo();
                TimeRecord tr = ConfigManager.getInstance().getSettings();
                rif.setResult(1000);
                rif.setUserId(userId);
                rif.setToken(currentToken);
                rif.setUsername(username);
                rif.setSeed(private_key);
                rif.setSecret(public_key);
                rif.setSession(session);
                // The offset is in whole seconds: for example, a server time of 5000 with a local
                // clock of 4,990,500 ms gives 4990 after integer division, so the offset is 10.
                timeOffset = serverTime - (System.currentTimeMillis() / 1000);
                rif.setLocalMissServerTime(timeOffset);
                rif.setChanged(1);
                // The same offset goes into both ResultInfo and the TimeRecord settings.
                tr.setTime(timeOffset);

                Message msg = handler.obtainMessage(1000);
                Bundle bundle = new Bundle();
                bundle.putString("public_key", public_key);
                bundle.putString("private_key", private_key);
                msg.setData(bundle);
                handler.sendMessageDelayed(msg, 50);
            } else if (code == -1) {
                handler.sendEmptyMessageDelayed(1001, 50);
            } else if (code == 400) {
                handler.sendEmptyMessageDelayed(400, 50);
            }
        }
    }

    @Override
    public void onTime(long time) {
        if (finished == 0) {
            serverTime = time;
            ResultInfo rif = DataManager.getInstance().getStatusInfo();
            TimeRecord tr = ConfigManager.getInstance().getSettings();
            // Same offset calculation as onDetail; the 2000 prompt shows the server time, and
            // cancelling it saves the offset to preferences.
            timeOffset = serverTime - (System.currentTimeMillis() / 1000);
            rif.setLocalMissServerTime(timeOffset);
            rif.setChanged(1);
            tr.setTime(timeOffset);

            handler.sendEmptyMessageDelayed(2000, 50);
        }
    }

    @Override
    public void onTimeout(int commandId, int attempt, String[] values) {

    }

    @Override
    public void onRetry(int result) {
        // Posts 4000 whatever the result value; the handler's finished check still keeps it from
        // overriding an earlier outcome.
        handler.sendEmptyMessageDelayed(4000, 50);
    }

}
