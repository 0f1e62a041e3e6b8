/*
 * Drives the portal's third tab and the features behind it. These are the time check through
 * Auth_Loading against a stub server with a 600 second clock skew, the auth state shown after
 * binding a token, the about list with its web pages, and the session state that follows
 * connectivity broadcasts. The static more helper is shared with other test classes to reach that
 * tab before clicking entries by their labels. Results are checked in preferences, in the
 * DataManager and ConfigManager singletons and in views. timeCheck also restarts the app to show
 * that the stored offset survives.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarozo.authenticator.account.ConfigManager;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.data.AccountInfo;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.CustAboutAct;
import com.drarozo.authenticator.project.LiaoRedirect_LinkPage;
import com.drarozo.authenticator.stubs.AuthServer;
import com.drarozo.authenticator.utils.PreferencesHelper;
import com.drarozo.authenticator.utils.TokenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 8, 10, 12 and 14: time check, about and web pages, auth state, network state. */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest extends AppHarness {

    /**
     * Selects tab index 2 and idles the main looper, so the tab's content exists before callers
     * look up auth_portal_other_framelayout. Returns the same portal for chaining.
     */
    static Auth_Portal_FragmentActivity more(Auth_Portal_FragmentActivity portal) {
        portal.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return portal;
    }

    @Test
    public void timeCheck() throws Exception {
        // The stub server's clock runs 600 seconds off, so the measured offset should come out
        // near 600.
        AuthServer.get().setClockSkew(600);
        Auth_Portal_FragmentActivity portal = more(mainScreen());
        // Seeds a stale offset of 99 so the check below shows it was overwritten. 99 is also the
        // read default, so a missing key fails as well, since |99 - 600| > 2.
        PreferencesHelper.getPreferences(app).edit().putLong("localMissServer_long_Time", 99).commit();
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "校时");
        Auth_Loading loading = follow(portal, Auth_Loading.class);
        // The portal starts the loading screen with action Check_Time.
        assertEquals("Check_Time", loading.getIntent().getAction());
        waitUntil("time", 10, () -> dialog().isShowing() && textOf(windowOf(dialog())).contains("校时成功"));
        // The success dialog also shows the server time.
        assertTrue(textOf(windowOf(dialog())).contains("服务器时间为:"));
        click(windowOf(dialog()), "确定");
        // Confirming the dialog sets RESULT_OK on the loading screen.
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        long offset = PreferencesHelper.getPreferences(app).getLong("localMissServer_long_Time", 99);
        // Allows 2 seconds of slack for round trip and rounding: 598 to 602 pass, 603 fails.
        assertTrue(Math.abs(offset - 600) <= 2);
        // The same value must be in the in-memory status info, not just in preferences.
        assertEquals(offset, DataManager.getInstance().getStatusInfo().getLocalMissServerTime());

        // the next start keeps the offset
        restartApp();
        // After a restart, the settings ConfigManager loads carry the stored offset.
        assertEquals(offset, ConfigManager.getInstance().getSettings().getTime());
    }

    @Test
    public void authStateQuery() {
        // The stub server reports state 40 for this account, which the portal shows as 已认证 below.
        AuthServer.get().setState("alice2046", 40);
        Auth_Portal_FragmentActivity portal = mainScreen();
        bind(portal, "BIND-7Q2M9X");
        AccountInfo session = DataManager.getInstance().getSessionInfo();
        // The session keeps the user id in its TokenUtils.encryptShort form, not the plain account
        // name.
        assertEquals(TokenUtils.encryptShort("alice2046"), session.getUserId());
        assertEquals(40, session.getState());
        assertEquals("已认证", portal.<TextView>findViewById(R.id.user_Auth_liaoAcc_state).getText().toString());
    }

    @Test
    public void aboutAndWebPages() {
        Auth_Portal_FragmentActivity portal = more(mainScreen());
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "关于");
        CustAboutAct about = follow(portal, CustAboutAct.class);
        RecyclerView list = about.findViewById(R.id.system_rv_lllist);
        // Row 0 is the user agreement and row 1 the privacy policy, in that order.
        assertEquals("用户协议\n", textOf(list.getChildAt(0)));
        assertEquals("隐私政策\n", textOf(list.getChildAt(1)));
        click(list.getChildAt(1), "隐私政策");
        // Clicking the privacy row opens the link page titled with that row's text.
        LiaoRedirect_LinkPage page = follow(about, LiaoRedirect_LinkPage.class);
        assertEquals("隐私政策", page.<TextView>findViewById(R.id.public_top_tv_title).getText().toString());
        // The page's top back button finishes it.
        page.findViewById(R.id.public_top_ib_back).performClick();
        assertTrue(page.isFinishing());

        // The about screen's own back control, found by its label, closes it.
        click(about.findViewById(R.id.user_auth_photo_back), "返回");
        assertTrue(about.isFinishing());
        // The personal information notice is reached straight from the portal tab, not from the
        // about list.
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "收集个人信息公示");
        LiaoRedirect_LinkPage notice = follow(portal, LiaoRedirect_LinkPage.class);
        assertEquals("收集个人信息公示", notice.<TextView>findViewById(R.id.public_top_tv_title).getText().toString());
        // The hardware back key also finishes the notice page.
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(notice.isFinishing());
    }

    @Test
    public void networkStateFollowsConnectivity() {
        Auth_Portal_FragmentActivity portal = mainScreen();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both radios are reported down, so the broadcast below should drive the session state to
        // 0.
        NetworkInfo wifiDown = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileDown = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiDown);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileDown);
        // Sending CONNECTIVITY_ACTION and then idling the main looper delivers it to the app's
        // receiver before the state is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, SessionManager.getInstance().getState());

        // Wi-Fi coming up alone is enough for state 1 while mobile stays down.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, SessionManager.getInstance().getState());

        // a device without a mobile radio
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiDown);
        // With mobile info null and Wi-Fi down, the receiver still reaches state 0 rather than
        // failing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, SessionManager.getInstance().getState());
    }
}
