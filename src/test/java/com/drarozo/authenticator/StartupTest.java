/*
 * Covers the first start. This includes the consent dialog on Auth_Logo, the requests with command
 * IDs 500 and 600 to the stub AuthServer, the optional version update, and which tab the portal
 * opens first. Helpers launch Auth_Logo and accept consent, or build a throwaway portal to read
 * its first tab. The update test runs a JDK HttpServer on a free local port to serve the apk bytes
 * and stops it in finally. Refusing consent or pressing back twice must end the process, which
 * surfaces here as ExitException.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.database.DatabaseHelper;
import com.drarozo.authenticator.project.Auth_Logo;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.StoragePaths;
import com.drarozo.authenticator.project.UpdateVersion4auth;
import com.drarozo.authenticator.stubs.AuthServer;
import com.drarozo.authenticator.utils.PreferencesHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: consent, device config and version check, the main screen's first tab. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppHarness {

    /**
     * Launches the logo screen and accepts the consent dialog, returning the logo for later checks
     * on what it starts.
     */
    private Auth_Logo agreeAndConfig() {
        Auth_Logo logo = launch();
        click(windowOf(dialog()), "同意");
        return logo;
    }

    private static TabHost tabs(Auth_Portal_FragmentActivity portal) {
        return portal.findViewById(android.R.id.tabhost);
    }

    @Test
    public void consentThenConfigThenMainScreen() {
        Auth_Logo logo = launch();
        Dialog consent = dialog();
        assertTrue(textOf(windowOf(consent)).contains("用户协议和隐私政策"));
        click(windowOf(consent), "同意");
        // Agreeing stores protocol version 1000. The default 0 is what the refusal test expects to
        // remain.
        assertEquals(1000, PreferencesHelper.getPreferences(app).getInt("protocol_ver", 0));
        // Waits up to 10 seconds for the logo screen to start its next activity.
        waitUntil("main screen", 10, () -> shadowOf(logo).peekNextStartedActivity() != null);
        long offset = DataManager.getInstance().getStatusInfo().getLocalMissServerTime();
        // The stub server has no skew here, so the measured offset stays within 2 seconds.
        assertTrue(Math.abs(offset) <= 2);
        assertTrue(AuthServer.get().received().contains("<CMD><ID>500</ID></CMD>"));
        Auth_Portal_FragmentActivity portal = follow(logo, Auth_Portal_FragmentActivity.class);
        // With nothing bound, the portal opens on tab 1, whose content offers binding a token.
        assertEquals(1, tabs(portal).getCurrentTab());
        assertTrue(textOf(portal.findViewById(R.id.send_message_bg)).contains("绑定令牌"));

        // the next start does not ask again
        Dialog before = dialog();
        launch();
        // Getting the same dialog object back shows launch put up no new consent dialog.
        assertTrue(dialog() == before);
    }

    @Test
    public void consentLinksOpenThePolicyAndRefusingEndsTheApp() {
        Auth_Logo logo = launch();
        TextView content = windowOf(dialog()).findViewById(R.id.public_dialog_tv_content);
        android.text.Spanned text = (android.text.Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two clickable spans; the second opens the privacy policy page.
        assertEquals(2, links.length);
        links[1].onClick(content);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("com.drarozo.authenticator.project.LiaoRedirect_HTMLPage", page.getComponent().getClassName());
        assertEquals("《隐私权政策》", page.getStringExtra("title"));
        assertTrue(page.getStringExtra("url").endsWith("/priprotocol.htm"));
        // Building the page from the captured intent checks that it starts with those extras.
        Robolectric.buildActivity(com.drarozo.authenticator.project.LiaoRedirect_HTMLPage.class, page).setup();

        try {
            // Refusing must end the app with ExitException, so reaching the next line is a
            // failure.
            click(windowOf(dialog()), "不同意");
            throw new AssertionError("the app did not end");
        } catch (ExitException expected) {
            assertTrue(logo.isFinishing());
        }
        // Refusal leaves protocol_ver unset, so consent is asked again at the next start.
        assertEquals(0, PreferencesHelper.getPreferences(app).getInt("protocol_ver", 0));
    }

    @Test
    public void backTwiceSavesStateAndExits() {
        Auth_Portal_FragmentActivity portal = mainScreen();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        int toasts = ShadowToast.shownToastCount();
        // A volume key is ignored: the toast count stays the same.
        portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The first back press is consumed and only warns with a toast.
        assertTrue(portal.dispatchKeyEvent(back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(portal.isFinishing());
        portal.dispatchKeyEvent(back);
        assertTrue(portal.isFinishing());
        // The second press saves isRead before finishing.
        assertTrue(PreferencesHelper.getPreferences(app).getBoolean("isRead", false));
        try {
            // The process ends only when the queued main looper work runs.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            throw new AssertionError("the app did not end");
        } catch (ExitException expected) {
            // Auth_Logo got "AuthExitApp" and ended the process
        }
    }

    @Test
    public void forcedUpdateDownloadsAndInstalls() throws Exception {
        byte[] apk = "PK-new-version".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below to build the download url.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/liaoauth.apk", exchange -> {
            // Sends status 200 with Content-Length set to the apk's exact length.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/liaoauth.apk";
            // Offers version 2.0 with size 3072, which the dialog shows as 3.00MB, matching 3072 /
            // 1024 = 3.00.
            AuthServer.get().setVersionRecord("2", "2.0", "2026-12-10", url, "3072", "新增校时", "1", "");
            // Registers free blocks for the root directory's StatFs, so the download sees free
            // space there.
            ShadowStatFs.registerStats(StoragePaths.rootDir, 100000, 50000, 50000);
            Auth_Logo logo = agreeAndConfig();
            waitUntil("update dialog", 10, () -> textOf(windowOf(dialog())).contains("发现新版本"));
            String shown = textOf(windowOf(dialog()));
            assertTrue(shown, shown.contains("软件版本: 2.0") && shown.contains("更新日期: 2026-12-10")
                    && shown.contains("文件大小: 3.00MB") && shown.contains("更新日志: 新增校时"));
            click(windowOf(dialog()), "立即下载");
            UpdateVersion4auth update = follow(logo, UpdateVersion4auth.class);
            // The update screen finishes after writing the file and starting the install.
            waitUntil("download", 10, update::isFinishing);
            File file = new File(StoragePaths.rootDir, "liaoauth.apk");
            assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));
            Intent install = shadowOf(update).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install points at the app's FileProvider content uri, not a file path.
            assertEquals("content://com.drarozo.authenticator.fileprovider/files/liaoauth.apk", install.getData().toString());
        } finally {
            // Stops the server with no delay even when an assertion above fails.
            http.stop(0);
        }
    }

    @Test
    public void cancellingTheUpdateGoesOnToTheMainScreen() {
        AuthServer.get().setVersionRecord("5", "5.0", "2026-12-10", "http://127.0.0.1/a.apk", "1024", "x", "1", "");
        Auth_Logo logo = agreeAndConfig();
        waitUntil("update dialog", 10, () -> textOf(windowOf(dialog())).contains("发现新版本"));
        // Cancelling skips the download and lets the logo screen go on.
        click(windowOf(dialog()), "取消");
        waitUntil("main screen", 10, () -> shadowOf(logo).peekNextStartedActivity() != null);
        follow(logo, Auth_Portal_FragmentActivity.class);
    }

    @Test
    public void configErrors() throws Exception {
        // A null record yields a config error whose code 404 appears in the dialog, and no next
        // screen starts.
        AuthServer.get().setVersionRecord((String[]) null);
        Auth_Logo logo = agreeAndConfig();
        waitUntil("error dialog", 10, () -> textOf(windowOf(dialog())).contains("获取非法配置信息:404"));
        assertNull(shadowOf(logo).peekNextStartedActivity());

        // a config that holds no version fields asks for no update
        restartApp();
        AuthServer.get().setVersionRecord();
        // Consent was given before the restart, so launch needs no agree step here.
        Auth_Logo next = launch();
        waitUntil("main screen", 10, () -> shadowOf(next).peekNextStartedActivity() != null);
        follow(next, Auth_Portal_FragmentActivity.class);
    }

    @Test
    public void silentServerIsAskedThreeTimesThenMainScreen() {
        AuthServer.get().setSilent(true);
        Auth_Logo logo = agreeAndConfig();
        waitUntil("main screen", 15, () -> shadowOf(logo).peekNextStartedActivity() != null);
        // Counts requests starting with command 600 ITEM 0. A silent server gets exactly three
        // before the logo moves on to the portal.
        long configs = AuthServer.get().received().stream().filter(c -> c.startsWith("<CMD><ID>600</ID><ITEM>0<")).count();
        assertEquals(3, configs);
    }

    /** The first tab a newly started main screen shows; the screen is closed again. */
    private static int firstTab() {
        // setup runs the portal to resumed. It is torn down afterwards so each call measures a
        // fresh portal.
        org.robolectric.android.controller.ActivityController<Auth_Portal_FragmentActivity> portal =
                Robolectric.buildActivity(Auth_Portal_FragmentActivity.class).setup();
        int tab = tabs(portal.get()).getCurrentTab();
        portal.pause().stop().destroy();
        return tab;
    }

    @Test
    public void firstTabFollowsTheBindTable() {
        // An empty bind table opens on tab 1.
        assertEquals(1, firstTab());
        ContentValues row = new ContentValues();
        row.put("fdliaoid", "a*****6");
        row.put("fdkey", "0123456789");
        row.put("fdliaoname", "爱丽丝");
        row.put("fdstate", 1);
        row.put("fdcurrent", 0);
        // One bound row with fdcurrent 0 makes the first tab 2.
        new DatabaseHelper(app).getWritableDatabase().insert("bind_table", null, row);
        assertEquals(2, firstTab());
        row.put("fdcurrent", 1);
        // With no where clause this updates every row, here the single one, so fdcurrent becomes 1
        // and the first tab 0.
        new DatabaseHelper(app).getWritableDatabase().update("bind_table", row, null, null);
        assertEquals(0, firstTab());
        // A current row also loads a non-empty token into the status info.
        assertFalse(DataManager.getInstance().getStatusInfo().getToken().isEmpty());
    }
}
