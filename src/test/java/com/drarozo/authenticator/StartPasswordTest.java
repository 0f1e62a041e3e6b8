/*
 * Sets a start password through the RootPsd_Manage screen and checks that the next start locks the
 * portal behind it. The enter helper fills the old_psdM_validate field under a given root view and
 * presses 确定. It serves both the manage screen and the locked tab page. The stored value is a hash
 * of the device IMEI followed by the password, kept both in ConfigManager settings and in the
 * rootpassword preference.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import com.drarozo.authenticator.account.ConfigManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.Help_View;
import com.drarozo.authenticator.project.RootPsd_Manage;
import com.drarozo.authenticator.utils.HashUtils;
import com.drarozo.authenticator.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the start password. */
@RunWith(RobolectricTestRunner.class)
public class StartPasswordTest extends AppHarness {

    private static void enter(View root, String password) {
        root.<EditText>findViewById(R.id.old_psdM_validate).setText(password);
        click(root, "确定");
    }

    @Test
    public void setThenAskedAtNextStart() throws Exception {
        Auth_Portal_FragmentActivity portal = MorePagesTest.more(mainScreen());
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "启动密码");
        RootPsd_Manage manage = follow(portal, RootPsd_Manage.class);
        // An empty password is refused with a toast, and the screen stays open.
        enter(manage.getWindow().getDecorView(), "");
        assertEquals("启动密码不能为空", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(!manage.isFinishing());
        enter(manage.getWindow().getDecorView(), "2468");
        assertTrue(manage.isFinishing());
        // For password 2468 the stored value is HashUtils.hash(imei + "2468"), so the same
        // password hashes differently on another device.
        String hash = HashUtils.hash(SessionManager.getInstance().getDeviceInfo().getImei() + "2468");
        assertEquals(hash, ConfigManager.getInstance().getSettings().getLabel());
        assertEquals(hash, PreferencesHelper.getPreferences(app).getString("rootpassword", ""));

        restartApp();
        Auth_Portal_FragmentActivity next = mainScreen();
        TabHost tabs = next.findViewById(android.R.id.tabhost);
        // A locked start opens on tab 4 with the tab bar background hidden.
        assertEquals(4, tabs.getCurrentTab());
        assertEquals(View.GONE, next.findViewById(R.id.tabhost_bg).getVisibility());
        View page = next.findViewById(R.id.auth_portal_other_framelayout);

        // A wrong password toasts and leaves the portal on tab 4.
        enter(page, "1357");
        assertEquals("启动密码错误,请重试!", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(4, tabs.getCurrentTab());

        click(page, "帮助");
        Help_View help = follow(next, Help_View.class);
        // The help screen loads the bundled index.html, and that asset mentions the start
        // password.
        assertEquals("file:///android_asset/index.html", shadowOf(help.<WebView>findViewById(R.id.help_webview)).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("index.html").readAllBytes(), "UTF-8").contains("启动密码"));

        // The right password moves to tab 1 and shows the tab bar background again.
        enter(page, "2468");
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(View.VISIBLE, next.findViewById(R.id.tabhost_bg).getVisibility());
    }
}
