/*
 * Account-security screen. With no token it shows the phone and agreement panel under a dim layer;
 * with a token it shows the bound account and its authentication state. onCreate opens the
 * DatabaseHelper and reads "lasttime" and "isChangeUser", onCreateView builds the views and
 * dialogs, and onActivityCreated binds the clicks and makes the first updateUserInfo call. The
 * send button, when the session state is 1 and the agreement is ticked, opens a selector. Its
 * photo and scan paths come back through onActivityResult and lead to Auth_Loading (request 300),
 * whose token goes to resultListener. The state is either fetched through Auth_Loading or read
 * from the local authstate4offline table, then shown and re-saved by updateAuthState.
 */
package com.drarozo.authenticator.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.control.BindSelectorDialog;
import com.drarozo.authenticator.data.AccountInfo;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.database.DatabaseHelper;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.CaptureActivity;
import com.drarozo.authenticator.project.DiskImageSingleCacheActvity;
import com.drarozo.authenticator.project.PromptDialog;
import com.drarozo.authenticator.project.User_Auth_liaoAcc;
import com.drarozo.authenticator.project.User_Auth_liaoAcc_Opt;
import com.drarozo.authenticator.utils.AppUtils;
import com.drarozo.authenticator.utils.TokenUtils;

/**
 * 登录时需要的用户管理信息,对用户认证等操作的管理
 *
 */


public class RegistPsdFragment extends BaseFragment implements View.OnClickListener {

    private FrameLayout dimLayout;    //遮罩层
    private RelativeLayout psdModifyLayout;
    private RelativeLayout stopLiaoAccLayout;
    private RelativeLayout authLiaoAccLayout;
    private TextView authStateText;

    private BindSelectorDialog bindSelectorPopup;  //获取选择拍照选择图片,列出选项的popwin
    private RelativeLayout registLayout;     //账户的相关信息
    private TextView userNameText;   //用户名称
    private TextView liaoAccText;    //对应的帐号
    private TextView tokenText;       //账户对应的token

    private RelativeLayout sendMessageLayout; //输入手机号界面的布局
    private CheckBox agreeCheckBox;
    private TextView privacyPolicyText;
    private TextView noticeText;
    private Button sendMessageButton;

    private AuthEventListener resultListener;
    /**
     * Opened in onCreate and closed in onDestroy. The database field below is reopened from it on
     * demand.
     */
    private DatabaseHelper dbHelper = null;   //保存认证状态的数据库类
    /**
     * Shared by saveAuthState and showSavedAuthState. saveAuthState closes it after each write, so
     * both methods check isOpen and reopen it before use.
     */
    private SQLiteDatabase database = null;
    private DataManager userManager = null;

    private PromptDialog promptDialog;
    /**
     * Read from the "isChangeUser" argument and reset to 0 after the rejection prompt has been
     * shown, so that prompt appears at most once per fragment instance.
     */
    private int gradePromptPending;    //为1时弹出认证拒绝的提示框
    private long lastTime;    //上次打开账号安全的时间,相隔10秒以上才向服务器查询认证状态

