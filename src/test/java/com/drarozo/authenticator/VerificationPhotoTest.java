/*
 * Drives the app through its real-name verification flow against the in-process auth server. Two
 * accounts are bound, one is put in server state 50, and the app is restarted. The test then
 * switches to that account, opens the verification tab, accepts the 认证拒绝 dialog and fakes a camera
 * capture into the file the app names. It checks that the upload activity sends the photo and that
 * the server moves the account to state 30 (认证审核中). Each Auth_Loading step must finish and have
 * its result handed back to the portal before the next activity is followed.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.StoragePaths;
import com.drarozo.authenticator.project.User_Auth_liaoAcc;
import com.drarozo.authenticator.project.User_Auth_liaoAcc_Opt;
import com.drarozo.authenticator.stubs.AuthServer;
import com.drarozo.authenticator.token.TokenDisplay;
import com.drarozo.authenticator.utils.TokenUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the real-name verification photo, from the 认证拒绝 prompt of 账号安全. */
@RunWith(RobolectricTestRunner.class)
public class VerificationPhotoTest extends AppHarness {

    /** A photo as a camera app writes it: a noisy 640x480 JPEG. */
    static void takePhoto(File file) throws Exception {
        // Each pixel packs red from x and green from y, so x=320 gives red 320*255/640 = 127, plus
        // blue noise under 64 from a fixed seed. The file is therefore the same on every run and
        // large enough for the over-1000-byte check on the uploaded photo.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                image.setRGB(x, y, (x * 255 / 640) << 16 | (y * 255 / 480) << 8 | random.nextInt(64));
            }
        }
        ImageIO.write(image, "jpg", file);
    }

    @Test
    public void rejectedAccountUploadsANewPhoto() throws Exception {
        Auth_Portal_FragmentActivity first = mainScreen();
        bind(first, "BIND-7Q2M9X");
        bind(first, "BIND-3K8P1Z");
        // State 50 is not one of the server's named constants; the test expects the page to label
        // it 认证拒绝.
        AuthServer.get().setState("alice2046", 50);
        restartApp();
        Auth_Portal_FragmentActivity portal = MorePagesTest.more(mainScreen());
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "账号管理");
        ListView list = portal.findViewById(R.id.has_registpsd);
        AccountsTest.row(list, 0).performClick();
        Auth_Loading change = follow(portal, Auth_Loading.class);
        waitUntil("switch", 10, change::isFinishing);
        returnResult(portal, change);
        Auth_Loading digits = follow(portal, Auth_Loading.class);
        waitUntil("digits' auth state", 10, digits::isFinishing);
        returnResult(portal, digits);
        // the page shows Alice's password (the upload sends it) before the user goes on
        waitUntil("password", 5, () -> TokenDisplay.getToken().length() == 6);

        portal.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(1);
        // Idling the main looper runs the tab change, so the activity it starts is recorded before
        // follow looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Auth_Loading state = follow(portal, Auth_Loading.class);
        assertEquals("request4authstate", state.getIntent().getAction());
        waitUntil("state", 10, state::isFinishing);
        returnResult(portal, state);
        String key = TokenUtils.encryptShort("alice2046");
        assertEquals("认证拒绝", portal.<TextView>findViewById(R.id.user_Auth_liaoAcc_state).getText().toString());
        assertTrue(textOf(windowOf(dialog())).contains("爱丽丝"));
        click(windowOf(dialog()), "继续认证");

        Auth_Loading asking = follow(portal, Auth_Loading.class);
        assertEquals("cmd_request4authstate", asking.getIntent().getAction());
        waitUntil("auth state", 10, asking::isFinishing);
        returnResult(portal, asking);

        User_Auth_liaoAcc auth = follow(portal, User_Auth_liaoAcc.class);
        click(auth.getWindow().getDecorView(), "开始拍照");
        Intent capture = shadowOf(auth).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture URI's path, minus its leading /files/, is taken relative to
        // StoragePaths.rootDir; the next assert pins that file inside authDir.
        File photo = new File(StoragePaths.rootDir, output.getPath().substring("/files/".length()));
        assertEquals(new File(StoragePaths.authDir), photo.getParentFile());
        takePhoto(photo);
        // The result carries no data intent, so the app has to read the photo from the file it
        // named in EXTRA_OUTPUT.
        shadowOf(auth).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(auth.isFinishing());
        assertEquals(photo.getName(), shadowOf(auth).getResultIntent().getStringExtra("tempStampJPG"));
        // The key was computed from the account name before the flow started, so it checks that
        // the result names the switched-to account.
        assertEquals(key, shadowOf(auth).getResultIntent().getStringExtra("g_str_currentToken"));
        returnResult(portal, auth);

        User_Auth_liaoAcc_Opt upload = follow(portal, User_Auth_liaoAcc_Opt.class);
        waitUntil("upload", 10, upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        byte[] kept = AuthServer.get().photo("alice2046");
        assertNotNull(kept);
        // The server stores the bytes exactly as sent, so these bounds (over 1000 bytes, at most
        // 200 * 1024 = 204800) check the size of the JPEG the app uploads.
        assertTrue(kept.length > 1000 && kept.length <= 200 * 1024);
        // 30 is the server's UNDER_REVIEW, which its upload handler sets only after the password
        // matched and the photo was non-empty.
        assertEquals(30, DataManager.getInstance().getSessionInfo().getState());
        returnResult(portal, upload);
        assertEquals("认证审核中", portal.<TextView>findViewById(R.id.user_Auth_liaoAcc_state).getText().toString());
    }
}
