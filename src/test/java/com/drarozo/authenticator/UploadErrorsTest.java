/*
 * Runs the photo upload screen through its error paths after binding a token: a photo name missing
 * from the auth directory, a dynamic password replaced with a wrong one, and a server that does
 * not answer. The upload helper starts User_Auth_liaoAcc_Opt with the register page's intent
 * extras and waits for its prompt dialog. It then confirms the dialog and returns the shown text,
 * after checking that the screen finished with result code 0.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.StoragePaths;
import com.drarozo.authenticator.project.User_Auth_liaoAcc_Opt;
import com.drarozo.authenticator.stubs.AuthServer;
import com.drarozo.authenticator.token.TokenDisplay;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11's error paths: no photo, a wrong dynamic password, a silent server. */
@RunWith(RobolectricTestRunner.class)
public class UploadErrorsTest extends AppHarness {

    /** The upload screen as the register page starts it, for a photo of that name. */
    private static String upload(String photoName, double seconds) {
        // Carries the current token, the user name and the photo file name under the extras the
        // screen reads.
        Intent intent = new Intent("RequestupLoadAuth")
                .putExtra("g_str_currentToken", DataManager.getInstance().getStatusInfo().getToken())
                .putExtra("username", "爱丽丝").putExtra("tempStampJPG", photoName);
        User_Auth_liaoAcc_Opt upload = Robolectric.buildActivity(User_Auth_liaoAcc_Opt.class, intent).setup().get();
        // The time budget differs per case; a silent server needs longer to time out.
        waitUntil("prompt", seconds, () -> dialog() != null && dialog().isShowing());
        String shown = textOf(windowOf(dialog()));
        click(windowOf(dialog()), "确定");
        assertTrue(upload.isFinishing());
        assertEquals(0, shadowOf(upload).getResultCode());
        // Dismissed so the next call's wait cannot pick up this dialog still showing.
        dialog().dismiss();
        return shown;
    }

    @Test
    public void missingPhotoWrongPasswordAndSilence() throws Exception {
        Auth_Portal_FragmentActivity portal = mainScreen();
        bind(portal, "BIND-7Q2M9X");
        // The message names the auth directory the photo was looked for in.
        assertTrue(upload("none.jpg", 5).contains("照片未在" + StoragePaths.authDir + "/中找到"));

        VerificationPhotoTest.takePhoto(new File(StoragePaths.authDir, "p.jpg"));
        // shown, and not about to be computed again at the next 30 s step
        waitUntil("password", 10, () -> TokenDisplay.getToken().length() == 6 && System.currentTimeMillis() / 1000 % 30 < 25);
        // the dynamic password of another account
        setStatic(TokenDisplay.class.getName(), "token", "000000".equals(TokenDisplay.getToken()) ? "111111" : "000000");
        assertTrue(upload("p.jpg", 5).contains("动态密码错误,请重试"));

        AuthServer.get().setSilent(true);
        // Allows 15 seconds for the request timeout before the prompt appears.
        assertTrue(upload("p.jpg", 15).contains("服务器请求超时,请重试!"));
        // After the timeout the stub server holds no photo for the account.
        assertEquals(null, AuthServer.get().photo("alice2046"));
    }
}
