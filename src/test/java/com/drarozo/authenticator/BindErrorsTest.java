/*
 * Drives the bind flow and the register page into their failure branches and checks what the user
 * is shown each time. bindAnswer opens Auth_Loading directly with the "RegistPsd" action and a
 * code, reads the answer dialog, presses "确定" and checks that the loading screen finishes, so each
 * server case is one call. The gallery test reuses BindTest.MediaStoreProvider, holding its query
 * on a latch to press the folder menu while the scan is still pending, then removes a folder
 * before choosing it. The register test reads toasts through their own text view and checks that
 * no screen is started.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.DiskImageSingleCacheActvity;
import com.drarozo.authenticator.stubs.AuthServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Binding's error paths: the server's refusals, its silence, and the register page's own checks. */
@RunWith(RobolectricTestRunner.class)
public class BindErrorsTest extends AppHarness {

    /**
     * Returns the text of the dialog that answers a bind with the given code; the loading screen
     * must have finished once "确定" is pressed.
     */
    private static String bindAnswer(String code) {
        Auth_Loading loading = Robolectric.buildActivity(Auth_Loading.class,
                new Intent("RegistPsd").putExtra("code", code)).setup().get();
        // The long limit leaves room for the silent-server case, where the dialog appears only
        // after the request gives up.
        waitUntil("answer", 25, () -> dialog() != null && dialog().isShowing());
        String shown = textOf(windowOf(dialog()));
        click(windowOf(dialog()), "确定");
        assertTrue(loading.isFinishing());
        // Dismissed so that a later call's wait cannot pass on this dialog still showing before
        // the new answer arrives.
        dialog().dismiss();
        return shown;
    }

    @Test
    public void serverRefusalsAndSilence() {
        assertTrue(bindAnswer("BIND-UNKNOWN").contains("绑定令牌失败,请重新绑定"));
        assertTrue(bindAnswer("BIND-9W4E2Y").contains("二维码信息过时"));
        // Silence is switched on only after the two refusals, since it stays set for every later
        // call in this test.
        AuthServer.get().setSilent(true);
        assertTrue(bindAnswer("BIND-7Q2M9X").contains("请求已超时,请重试"));
        // None of the three failed attempts may leave a row in bind_table.
        assertEquals(0, BindTest.rows(null).length);
    }

    @Test
    public void galleryFolderMenuWaitsForTheScanAndAGoneFolderShowsNoPictures() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File old = new File(Environment.getExternalStorageDirectory(), "Pictures/Old");
        camera.mkdirs();
        old.mkdirs();
        File[] pictures = {new File(camera, "a.jpg"), new File(old, "b.jpg")};
        for (File picture : pictures) {
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        }
        BindTest.MediaStoreProvider.pictures = pictures;
        // A count of 1 makes the provider's query block until the countDown below, so the menu is
        // pressed while the scan is still running.
        BindTest.MediaStoreProvider.busy = new CountDownLatch(1);
        Robolectric.setupContentProvider(BindTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        Auth_Portal_FragmentActivity portal = mainScreen();
        BindTest.chooseSource(portal, "相册");
        DiskImageSingleCacheActvity gallery = follow(portal, DiskImageSingleCacheActvity.class);
        Button menu = gallery.findViewById(R.id.photo_selector_btn_memu);
        menu.performClick();
        BindTest.MediaStoreProvider.busy.countDown();
        GridView grid = gallery.findViewById(R.id.photo_selector_gv_gridlist);
        waitUntil("pictures", 5, () -> grid.getAdapter() != null);
        // With one picture in each of the two folders, a count of 1 shows the grid lists one
        // folder at a time.
        assertEquals(1, grid.getAdapter().getCount());

        menu.performClick();
        ListView folders = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.imagegrid_dirlist_lv_dirlist);
        assertEquals(2, folders.getAdapter().getCount());
        // textOf of a folder row gives its name and picture count, one per line.
        assertEquals("/Old\n1张\n", textOf(folders.getAdapter().getView(1, null, folders)));
        // The picture goes before its folder because File.delete does not remove a directory that
        // still holds files.
        pictures[1].delete();
        old.delete();
        folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);
        // Choosing the gone folder still puts its name on the menu button, but the grid is left
        // empty.
        assertEquals("/Old", menu.getText().toString());
        assertEquals(0, grid.getAdapter().getCount());
    }

    /**
     * The toast uses a custom layout, so its text is read from the toast_dialog_text view, not
     * from ShadowToast's text.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_dialog_text)).getText().toString();
    }

    @Test
    public void registerPageRefusesWithoutAgreementOrNetwork() throws InterruptedException {
        Auth_Portal_FragmentActivity portal = mainScreen();
        portal.findViewById(R.id.send_message_btn).performClick();
        // Without the agreement ticked, the press shows the privacy-policy tip and starts nothing.
        assertEquals(app.getString(R.string.login_tv_priPolicy_tip), toastText());
        assertNull(shadowOf(portal).peekNextStartedActivity());

        Thread.sleep(2100); // the toast helper drops a toast within 2 s of the last one
        portal.<android.widget.CheckBox>findViewById(R.id.verify_cb_agree).setChecked(true);
        // The session state is set to 0 before the second press; with agreement ticked, that press
        // then shows the network message instead of the policy tip.
        SessionManager.getInstance().setState(0);
        portal.findViewById(R.id.send_message_btn).performClick();
        assertEquals("无法连接网络,请检测网络是否连接正常!", toastText());
        assertNull(shadowOf(portal).peekNextStartedActivity());
    }
}
