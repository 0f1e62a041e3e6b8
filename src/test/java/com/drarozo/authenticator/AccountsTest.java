package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.stubs.AuthServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: account management (更多 → 账号管理): switch and unbind bound accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppHarness {

    /** Alice then Bob bound (Bob current), and 账号管理 open. */
    static ListView twoAccounts(Auth_Portal_FragmentActivity portal) {
        // Alice is bound first and Bob second. The later bind becomes current.
        bind(portal, "BIND-7Q2M9X");
        bind(portal, "BIND-3K8P1Z");
        // Tab 2 holds the 账号管理 entry.
        portal.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "账号管理");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return portal.findViewById(R.id.has_registpsd);
    }

    static View row(ListView list, int position) {
        // Builds a fresh row from the adapter, so it reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static boolean marked(View row) {
        // A row counts as current when its marker uses the selector drawable.
        return shadowOf(row.findViewById(R.id.useridselector_binded).getBackground()).getCreatedFromResId()
                == R.drawable.selector;
    }

    @Test
    public void switchToAnotherAccount() {
        Auth_Portal_FragmentActivity portal = mainScreen();
        ListView list = twoAccounts(portal);
        // Drops a line of ten lowercase hex digits and the 解绑 label, leaving the name and masked
        // ID.
        assertEquals("爱丽丝\na*****6\n", textOf(row(list, 0)).replaceAll("\n[0-9a-f]{10}\n", "\n").replace("解绑\n", ""));
        assertFalse(marked(row(list, 0)));
        assertTrue(marked(row(list, 1)));

        row(list, 0).performClick();
        Auth_Loading loading = follow(portal, Auth_Loading.class);
        assertEquals("changeAcc", loading.getIntent().getAction());
        waitUntil("switch", 10, loading::isFinishing);
        // 601 is the result code the portal expects after a switch.
        assertEquals(601, shadowOf(loading).getResultCode());
        returnResult(portal, loading);
        // A stored row holds its columns joined by "|". After the switch, exactly one row is
        // current.
        assertEquals("a*****6|" + GenerateToken.crypto("alice2046", 10) + "|爱丽丝|true|true|1|1",
                BindTest.rows("fdcurrent = 1")[0]);
        assertEquals(1, BindTest.rows("fdcurrent = 1").length);
        assertTrue(marked(row(list, 0)));

        // Tab 0 shows the dynamic password of the current account.
        portal.<TabHost>findViewById(android.R.id.tabhost).setCurrentTab(0);
        long offset = DataManager.getInstance().getStatusInfo().getLocalMissServerTime();
        waitUntil("alice's digits", 5, () -> DynamicPasswordTest.shown(portal).equals(DynamicPasswordTest.expected(offset)));
        assertEquals("爱丽丝(a*****6)", portal.<TextView>findViewById(R.id.userid_dynamic).getText().toString());
    }

    private static void unbind(Auth_Portal_FragmentActivity portal, ListView list, int position, String masked) {
        row(list, position).findViewById(R.id.unbind_btn).performClick();
        String question = textOf(windowOf(dialog()));
        assertTrue(question, question.contains("您确定要对聊号[" + masked + "]进行手机令牌解绑?"));
        click(windowOf(dialog()), "确定");
    }

    @Test
    public void unbindMovesCurrentAndLastLeavesNoToken() {
        Auth_Portal_FragmentActivity portal = mainScreen();
        ListView list = twoAccounts(portal);
        // Unbinding Bob, the current account, moves current to Alice, as the "|1|1" suffix shows.
        unbind(portal, list, 1, "b*****9");
        Auth_Loading loading = follow(portal, Auth_Loading.class);
        assertEquals("unbundling", loading.getIntent().getAction());
        waitUntil("unbind", 10, () -> dialog().isShowing() && textOf(windowOf(dialog())).contains("解绑成功"));
        click(windowOf(dialog()), "确定");
        returnResult(portal, loading);
        assertFalse(AuthServer.get().isBound("bob1999"));
        String[] rows = BindTest.rows(null);
        assertEquals(1, rows.length);
        assertTrue(rows[0], rows[0].startsWith("a*****6|") && rows[0].endsWith("|1|1"));
        // After an unbind, an auth-state request follows and must be answered before the next
        // step.
        Auth_Loading asking = follow(portal, Auth_Loading.class);
        assertEquals("cmd_request4authstate", asking.getIntent().getAction());
        waitUntil("auth state", 10, asking::isFinishing);
        returnResult(portal, asking);

        unbind(portal, list, 0, "a*****6");
        Auth_Loading last = follow(portal, Auth_Loading.class);
        // Waits on the server, since the last unbind returns no dialog here.
        waitUntil("unbind", 10, () -> !AuthServer.get().isBound("alice2046"));
        assertEquals(0, BindTest.rows(null).length);
        assertEquals("", DataManager.getInstance().getStatusInfo().getToken());
        TabHost tabs = portal.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        // With no token left, tab 0 refuses with a dialog and tab 1 stays selected.
        assertTrue(textOf(windowOf(dialog())).contains("请先申请手机令牌"));
        assertEquals(1, tabs.getCurrentTab());
        // This screen is finished by hand because its answer is never collected.
        last.finish();
    }
}
