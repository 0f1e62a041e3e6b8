package com.drarozo.authenticator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drarozo.authenticator.fragment.RegistPsdFragment;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Logo;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.stubs.AuthServer;
import com.drarozo.authenticator.utils.PreferencesHelper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: every test starts as a fresh app process (the app's singletons reset, a restarted
 * auth-server stand-in, the permissions a user grants), walks screens the way the system would start
 * them, and turns System.exit into an ExitException the test can see.
 */
public abstract class AppHarness {

    /**
     * Extends SecurityException because checkExit can only throw that type.
     */
    public static final class ExitException extends SecurityException {
        ExitException() {
            super("System.exit");
        }
    }

    /**
     * volatile, because System.exit may be called from the app's background threads.
     */
    private static volatile boolean inTest;

    static {
        // Installed once per JVM. On Java 18 and later this needs -Djava.security.manager=allow.
        // An exit with inTest false passes through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                if (inTest) {
                    throw new ExitException();
                }
            }

            // Every other check is allowed, so only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
    }

    protected Application app;

    @Before
    public void startProcess() {
        inTest = true;
        AuthServer.restart();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Ends the process: the next test's application starts with the app's singletons unset. */
    @After
    public void endProcess() throws Exception {
        // Every static singleton of the app must be cleared here, or its state leaks into the next
        // test.
        inTest = false;
        setStatic("com.drarozo.authenticator.account.DataManager", "statusInfo", null);
        setStatic("com.drarozo.authenticator.account.DataManager", "sessionInfo", null);
        setStatic("com.drarozo.authenticator.account.ConfigManager", "settings", null);
        setStatic("com.drarozo.authenticator.account.SessionManager", "deviceInfo", null);
        setStatic("com.drarozo.authenticator.account.SessionManager", "commandSender", null);
        // 1 is the online state that a new process starts with.
        com.drarozo.authenticator.account.SessionManager.getInstance().setState(1);
        com.drarozo.authenticator.account.SessionManager.loggingEnabled = false;
        Object pages = getStatic("com.drarozo.authenticator.fragment.PageManager$InstanceHolder", "INSTANCE");
        set(pages, "pages", new HashMap<>());
        set(pages, "pendingState", 0);
        // The scheduler is stopped so that its thread does not keep ticking into the next test.
        Object display = getStatic("com.drarozo.authenticator.token.TokenDisplay", "instance");
        if (display != null) {
            ((java.util.concurrent.ExecutorService) get(display, "scheduler")).shutdownNow();
        }
        setStatic("com.drarozo.authenticator.token.TokenDisplay", "instance", null);
        // token becomes "", not null, as a fresh start would leave it.
        setStatic("com.drarozo.authenticator.token.TokenDisplay", "token", "");
        setStatic("com.drarozo.authenticator.GenerateToken", "logBuffer", null);
        // init creates an instance only while this is null. The FileProvider cache cleared after
        // it keeps per-authority path setups from the previous process.
        setStatic("com.drarozo.authenticator.qrcode.camera.CameraManager", "cameraManager", null);
        ((java.util.Map<?, ?>) getStatic("androidx.core.content.FileProvider", "sCache")).clear();
    }

    private static Object getStatic(String cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, never on its
        // superclasses.
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Uses the runtime class, so the field must be declared there and not on a parent.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Runs the main looper in 100 ms steps of its clock, 25 ms of real time apart (the app's timers
     * and the stand-ins' threads run in real time), until the condition holds; at most the given
     * real seconds.
     */
    protected static void waitUntil(String what, double seconds, BooleanSupplier condition) {
        // The deadline is real time. For example, 10 seconds allows at most 400 steps, or about 40
        // s of looper clock.
        long deadline = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            // The condition is checked before each step, so a condition already true costs no
            // step.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            step();
        }
        // A final idle runs whatever the last step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run for the given time of its clock (and real background threads too). */
    protected static void runFor(double seconds) {
        // For example, 1.5 gives 15 steps: 1.5 s of looper clock and about 0.375 s of real sleep.
        for (int i = 0; i < seconds * 10; i++) {
            step();
        }
    }

    /** The launcher intent of the manifest, as the home screen starts the app. */
    protected Auth_Logo launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Auth_Logo.class, intent).setup().get();
    }

    /** The app's process ends and starts again (its data and the server stay). */
    protected void restartApp() throws Exception {
        endProcess();
        // endProcess cleared inTest, so it is set again before the app starts.
        inTest = true;
        // onCreate runs again on the same Application object, with preferences and files kept.
        app.onCreate();
    }

    /** Launch, consent and config: the main screen as a user first sees it. */
    protected Auth_Portal_FragmentActivity mainScreen() {
        Auth_Logo logo = launch();
        // The consent dialog appears only while protocol_ver is still unset.
        if (PreferencesHelper.getPreferences(app).getInt("protocol_ver", 0) == 0) {
            click(windowOf(dialog()), "同意");
        }
        waitUntil("main screen", 10, () -> shadowOf(logo).peekNextStartedActivity() != null);
        return follow(logo, Auth_Portal_FragmentActivity.class);
    }

    /** The page of the main screen that is an instance of the given class. */
    protected static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Binds a bind code as the register page does with a scanned code (result 101 of the scanner),
     * then answers the page's auth-state request that follows.
     */
    protected static void bind(Auth_Portal_FragmentActivity portal, String code) {
        page(portal, RegistPsdFragment.class).onActivityResult(portal.getTaskId(), 101, new Intent().putExtra("code", code));
        Auth_Loading loading = follow(portal, Auth_Loading.class);
        waitUntil("binding", 10, loading::isFinishing);
        returnResult(portal, loading);
        Auth_Loading state = follow(portal, Auth_Loading.class);
        // Binding must be followed by an auth-state request, not another screen.
        assertTrue("request4authstate".equals(state.getIntent().getAction()));
        waitUntil("auth state", 10, state::isFinishing);
        returnResult(portal, state);
    }

    /** Starts the activity the given one asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Peeks to read the intent, then takes it, so the next follow sees the next start.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent.getComponent() + ", not " + expected.getSimpleName(),
                expected.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        return controller.setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    protected static void returnResult(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished + " has not finished", finished.isFinishing());
        // The result is matched to the request by the finished activity's intent.
        shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog dialog() {
        // This is the latest dialog from any activity, not just the one under test.
        return ShadowDialog.getLatestDialog();
    }

    protected static View windowOf(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** All visible text under a view, one piece per line. */
    protected static String textOf(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and each text ends in a newline, e.g. "爱丽丝\na*****6\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Taps the visible text under root: the tap goes to the text or the first clickable view around it. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no \"" + text + "\" in:\n" + textOf(root), view != null);
        // Climbs to the nearest clickable ancestor. If none is found, the topmost view gets the
        // tap.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // An invisible view hides its whole subtree, and the search is depth-first with the first
        // match winning.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match counts, not a substring.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
