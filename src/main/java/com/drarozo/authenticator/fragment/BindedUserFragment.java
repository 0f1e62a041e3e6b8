/*
 * Shows the accounts stored in the local bind_table and drives binding, switching and unbinding
 * through Auth_Loading screens. onCreate opens the database and probes bind_table; if that probe
 * throws, it rebuilds the table from the session's status info, then caches the session user id
 * and token. onActivityCreated hands the database and those credentials to BindedUserAdapter,
 * whose callbacks start Auth_Loading with encrypted tokens. onActivityResult chains the replies by
 * request code: a picked or scanned code becomes a bind request (300), and an unbind-and-switch
 * (400) becomes an auth-state request (600) for the account held in pendingUserId and
 * pendingUserToken. Finished steps are reported to the AuthEventListener.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.control.BindSelectorDialog;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.database.DatabaseHelper;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.BindedUserAdapter;
import com.drarozo.authenticator.project.CaptureActivity;
import com.drarozo.authenticator.project.DiskImageSingleCacheActvity;
import com.drarozo.authenticator.utils.AppUtils;
import com.drarozo.authenticator.utils.TokenUtils;

public class BindedUserFragment extends BaseFragment {

    /**
     * Receives the new current token, or null, after auth steps. It is called without a null
     * check, so setTokenListener must run before any adapter callback or activity result reaches
     * this fragment.
     */
    private AuthEventListener tokenListener;

    private DatabaseHelper dbHelper = null; // 帐号模块数据库操作类
    /**
     * Opened writable in onCreate and shared with the adapter; dbHelper.close() in onDestroy ends
     * its use.
     */
    private SQLiteDatabase database = null;
    private DataManager accountManager = null;
    /**
     * Overwritten at the end of onCreate with the session user id and token, and passed to the
     * adapter in setupViews, so setupViews must run after onCreate.
     */
    private String liaoId = "";
    private String liaoKey = "";

    private BindedUserAdapter userAdapter = null;
    private View footerView;
    private ListView userListView;
    private CheckBox agreeCheckBox;
    private TextView priPolicyTextView;

    private RelativeLayout addBindedLayout;
    private BindSelectorDialog bindPopup;

    public static BindedUserFragment newInstance(String text) {

        BindedUserFragment f = new BindedUserFragment();

        // Supply label input as an argument.
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        f.setArguments(bundle);

        return f;
    }

    /**
     * Used wherever the session state reads 0; the text is font-tagged markup handed to
     * utils.showToast.
     */
    private void showNetworkError(){
        String error = "<font color='red'>无法连接网络,请检测网络是否连接正常!</font>";
        utils.showToast(error, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the policy tip and refuses until the agreement box is ticked; onResume clears it again each
     * time the fragment resumes.
     */
    private boolean checkPolicyAgreed() {
        if (agreeCheckBox.isChecked()) {
            return true;
        }

        utils.showToast(getString(R.string.login_tv_priPolicy_tip), Toast.LENGTH_LONG);
        return false;
    }

    /**
     * Needs both the views from onCreateView and the database and credentials from onCreate, which
     * is why it runs from onActivityCreated.
     */
    private void setupViews() {

        // The footer is added before setAdapter, which older ListView versions require for footers
        // to show.
        userListView.addFooterView(footerView);
        userAdapter = new BindedUserAdapter(contextRef.get(), userListView, dbHelper, database, liaoId, liaoKey);
        userListView.setAdapter(userAdapter);

        userListView.setSelection(0);

        // Each callback first checks whether the session state is 0; in that case no Auth_Loading
        // screen is started.
        userAdapter.setListener(new BindedUserAdapter.BindCallback() {

            @Override
            public void onNotLoggedIn() {
                // Only the offline case is handled; with any other state this callback does
                // nothing.
                if(SessionManager.getInstance().getState() == 0){
                    BindedUserFragment.this.showNetworkError();
                    return;
                }
            }

            @Override
            public void onAccountChanged(String token, String userid, String username, String action) {

                // Offline, the listener is told there is no token and the list is reloaded from
                // the database instead of starting the change.
                if(SessionManager.getInstance().getState() == 0){
                    tokenListener.onAuthEvent(null);
                    userAdapter.reload();
                    return;
                }

                // The token is encrypted just before it goes into the intent; the raw value is
                // never put in an extra.
                token = new String(TokenUtils.encryptLong(token));

                Intent intent = new Intent();
                intent.putExtra("userid", userid);
                intent.putExtra("usertoken", token);
                intent.setAction(action);
                intent.setClass(contextRef.get(), Auth_Loading.class);
                // A RESULT_OK reply under 600 is treated in onActivityResult as the end of a flow:
                // the listener gets null and the pending account is cleared.
                startActivityForResult(intent, 600);
            }

            @Override
            public void onUnbound(String token, String userid, String pubkey, String prikey) {

                if(SessionManager.getInstance().getState() == 0){
                    tokenListener.onAuthEvent(null);
                    pendingUserId = null;
                    pendingUserToken = null;
                    return;
                }

                token = new String(TokenUtils.encryptLong(token));

                Intent intent = new Intent();
                intent.putExtra("userid", userid);
                intent.putExtra("usertoken", token);
                intent.putExtra("public_key", pubkey);
                intent.putExtra("private_key", prikey);
                intent.setAction("unbundling");
                intent.setClass(contextRef.get(), Auth_Loading.class);
                // Started without a result request, so onActivityResult has no follow-up step for
                // an unbind.
                startActivity(intent);
            }

            @Override
            public void onUnbindCurrentSwitched(String oldToken, String olduserId, String action, String currentuserId,
                                                String currentToken, String public_key, String private_key) {

                // Remembered so that a RESULT_OK reply under 400 can go on to request auth state
                // for this account; the offline branch below clears it again.
                pendingUserId = currentuserId;
                pendingUserToken = currentToken;

                if(SessionManager.getInstance().getState() == 0){
                    tokenListener.onAuthEvent(null);
                    pendingUserId = null;
                    pendingUserToken = null;
                    return;
                }

                // Only the old account's token is encrypted here; the pending current token is
                // encrypted later, in the 400 branch of onActivityResult.
                oldToken = new String(TokenUtils.encryptLong(oldToken));

                Intent intent = new Intent();
                intent.putExtra("userid", olduserId);
                intent.putExtra("usertoken", oldToken);
                intent.putExtra("public_key", public_key);
                intent.putExtra("private_key", private_key);
                intent.setAction(action);
                intent.setClass(contextRef.get(), Auth_Loading.class);

                startActivityForResult(intent, 400);
            }

        });

        addBindedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) { // 跳转到绑定的Intent
                // The network check runs before the policy check, so when offline the policy toast
                // is not shown.
                if(SessionManager.getInstance().getState() == 0){
                    BindedUserFragment.this.showNetworkError();
                    return;
                }

                if(!checkPolicyAgreed()){
                    return;
                }

                // The dialog's callback is replaced on every click, so only the latest listener is
                // active.
                bindPopup.setCallback(new BindSelectorDialog.BindSelectorListener() {
                    @Override
                    public void onGetPhoto() {
                        // Assumes the host activity is Auth_Portal_FragmentActivity; any other
                        // host makes this cast throw.
                        Auth_Portal_FragmentActivity activity = (Auth_Portal_FragmentActivity) activityRef.get();
                        activity.requestPermissionsThen("获取读取存储权限", 0, new Auth_Portal_FragmentActivity.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                Intent intent = new Intent();
                                // With NO_HISTORY the picker does not stay on the back stack after
                                // it returns.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.setClass(contextRef.get(), DiskImageSingleCacheActvity.class);
                                // Its RESULT_OK reply carries a "code" extra, which the 3000
                                // branch of onActivityResult forwards as a bind request.
                                startActivityForResult(intent, 3000);
                            }

                            @Override
                            public void onPermissionDenied() {
                                utils.showToast("未获取读取存储权限!", Toast.LENGTH_LONG);
                            }
                        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    @Override
                    public void onTakePhoto() {
                        Auth_Portal_FragmentActivity activity = (Auth_Portal_FragmentActivity) activityRef.get();
                        activity.requestPermissionsThen("获取视频相关权限", 0, new Auth_Portal_FragmentActivity.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                Intent intent = new Intent();
                                intent.setAction("RegistPsd");
                                intent.setClass(contextRef.get(), CaptureActivity.class);
                                // The task id is passed as the request code; the scan result is
                                // handled in onActivityResult under resultCode 101, not by request code.
                                startActivityForResult(intent, getActivity().getTaskId());
                            }

                            // A denied camera permission is ignored without a message.
                            @Override
                            public void onPermissionDenied() {

                            }
                        }, Manifest.permission.CAMERA);
                    }
                });

                bindPopup.show();

            }
        });

    }

    /**
     * The null check covers calls made before onCreateView has found the check box.
     */
    public void resetAgreeCheckBox() {
        if (agreeCheckBox != null) {
            agreeCheckBox.setChecked(false);
        }
    }

    public final void setTokenListener(AuthEventListener listener){
        this.tokenListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setupViews();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Under RESULT_OK the request code picks the step; result codes 601 and 101 are handled
        // whatever the request code was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 300) {// 仅当成功绑定时执行
                // A successful bind hands the new current token to the listener and reloads the
                // list, so the new account appears.
                String currentToken = data.getStringExtra("currentToken");
                tokenListener.onAuthEvent(currentToken);

                userAdapter.reload();
            } else if (requestCode == 600) {
                tokenListener.onAuthEvent(null);
                pendingUserId = null;
                pendingUserToken = null;
            } else if (requestCode == 400 && pendingUserId != null && pendingUserToken != null) {
                String psd = new String(TokenUtils.encryptLong(pendingUserToken));

                Intent intent = new Intent();
                intent.putExtra("userid", pendingUserId);
                intent.putExtra("usertoken", psd);
                intent.setAction("cmd_request4authstate");
                intent.setClass(contextRef.get(), Auth_Loading.class);
                startActivityForResult(intent, 600);
            } else if (requestCode == 3000) {

                // The picked image screen's code goes to the same bind action as a camera scan,
                // under 300.
                String code = data.getStringExtra("code");

                Intent intent = new Intent();
                intent.setAction("RegistPsd4BindedUser");
                intent.putExtra("code", code);
                intent.setClass(contextRef.get(), Auth_Loading.class);
                startActivityForResult(intent, 300);
            }
        } else if (resultCode == 601) {
            String currentToken = data.getStringExtra("currentToken");
            tokenListener.onAuthEvent(currentToken);

            userAdapter.reload();
        } else if (resultCode == 101) {

            // Scan results from CaptureActivity arrive here and take the same path as a picked
            // image's code.
            String code = data.getStringExtra("code");

            Intent intent = new Intent();
            intent.setAction("RegistPsd4BindedUser");
            intent.putExtra("code", code);
            intent.setClass(contextRef.get(), Auth_Loading.class);

            startActivityForResult(intent, 300);

        }

    }

    /**
     * Set by onUnbindCurrentSwitched, used by the 400 branch, and cleared after a 600 reply or
     * when offline.
     */
    private String pendingUserId;
    private String pendingUserToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dbHelper = new DatabaseHelper(getActivity());
        database = dbHelper.getWritableDatabase();
        accountManager = DataManager.getInstance();

        // getCount makes the cursor actually run the query, so a missing or broken table or column
        // surfaces here as an exception.
        boolean needRestore = false;
        try {
            Cursor cursor = database.query("bind_table", new String[] { "public_key" }, null, null, null, null, null,
                    null);
            cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            needRestore = true;
        }

        // If the handle was closed, a fresh writable one is fetched before the restore or the
        // adapter uses it.
        if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        // bind_table could not be read: rebuild it and store the current account as the bound one
        if (needRestore) {
            try{
                // The rebuilt table gets one row for the session account, marked with state 1 and
                // current 1. Failures are only printed, leaving the table as recreate left it.
                dbHelper.recreateBindTable(database);
                ResultInfo statusInfo = accountManager.getStatusInfo();
                liaoId = statusInfo.getUserId();
                liaoKey = statusInfo.getToken();
                String liaoName = statusInfo.getUsername();
                String secret = statusInfo.getSecret();
                String seed = statusInfo.getSeed();

                ContentValues values = new ContentValues();
                values.put("fdliaoid", liaoId);
                values.put("fdkey", liaoKey);
                values.put("fdliaoname", liaoName);
                values.put("public_key", secret);
                values.put("private_key", seed);
                values.put("fdstate", 1);
                values.put("fdcurrent", 1);

                database.insert("bind_table", null, values);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Read again whether or not a restore ran, so the adapter always gets the live session id
        // and token.
        liaoId = accountManager.getStatusInfo().getUserId();
        liaoKey = accountManager.getStatusInfo().getToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachContext runs before contextRef is read for the dialog below.
        attachContext(getActivity(), inflater.getContext());
        View contentView = inflater.inflate(R.layout.binded_user, null);

        agreeCheckBox = contentView.findViewById(R.id.verify_cb_agree);

        priPolicyTextView = contentView.findViewById(R.id.verify_tv_priPolicy);
        priPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        userListView = contentView.findViewById(R.id.has_registpsd);
        // Inflated on its own; setupViews attaches it to the list.
        footerView = inflater.inflate(R.layout.binded_user_footerview, null);

        View popView = inflater.inflate(R.layout.bind_selector_pop, null);
        bindPopup = new BindSelectorDialog(contextRef.get(), popView, R.style.dialogC);

        // The footer's own add button; its click listener is set in setupViews.
        addBindedLayout = footerView.findViewById(R.id.add_binded_btn);
        // The page's own add bar (the footer is not in the list yet) adds as the footer does.
        contentView.findViewById(R.id.add_binded_btn).setOnClickListener(v -> addBindedLayout.performClick());

        String txt = getString(R.string.login_tv_priPolicy_txt);
        // Each entry holds two character positions and a link target, separated by commas, and
        // AppUtils.createClickableText uses them with the accent color.
        String[] clickLinks = new String[]{
                "7,11,https://www.appvendor.example/protocol.htm",
                "12,16,https://www.appvendor.example/priprotocol.htm"};
        int color = Color.parseColor("#ff7310");
        SpannableString result = AppUtils.createClickableText(contextRef.get(), txt, clickLinks, color);
        priPolicyTextView.setText(result);
        // A transparent highlight keeps a tapped link from flashing a background color.
        priPolicyTextView.setHighlightColor(getResources().getColor(R.color.transparent));

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the helper here means the database opened in onCreate is not usable after onDestroy.
        dbHelper.close();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Clearing the box on every resume makes the user tick the agreement again before adding an
     * account.
     */
    @Override
    public void onResume() {
        super.onResume();

        resetAgreeCheckBox();
    }

}
