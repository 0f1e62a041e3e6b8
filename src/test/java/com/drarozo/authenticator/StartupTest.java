package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.project.Auth_Logo;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppHarness {

    @Test
    public void consentThenConfigThenMainScreen() {
        Auth_Logo logo = launch();
        Dialog consent = dialog();
        assertTrue(textOf(windowOf(consent)).contains("用户协议和隐私政策"));
        click(windowOf(consent), "同意");
        assertEquals(1000, PreferencesHelper.getPreferences(app).getInt("protocol_ver", 0));
        waitUntil("main screen", 10, () -> shadowOf(logo).peekNextStartedActivity() != null);
        long offset = DataManager.getInstance().getStatusInfo().getLocalMissServerTime();
        assertTrue(Math.abs(offset) <= 2);
        Auth_Portal_FragmentActivity portal = follow(logo, Auth_Portal_FragmentActivity.class);
        assertTrue(textOf(portal.getWindow().getDecorView()), textOf(portal.getWindow().getDecorView()).contains("绑定令牌"));
    }
}
