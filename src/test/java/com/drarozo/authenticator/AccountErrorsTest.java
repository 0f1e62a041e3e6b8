package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.stubs.AuthServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Error paths of jobs 6-8 and 12: taps too frequent, a token no longer bound, no network, no account. */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest extends AppHarness {

    @Test
    public void frequentTapsAndTokenNoLongerBound() {
        Auth_Portal_FragmentActivity portal = mainScreen();
        ListView list = AccountsTest.twoAccounts(portal);
        // another device binds Alice's account: this device's token is no longer bound
        AuthServer.get().handle("<CMD><ID>300</ID><ITEM>other-device</ITEM><ITEM>BIND-7Q2M9X</ITEM><ITEM>1</ITEM></CMD>", null);
        // Two taps back to back: the first starts a request, and the second hits the frequency
        // check and shows the dialog.
        AccountsTest.row(list, 0).performClick();
        AccountsTest.row(list, 1).performClick();
        assertTrue(textOf(windowOf(dialog())).contains("您的操作过于频繁,请休息一会..."));
        // This is the loading screen started by the first tap.
        Auth_Loading loading = follow(portal, Auth_Loading.class);
        waitUntil("answer", 10, () -> dialog().isShowing() && textOf(windowOf(dialog())).contains("令牌已经失效"));
        assertTrue(textOf(windowOf(dialog())).contains("爱丽丝(a*****6)\n令牌已经失效,请立刻重新申请令牌"));
        click(windowOf(dialog()), "确定");
        // Confirming the dialog closes the loading screen.
        assertTrue(loading.isFinishing());
    }

    @Test
    public void offlineAndWithoutAccount() throws Exception {
        Auth_Portal_FragmentActivity portal = mainScreen();
        assertEquals("", portal.<TextView>findViewById(R.id.userid_dynamic).getText().toString());
        // With no account bound, the page shows no name and six zeros.
        assertEquals("000000", DynamicPasswordTest.shown(portal));
        bind(portal, "BIND-7Q2M9X");

        MorePagesTest.more(portal);
        // State 0 makes the app treat the network as absent. endProcess sets it back to 1.
        SessionManager.getInstance().setState(0);
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "校时");
        assertEquals("无法连接网络,请检测网络是否连接正常!", ShadowToast.getTextOfLatestToast().toString());
        // Offline, 校时 starts no screen at all.
        assertNull(shadowOf(portal).peekNextStartedActivity());
        // 账号安全 offline: the state saved at binding (未认证), not the server's, and no 4100
        AuthServer.get().setState("alice2046", 40);
        // The count taken here shows afterwards that opening the tab sent nothing.
        int received = AuthServer.get().received().size();
        portal.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("未认证", portal.<TextView>findViewById(R.id.user_Auth_liaoAcc_state).getText().toString());
        assertNull(shadowOf(portal).peekNextStartedActivity());
        assertEquals(received, AuthServer.get().received().size());

        restartApp();
        Auth_Portal_FragmentActivity started = startOffline();
        assertNull(shadowOf(started).peekNextStartedActivity());
        long offset = DataManager.getInstance().getStatusInfo().getLocalMissServerTime();
        // After an offline restart, the digits must follow the saved time offset.
        waitUntil("digits", 5, () -> DynamicPasswordTest.shown(started).equals(DynamicPasswordTest.expected(offset)));
    }

    /** A start without network: the main screen opens after the config request. */
    private Auth_Portal_FragmentActivity startOffline() {
        com.drarozo.authenticator.project.Auth_Logo logo = launch();
        SessionManager.getInstance().setState(0);
        AuthServer.get().setSilent(true);
        waitUntil("main screen", 10, () -> shadowOf(logo).peekNextStartedActivity() != null);
        return follow(logo, Auth_Portal_FragmentActivity.class);
    }
}
