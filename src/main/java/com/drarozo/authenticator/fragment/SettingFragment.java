/*
 * A settings page that routes row taps to other screens. onCreate reads the version name from the
 * arguments, onCreateView finds the five rows and the version label, and onActivityCreated makes
 * this fragment their click listener and shows the version. The time row checks the session state,
 * then starts the Check_Time screen for result under 500 and posts a delayed message. The handler
 * for that message writes a log when logging is enabled. A RESULT_OK reply to 500 notifies the
 * AuthEventListener with null, and the user row is passed on to OnUserManageListener.
 */
package com.drarozo.authenticator.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drarozo.authenticator.GenerateToken;
import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.CustAboutAct;
import com.drarozo.authenticator.project.Launcher_AppInit;
import com.drarozo.authenticator.project.LiaoRedirect_LinkPage;
import com.drarozo.authenticator.project.RootPsd_Manage;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private TextView versionTextView;
    private RelativeLayout userManageLayout;
    private RelativeLayout rootPsdManageLayout;
    private RelativeLayout timeManageLayout;
    private RelativeLayout aboutManageLayout;
    private RelativeLayout cltManageLayout;
    private Context context;
    /**
     * Called in onActivityResult without a null check, so it must be set before the time check
     * returns.
     */
    private AuthEventListener tokenListener;
    private String versionName;

    /**
     * Invoked on a tap of the user row without a null check; the host has to supply it.
     */
    private OnUserManageListener userManageListener;

    public interface OnUserManageListener {
        void onUserManage();
    }

    /**
     * Only message 100000 is handled. The log is written with the application context, and the
     * toast uses the context captured in onCreateView.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100000:
                    if (SessionManager.loggingEnabled) {
                        GenerateToken.getLogReporter().generateLog(Launcher_AppInit.appContext);
                        Toast.makeText(context, "日志已生成....", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    public static SettingFragment newInstance(String text, String versionName) {

        SettingFragment f = new SettingFragment();

        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putString("versionName", versionName);
        f.setArguments(bundle);

        return f;
    }

    /**
     * Html.fromHtml turns the font tag into colored text for the toast.
     */
    private void showNetworkError(){
        String error = "<font color='red'>无法连接网络,请检测网络是否连接正常!</font>";
        Toast.makeText(context, Html.fromHtml(error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Stays null for the user and time rows, which do their work inside their case; the other
        // rows fill it in and start it after the switch.
        Intent intent = null;

        switch (v.getId()) {
            case R.id.user_manage_settingM_layout:
                userManageListener.onUserManage();
                break;
            case R.id.rootPsd_manage_settingM_layout:
                intent = new Intent();
                intent.setClass(context, RootPsd_Manage.class);
                break;
            case R.id.time_manage_settingM_layout:
                if(SessionManager.getInstance().getState() == 0){
                    SettingFragment.this.showNetworkError();
                    return;
                }
                Intent tHeartLoadingAct = new Intent();
                tHeartLoadingAct.setAction("Check_Time");
                tHeartLoadingAct.setClass(context, Auth_Loading.class);
                // Request code 500 is matched in onActivityResult; only a RESULT_OK reply from this screen
                // triggers the token listener.
                startActivityForResult(tHeartLoadingAct, 500);
                // The log message fires 6000 ms after the time check starts, whatever its outcome.
                handler.sendEmptyMessageDelayed(100000, 6000);
                break;
            case R.id.about_manage_settingM_layout:
                intent = new Intent();
                intent.setClass(context, CustAboutAct.class);
                break;
            case R.id.clt_manage_settingM_layout:
                intent = new Intent();
                intent.putExtra("title", "收集个人信息公示");
                intent.putExtra("url", "https://www.appvendor.example/aqsjgs.html");
                intent.setClass(context, LiaoRedirect_LinkPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

    }

    private void setupViews() {

        userManageLayout.setOnClickListener(this);
        rootPsdManageLayout.setOnClickListener(this);
        timeManageLayout.setOnClickListener(this);
        aboutManageLayout.setOnClickListener(this);
        cltManageLayout.setOnClickListener(this);

        // versionName was set in onCreate, which runs before onActivityCreated.
        versionTextView.setText(versionName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) {
                tokenListener.onAuthEvent(null);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            getArguments().getString("text");
        }
        // Without arguments the label falls back to an empty string instead of null.
        if (getArguments() != null) {
            versionName = getArguments().getString("versionName");
        } else {
            versionName = "";
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Captured here for use by onClick, showNetworkError and the handler; clicks can't arrive
        // before these views exist.
        context = inflater.getContext();
        View contentView = inflater.inflate(R.layout.setting_manage, null);
        userManageLayout = contentView.findViewById(R.id.user_manage_settingM_layout);
        rootPsdManageLayout = contentView.findViewById(R.id.rootPsd_manage_settingM_layout);
        timeManageLayout = contentView.findViewById(R.id.time_manage_settingM_layout);
        aboutManageLayout = contentView.findViewById(R.id.about_manage_settingM_layout);
        cltManageLayout = contentView.findViewById(R.id.clt_manage_settingM_layout);
        versionTextView = contentView.findViewById(R.id.verT_manage_settingM);

        return contentView;
    }

    public final void setTokenListener(AuthEventListener listener) {
        this.tokenListener = listener;
    }

    public final void setUserManageListener(OnUserManageListener listener) {
        this.userManageListener = listener;
    }

}
