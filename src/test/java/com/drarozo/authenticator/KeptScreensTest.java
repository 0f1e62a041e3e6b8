/*
 * Opens four screens, RegistPsd, BindedUser_Manage, Dynamic_Password and
 * User_Auth_liaoAcc_Opt_bak, directly with Robolectric.buildActivity and the extras each one
 * reads. It then checks their input checks, the intents and actions they start, the running clock
 * and its stop on destroy, and the photo upload request. Three of the four tests bind the first
 * account beforehand, since those screens read bound data. Requests are counted and read through
 * AuthServer.get().received() to tell whether a screen sent anything.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.BindedUser_Manage;
import com.drarozo.authenticator.project.CaptureActivity;
import com.drarozo.authenticator.project.Dynamic_Password;
import com.drarozo.authenticator.project.RegistPsd;
import com.drarozo.authenticator.project.StoragePaths;
import com.drarozo.authenticator.project.User_Auth_liaoAcc_Opt_bak;
import com.drarozo.authenticator.stubs.AuthServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 16: screens kept from other versions, each opened by the intent a caller would build. */
@RunWith(RobolectricTestRunner.class)
public class KeptScreensTest extends AppHarness {

    @Test
    public void registPsdSendsTheEnteredAccount() {
        RegistPsd regist = Robolectric.buildActivity(RegistPsd.class).setup().get();
        click(regist.getWindow().getDecorView(), "绑定令牌");
        // The empty-account toast text is wrapped in a non-breaking space on each side, and no
        // screen is started.
        assertEquals("\u00a0账户不能为空\u00a0", ShadowToast.getTextOfLatestToast().toString());
        assertNull(shadowOf(regist).peekNextStartedActivity());
        regist.<EditText>findViewById(R.id.account_edit).setText("alice2046");
        click(regist.getWindow().getDecorView(), "绑定令牌");
        Auth_Loading loading = follow(regist, Auth_Loading.class);
        assertEquals("RegistPsd", loading.getIntent().getAction());
        // The typed account is passed on as the "userid" extra with the "RegistPsd" action.
        assertEquals("alice2046", loading.getIntent().getStringExtra("userid"));
    }

    @Test
    public void bindedUserManageListsAndBindsAScannedCode() {
        bind(mainScreen(), "BIND-7Q2M9X");
        BindedUser_Manage manage = Robolectric.buildActivity(BindedUser_Manage.class).setup().get();
        ListView list = manage.findViewById(R.id.has_registpsd);
        assertEquals(1, list.getAdapter().getCount());
        // A row's text begins with the account name and then its masked id, one per line.
        assertTrue(textOf(list.getAdapter().getView(0, null, list)).startsWith("爱丽丝\na*****6\n"));
        click(manage.getWindow().getDecorView(), "添加绑定账号");
        CaptureActivity capture = follow(manage, CaptureActivity.class);
        // The capture screen is finished by hand with result 101 and a code, so no camera frame is
        // needed.
        capture.setResult(101, new Intent().putExtra("code", "BIND-3K8P1Z"));
        capture.finish();
        returnResult(manage, capture);
        Auth_Loading loading = follow(manage, Auth_Loading.class);
        assertEquals("RegistPsd4BindedUser", loading.getIntent().getAction());
        waitUntil("binding", 10, loading::isFinishing);
        assertEquals(2, BindTest.rows(null).length);
        // The second bind must have reached the server as well as the local table.
        assertTrue(AuthServer.get().isBound("bob1999"));
    }

    @Test
    public void dynamicPasswordShowsTheClockAndThePassword() {
        bind(mainScreen(), "BIND-7Q2M9X");
        org.robolectric.android.controller.ActivityController<Dynamic_Password> controller =
                Robolectric.buildActivity(Dynamic_Password.class).setup();
        Dynamic_Password screen = controller.get();
        TextView clock = screen.findViewById(R.id.time_dynamic);
        waitUntil("clock", 3, () -> clock.getText().length() > 0);
        // The clock must start with today's date and a space, then match the full date-and-time
        // pattern.
        assertTrue(clock.getText().toString().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " "));
        assertTrue(clock.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        ImageView last = screen.findViewById(R.id.number_6);
        // The limit covers one whole 30 s step plus slack, waiting for the last digit image to be
        // drawn.
        waitUntil("a new 30-s step", 35, () -> last.getDrawable() != null);
        long offset = DataManager.getInstance().getStatusInfo().getLocalMissServerTime();
        // the password of the step that begins, read from the token display at that second
        String shown = DynamicPasswordTest.shown(screen);
        // Either the current step's password or the one before is accepted, since the reading can
        // fall across a step boundary.
        assertTrue(shown, shown.equals(DynamicPasswordTest.expected(offset))
                || shown.equals(DynamicPasswordTest.expected(offset - 30)));

        // a closed screen's clock stops
        controller.pause().stop().destroy();
        String closed = clock.getText().toString();
        runFor(10); // 2.5 s of real time
        // After destroy the clock text must stay unchanged.
        assertEquals(closed, clock.getText().toString());
    }

    @Test
    public void photoPreviewRefusesASizeOutOfRangeAndUploadsOnConfirm() throws Exception {
        Auth_Portal_FragmentActivity portal = mainScreen();
        bind(portal, "BIND-7Q2M9X");
        File photo = new File(StoragePaths.authDir, "preview.jpg");
        VerificationPhotoTest.takePhoto(photo);
        String token = DataManager.getInstance().getStatusInfo().getToken();
        // A size of "0" is outside the accepted range, so pressing OK must start the note's
        // warning animation and send nothing.
        User_Auth_liaoAcc_Opt_bak empty = Robolectric.buildActivity(User_Auth_liaoAcc_Opt_bak.class, new Intent()
                .putExtra("g_str_currentToken", token)
                .putExtra("mBitmap_property", new String[]{"0", photo.getPath()})).setup().get();
        // The request count before the screens open, so the later checks can tell which requests
        // they sent.
        int asked = AuthServer.get().received().size();
        empty.findViewById(R.id.user_auth_photo_ok).performClick();
        assertNotNull(empty.findViewById(R.id.user_auth_photo_note).getAnimation());

        // The size in KB is whole-number division, e.g. a 10500-byte photo gives 10.
        long kb = photo.length() / 1024;
        User_Auth_liaoAcc_Opt_bak preview = Robolectric.buildActivity(User_Auth_liaoAcc_Opt_bak.class, new Intent()
                .putExtra("g_str_currentToken", token)
                .putExtra("mBitmap_property", new String[]{String.valueOf(kb), photo.getPath()})).setup().get();
        assertEquals(kb + "KB", preview.<TextView>findViewById(R.id.user_auth_previewsize).getText().toString());
        assertNotNull(preview.<ImageView>findViewById(R.id.user_auth_photo_preview).getDrawable());
        // Neither opening the screens nor the refused press sent a request.
        assertEquals(asked, AuthServer.get().received().size());
        click(preview.getWindow().getDecorView(), "上传");
        waitUntil("answer", 5, () -> dialog().isShowing() && textOf(windowOf(dialog())).contains("动态密码错误"));
        // The first request after the counted ones is the upload, carrying command id 4110.
        String sent = AuthServer.get().received().get(asked);
        assertTrue(sent, sent.startsWith("<CMD><ID>4110</ID>"));
    }
}