    /**
     * onCreate reads "lasttime" and "isChangeUser" back from these arguments.
     */
    public static RegistPsdFragment newInstance(String str, long time, int command) {
        RegistPsdFragment registpsdfragment = new RegistPsdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("text", str);
        bundle.putLong("lasttime", time);
        bundle.putInt("isChangeUser", command);
        registpsdfragment.setArguments(bundle);
        return registpsdfragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setClickListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper opened here is closed in onDestroy. saveAuthState relies on it to reopen the
        // writable database.
        dbHelper = new DatabaseHelper(getActivity());
        if (getArguments() != null) {
            // Without arguments lastTime stays 0, so while the session state is 1 the 10-second
            // check in updateUserInfo always passes and the server is queried.
            lastTime = getArguments().getLong("lasttime");
        }
        if (getArguments() != null) {
            gradePromptPending = getArguments().getInt("isChangeUser");
        }
        userManager = DataManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        attachContext(getActivity(), inflater.getContext());
        promptDialog = new PromptDialog(getActivity(), inflater, R.style.dialogC);
        View layout = inflater.inflate(R.layout.registpsd, null);
        sendMessageLayout = layout.findViewById(R.id.send_message_bg);
        agreeCheckBox = layout.findViewById(R.id.verify_cb_agree);
        privacyPolicyText = layout.findViewById(R.id.verify_tv_priPolicy);
        // LinkMovementMethod is what lets the clickable spans set below respond to taps.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        noticeText = layout.findViewById(R.id.notice_text1);
        noticeText.setMovementMethod(LinkMovementMethod.getInstance());
        sendMessageButton = layout.findViewById(R.id.send_message_btn);

        String privacyPolicyTextString = getString(R.string.login_tv_priPolicy_txt);
        // The start and end offsets index into the string resource text, so they must be changed
        // together with that text.
        int terms_start = 7;
        int terms_end = 11;
        int privacy_start = 12;
        int privacy_end = 16;
        String term_url = "https://www.authservice.example/protocol.htm";
        String privacy_url = "https://www.authservice.example/priprotocol.htm";
        // Each entry is the single string "start,end,url", the form passed to
        // AppUtils.createClickableText.
        String[] param = {terms_start + "," + terms_end + "," + term_url, privacy_start + "," + privacy_end + "," + privacy_url};
        int linkColor = Color.parseColor("#ff7310");
        SpannableString clickString = AppUtils.createClickableText(contextRef.get(), privacyPolicyTextString, param, linkColor);
        privacyPolicyText.setText(clickString);
        // A transparent highlight keeps a coloured background from showing on the text when a link
        // is tapped.
        privacyPolicyText.setHighlightColor(getResources().getColor(R.color.transparent));

        String noticeTextString = getString(R.string.send_message_layout_txt1);
        int network_licence_start = 6;
        int network_licence_end = 10;
        String network_licence_url = "https://aq.authservice.example/LoginThird.aspx?page=mLdAppInfo.aspx";
        String[] network_params = {network_licence_start + "," + network_licence_end + "," + network_licence_url};
        int network_linkcolor = Color.parseColor("#5b98f3");
        SpannableString spannableString = AppUtils.createClickableText(contextRef.get(), noticeTextString, network_params, network_linkcolor);
        noticeText.setText(spannableString);
        noticeText.setHighlightColor(getResources().getColor(R.color.transparent));

        //照片选择和拍摄的popwin
        View bindSelectorView = inflater.inflate(R.layout.bind_selector_pop, null);

        // Built once here and reused; onClick sets a fresh callback on it before each show.
        bindSelectorPopup = new BindSelectorDialog(contextRef.get(), bindSelectorView, R.style.dialogC);

        psdModifyLayout = layout.findViewById(R.id.user_psd_modify_layout);
        stopLiaoAccLayout = layout.findViewById(R.id.user_Stop_liaoAcc_layout);
        authLiaoAccLayout = layout.findViewById(R.id.user_Auth_liaoAcc_layout);
        authStateText = layout.findViewById(R.id.user_Auth_liaoAcc_state);
        registLayout = layout.findViewById(R.id.userList_regist_layout);
        userNameText = layout.findViewById(R.id.bind_userName_message);
        liaoAccText = layout.findViewById(R.id.bind_userLiaoAcc_message);
        tokenText = layout.findViewById(R.id.bind_usertoken_message);
        dimLayout = layout.findViewById(R.id.framedim_layout);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }

    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Three ids are handled: the send button, and the two layouts that only show a "not yet
        // open" prompt. Any other id, including the authentication layout, returns with no effect.
        if (viewId != R.id.send_message_btn) {
            if (viewId != R.id.user_Stop_liaoAcc_layout && viewId != R.id.user_psd_modify_layout) {
                return;
            }

            // promptDialog is shared with updateAuthState, which may have left a listener on it.
            // Clearing it keeps that listener's confirm action off this plain notice.
            promptDialog.setListener(null);
            promptDialog.buildView(R.layout.prompt_normal, null, "此功能暂未开放,敬请期待");
            promptDialog.show();
        } else if (SessionManager.getInstance().getState() == 1) {

            //是否已勾选协议
            if (!isAgreementChecked()) {
                return;
            }


            // The callback is replaced on every click, so it always uses the current contextRef
            // and activityRef.
            bindSelectorPopup.setCallback(new BindSelectorDialog.BindSelectorListener() {
                @Override
                public void onGetPhoto() {
                    ((Auth_Portal_FragmentActivity) activityRef.get()).requestPermissionsThen("获取读取存储权限", 0, new Auth_Portal_FragmentActivity.PermissionCallback() {

                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent();
                            // With NO_HISTORY the image activity is not kept on the back stack
                            // once the user leaves it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.setClass(contextRef.get(), DiskImageSingleCacheActvity.class);
                            // Handled by the 3000 branch of onActivityResult, which forwards the
                            // returned "code" to Auth_Loading.
                            startActivityForResult(intent, 3000);
                        }

                        @Override
                        public void onPermissionDenied() {
                            utils.showToast("未获取读取存储权限!", Toast.LENGTH_SHORT);
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                @Override
                public void onTakePhoto() {
                    ((Auth_Portal_FragmentActivity) activityRef.get()).requestPermissionsThen("获取视频相关权限", 0, new Auth_Portal_FragmentActivity.PermissionCallback() {

                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent();
                            intent.setAction("RegistPsd");
                            intent.setClass(contextRef.get(), CaptureActivity.class);
                            // The task id serves as the request code, so a RESULT_OK from the
                            // scanner matches none of the fixed codes in onActivityResult. A
                            // result code of 101 is handled there for any request code.
                            startActivityForResult(intent, getActivity().getTaskId());
                        }

                        @Override
                        public void onPermissionDenied() {

                        }
                    }, Manifest.permission.CAMERA);
                }
            });
            bindSelectorPopup.show();
        } else {
            showNetworkError();
        }
    }

    private void showNetworkError() {
        // The toast text carries HTML font markup; how it is rendered depends on utils.showToast.
        String networkfailMessage = "<font color='red'>无法连接网络,请检测网络是否连接正常!</font>";
        utils.showToast(networkfailMessage, Toast.LENGTH_SHORT);
    }

    private void setClickListeners() {
        sendMessageButton.setOnClickListener(this);
        psdModifyLayout.setOnClickListener(this);
        stopLiaoAccLayout.setOnClickListener(this);
        authLiaoAccLayout.setOnClickListener(this);
        // The first decision between the phone panel and the account panel is made here, after
        // every view has been found.
        updateUserInfo(null);
    }

    private boolean isAgreementChecked() {
        if (!agreeCheckBox.isChecked()) {
            utils.showToast(getString(R.string.login_tv_priPolicy_tip), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Stores one state per key in authstate4offline: if a row with that fdkey exists its
     * fdauthstate is updated, otherwise a row is inserted. Example: key "u1" with an existing row
     * becomes an update, and an unknown key becomes an insert. A null or empty key writes nothing.
     */
    private void saveAuthState(String key, int authState) {
        //保存认证状态
        if (key != null && !"".equals(key)) {
            // A previous call closed the database in its finally block, so it has to be reopened
            // here.
            if (database == null || !database.isOpen())
                database = dbHelper.getWritableDatabase();
            try {
                database.beginTransaction();
                Cursor cursor = database.query("authstate4offline", new String[]{"fdid", "fdkey", "fdauthstate"}, "fdkey = ?", new String[]{key}, null, null, null, null);
                ContentValues values = new ContentValues();
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        values.put("fdauthstate", authState);
                        database.update("authstate4offline", values, "fdkey = ?", new String[]{key});
                    }
                } else {
                    values.put("fdkey", key);
                    values.put("fdauthstate", authState);
                    database.insert("authstate4offline", null, values);

                }
                if (cursor != null) cursor.close();
                // Reached only when nothing threw. Otherwise endTransaction rolls back both the
                // lookup and the write, and the exception is only printed.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
                // The database is closed after every save. This is why each reader checks isOpen
                // first.
                database.close();
            }
        }

    }

    private void requestAuthState(String action, int requestCode) {
        // The user id and token come from DataManager's current status, and the token is encrypted
        // before it is put in the intent as a String.
        ResultInfo statusInfo = userManager.getStatusInfo();
        String userId = statusInfo.getUserId();
        byte[] bytes = TokenUtils.encryptLong(statusInfo.getToken());
        String token = new String(bytes);
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("userid", userId);
        intent.putExtra("usertoken", token);
        intent.setClass(contextRef.get(), Auth_Loading.class);
        // Request 600 starts the chain 600 → 41105 (User_Auth_liaoAcc) → 4110
        // (User_Auth_liaoAcc_Opt), which ends in updateAuthState. Request 4100 ("request4authstate")
        // only asks the server for the state, which updateAuthState then shows.
        startActivityForResult(intent, requestCode);
    }


    public final void setResultListener(AuthEventListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String code;
        Intent intent;
        if (resultCode == Activity.RESULT_OK) {
            // Requests 4100 and 4110 both end with the state taken from DataManager's session
            // info.
            if (requestCode == 4100) {
                updateAuthState(null);
            } else if (requestCode == 4110) {

                updateAuthState(null);
            } else if (requestCode == 300) {
                // Registration result: setResultListener must have been called before this point.
                // The new token is reported first, and the panels are refreshed afterwards.
                String currentToken = data.getStringExtra("currentToken");
                resultListener.onAuthEvent(currentToken);
                updateUserInfo(null);
            } else if (requestCode == 600) {
                // The status info supplies the user id, the token (sent as "g_str_currentToken")
                // and the username for the authentication activity.
                ResultInfo statusInfo = userManager.getStatusInfo();
                Intent processIntent = new Intent();
                processIntent.putExtra("userid", statusInfo.getUserId());
                processIntent.putExtra("g_str_currentToken", statusInfo.getToken());
                processIntent.putExtra("username", statusInfo.getUsername());
                processIntent.setClass(contextRef.get(), User_Auth_liaoAcc.class);
                startActivityForResult(processIntent, 41105);
            } else if (requestCode == 41105) {
                // The extras returned by User_Auth_liaoAcc, including the "tempStampJPG" photo
                // value, are passed unchanged to User_Auth_liaoAcc_Opt.
                String authToken = data.getStringExtra("g_str_currentToken");
                String authUsername = data.getStringExtra("username");
                String authPhoto = data.getStringExtra("tempStampJPG");
                Intent opt_Intent = new Intent();
                opt_Intent.setAction("RequestupLoadAuth");
                opt_Intent.putExtra("g_str_currentToken", authToken);
                opt_Intent.putExtra("username", authUsername);
                opt_Intent.putExtra("tempStampJPG", authPhoto);
                opt_Intent.setClass(contextRef.get(), User_Auth_liaoAcc_Opt.class);
                startActivityForResult(opt_Intent, 4110);
            } else if (requestCode == 3000) {
                // The chosen image yields a "code", which is sent with action "RegistPsd" to
                // Auth_Loading. That result comes back as request 300.
                code = data.getStringExtra("code");
                intent = new Intent();
                intent.setAction("RegistPsd");
                intent.putExtra("code", code);
                intent.setClass(contextRef.get(), Auth_Loading.class);
                startActivityForResult(intent, 300);
            }

        } else if (resultCode == 101) {
            code = data.getStringExtra("code");
            intent = new Intent();
            intent.setAction("RegistPsd");
            intent.putExtra("code", code);
            intent.setClass(contextRef.get(), Auth_Loading.class);
            startActivityForResult(intent, 300);
        }
    }

    /**
     * With null, the state comes from DataManager's session info. The state is saved under the
     * account's user id and then mapped to a label: 10, 20, 30 and 40 set their label and enable
     * the layout. For example, 30 gives "认证审核中" with the layout enabled, while any value outside
     * 10 to 50 clears the label and disables the layout.
     */
    public void updateAuthState(AccountInfo accountInfo) {
        if (accountInfo == null) {
            accountInfo = userManager.getSessionInfo();
        }
        int authState = accountInfo.getState();

        //保存认证状态
        saveAuthState(accountInfo.getUserId(), authState);
        String authStateString;
        if (authState == 10) {
            authStateString = "未申请令牌";
        } else if (authState == 20) {
            authStateString = "未认证";
        } else if (authState == 30) {
            authStateString = "认证审核中";
        } else if (authState == 40) {
            authStateString = "已认证";
        } else if (authState == 50) {
            authStateString = "认证拒绝";
            authStateText.setText(authStateString);
            authLiaoAccLayout.setEnabled(true);
            // The rejection prompt appears only while gradePromptPending is 1. Confirming it calls
            // requestAuthState with request 600, which starts the upload chain handled in
            // onActivityResult.
            if (gradePromptPending == 1) {
                PromptDialog.PromptListener listener = new PromptDialog.PromptListener() {

                    @Override
                    public void onConfirm() {
                        requestAuthState("cmd_request4authstate", 600);
                    }

                    @Override
                    public void onButtonsReady(Button cancelButton, Button okButton) {
                        okButton.setText("继续认证");
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                promptDialog.setListener(listener);
                promptDialog.buildView(R.layout.prompt_grade, null, accountInfo.getUsername());
                promptDialog.show();
                gradePromptPending = 0;
            }
            // The label and enabled state are already set for 50, so the shared tail is skipped.
            return;
        } else {
            authStateString = "";
            authStateText.setText(authStateString);
            authLiaoAccLayout.setEnabled(false);
            return;
        }
        authStateText.setText(authStateString);
        authLiaoAccLayout.setEnabled(true);
    }

    public void updateUserInfo(ResultInfo result) {
        if (result == null) {
            result = userManager.getStatusInfo();
        }
        // The token decides which panel is shown: empty means not registered, so the phone panel
        // and the dim layer stay visible.
        if (result.getToken().equals("")) {
            //隐藏注册成功的布局---显示输入手机号布局
            sendMessageLayout.setVisibility(View.VISIBLE);
            registLayout.setVisibility(View.GONE);
            //显示遮罩层
            dimLayout.setVisibility(View.VISIBLE);
        } else {
            //显示注册成功的布局---隐藏输入手机号布局
            sendMessageLayout.setVisibility(View.GONE);
            registLayout.setVisibility(View.VISIBLE);
            //隐藏遮罩层
            dimLayout.setVisibility(View.GONE);
            userNameText.setText(result.getUsername());
            tokenText.setText(result.getToken());
            liaoAccText.setText(result.getUserId());
            // Online and more than 10 s after "lasttime", the server is asked; otherwise the
            // state last saved for this account is shown.
            if (SessionManager.getInstance().getState() == 1 && System.currentTimeMillis() - lastTime > 10000) {
                // Example: with lastTime 0 and session state 1, the difference exceeds 10000 ms,
                // so the server is asked and the 4100 result shows the state.
                requestAuthState("request4authstate", 4100);
            } else {
                showSavedAuthState(result);
            }
        }
    }

    /**
     * An account with no row in authstate4offline leaves the label as it is.
     */
    private void showSavedAuthState(ResultInfo result) {
        if (database == null || !database.isOpen())
            database = dbHelper.getWritableDatabase();
        // The saved state is looked up by the account's token.
        Cursor cursor = database.query("authstate4offline", new String[]{"fdauthstate"}, "fdkey = ?", new String[]{result.getToken()}, null, null, null, null);
        AccountInfo savedInfo = null;
        if (cursor.moveToFirst()) {
            savedInfo = new AccountInfo();
            // The token is used as the user id, so the re-save in updateAuthState writes back
            // under the same key that was read.
            savedInfo.setUserId(result.getToken());
            savedInfo.setUsername(result.getUsername());
            savedInfo.setState(cursor.getInt(0));
        }
        // Closed before updateAuthState, whose save also closes the database.
        cursor.close();
        if (savedInfo != null) {
            updateAuthState(savedInfo);
        }
    }

    public void resetAgreement() {
        // The null check lets this run before onCreateView has found the box.
        if (agreeCheckBox != null) {
            agreeCheckBox.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The agreement box is unticked each time onResume runs, so the user must tick it again before
        // sending.
        resetAgreement();
    }

}
