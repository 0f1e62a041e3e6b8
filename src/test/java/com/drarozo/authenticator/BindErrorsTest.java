package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.stubs.AuthServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Binding's error paths: the server's refusals, its silence, and the register page's own checks. */
@RunWith(RobolectricTestRunner.class)
public class BindErrorsTest extends AppHarness {

    private static String bindAnswer(String code) {
        Auth_Loading loading = Robolectric.buildActivity(Auth_Loading.class,
                new Intent("RegistPsd").putExtra("code", code)).setup().get();
        waitUntil("answer", 25, () -> dialog() != null && dialog().isShowing());
        String shown = textOf(windowOf(dialog()));
        click(windowOf(dialog()), "确定");
        assertTrue(loading.isFinishing());
        dialog().dismiss();
        return shown;
    }

    @Test
    public void serverRefusalsAndSilence() {
        assertTrue(bindAnswer("BIND-UNKNOWN").contains("绑定令牌失败,请重新绑定"));
        assertTrue(bindAnswer("BIND-9W4E2Y").contains("二维码信息过时"));
        AuthServer.get().setSilent(true);
        assertTrue(bindAnswer("BIND-7Q2M9X").contains("请求已超时,请重试"));
        assertEquals(0, BindTest.rows(null).length);
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_dialog_text)).getText().toString();
    }

    @Test
    public void registerPageRefusesWithoutAgreementOrNetwork() throws InterruptedException {
        Auth_Portal_FragmentActivity portal = mainScreen();
        portal.findViewById(R.id.send_message_btn).performClick();
        assertEquals(app.getString(R.string.login_tv_priPolicy_tip), toastText());
        assertNull(shadowOf(portal).peekNextStartedActivity());

        Thread.sleep(2100); // the toast helper drops a toast within 2 s of the last one
        portal.<android.widget.CheckBox>findViewById(R.id.verify_cb_agree).setChecked(true);
        SessionManager.getInstance().setState(0);
        portal.findViewById(R.id.send_message_btn).performClick();
        assertEquals("无法连接网络,请检测网络是否连接正常!", toastText());
        assertNull(shadowOf(portal).peekNextStartedActivity());
    }
}
