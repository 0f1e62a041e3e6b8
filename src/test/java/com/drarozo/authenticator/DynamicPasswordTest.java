/*
 * Checks the current account's six-digit password against GenerateToken, computed from the stored
 * secret, seed and server offset, then checks the wave animation, copying to the clipboard and the
 * redraw at a new 30-second step. expected and shown are static and also used by BindTest and
 * KeptScreensTest; shown turns each digit image back into a digit by finding its drawable's
 * resource id in DigitImages.IDS. After binding and restarting, the portal first asks for the auth
 * state through Auth_Loading, and the digits are checked only once that result is handed back.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.data.DigitImages;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.fragment.PageManager;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.MicWaveView;
import com.drarozo.authenticator.token.TokenDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the dynamic password of the current account. */
@RunWith(RobolectricTestRunner.class)
public class DynamicPasswordTest extends AppHarness {

    /**
     * Server time is local seconds plus the offset; with an offset of -5 at local second 1000, the
     * password for second 995 is computed.
     */
    static String expected(long offset) {
        ResultInfo info = DataManager.getInstance().getStatusInfo();
        return GenerateToken.calc(info.getSecret(), info.getSeed(), (int) (System.currentTimeMillis() / 1000 + offset));
    }

    /** The six digits the digit images show, or "" while one has none. */
    static String shown(android.app.Activity portal) {
        int[] views = {R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6};
        StringBuilder digits = new StringBuilder();
        for (int view : views) {
            ImageView digit = portal.findViewById(view);
            // One blank image makes the whole answer empty, so callers can wait for a length of 6.
            if (digit.getDrawable() == null) {
                return "";
            }
            int id = shadowOf(digit.getDrawable()).getCreatedFromResId();
            // An id missing from DigitImages.IDS adds no digit, which also leaves the result
            // shorter than six.
            for (int d = 0; d < 10; d++) {
                if (DigitImages.IDS[d] == id) {
                    digits.append(d);
                }
            }
        }
        return digits.toString();
    }

    /** A started app whose current account was bound before. */
    Auth_Portal_FragmentActivity boundAndRestarted() throws Exception {
        bind(mainScreen(), "BIND-7Q2M9X");
        restartApp();
        return mainScreen();
    }

    @Test
    public void showsAndCopiesTheCurrentPassword() throws Exception {
        Auth_Portal_FragmentActivity portal = boundAndRestarted();
        Auth_Loading asking = follow(portal, Auth_Loading.class);
        // After a restart with a bound account, the portal first asks for the auth state with this
        // action.
        assertEquals("cmd_request4authstate", asking.getIntent().getAction());
        waitUntil("auth state", 10, asking::isFinishing);
        returnResult(portal, asking);
        waitUntil("digits", 5, () -> shown(portal).length() == 6);
        assertEquals("爱丽丝(a*****6)", portal.<TextView>findViewById(R.id.userid_dynamic).getText().toString());
        long offset = DataManager.getInstance().getStatusInfo().getLocalMissServerTime();
        assertEquals(expected(offset), shown(portal));

        MicWaveView wave = portal.findViewById(R.id.wave_dynamic);
        // The wave's private "offset" field changing over time shows its animation is running.
        Object level = get(wave, "offset");
        waitUntil("wave", 3, () -> {
            try {
                return !get(wave, "offset").equals(level);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        Button copy = portal.findViewById(R.id.dynamic_clipboard);
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the same token the display holds.
        assertEquals(TokenDisplay.getToken(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制口令", copy.getText().toString());
        assertFalse(copy.isEnabled());
        // The copied label and disabled state last about 3 s before the button resets.
        runFor(3.1);
        assertEquals("复制令牌", copy.getText().toString());

        // a new 30-s step redraws the digits: put the server clock 2 s before a step's end
        long now = System.currentTimeMillis() / 1000;
        // This puts server time 2 s before a step's end: with now + offset = 1000, 1000 % 30 = 10,
        // the new offset adds 18, giving 1018, two seconds before the step ending at 1020.
        long nearEnd = offset + 28 - (now + offset) % 30;
        ResultInfo info = DataManager.getInstance().getStatusInfo();
        info.setLocalMissServerTime(nearEnd);
        // Marking the info changed and raising the auth event makes the page read the new offset.
        info.setChanged(1);
        PageManager.getInstance(portal).onAuthEvent(null);
        waitUntil("digits", 3, () -> shown(portal).equals(expected(nearEnd)));
        String before = shown(portal);
        // Within 5 s the step ends, so the digits must change and then match the password for the
        // new step.
        waitUntil("next step", 5, () -> !shown(portal).equals(before));
        assertEquals(expected(nearEnd), shown(portal));
    }
}
