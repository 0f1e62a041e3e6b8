package com.drarozo.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import com.drarozo.authenticator.project.Auth_Logo;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a user does under Robolectric (the host) with the stand-ins in stubs/:
 * the launcher intent, permissions granted, consent agreed, the config and time answers, the main
 * screen and its tabs. Each screen's visible text is printed and a PNG of it saved under
 * target/screens/. Run it with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {
    /**
     * Counts the screenshots taken so far; it becomes the file name's prefix, so the PNGs sort in
     * the order they were taken.
     */
    private int shot;

    @Test
    public void start() throws IOException {
        Auth_Logo logo = launch();
        show("启动页", logo.getWindow().getDecorView());
        show("用户协议和隐私政策", windowOf(dialog()));
        click(windowOf(dialog()), "同意");
        // Agreeing starts the next screen asynchronously, so this polls until the logo screen has
        // a started intent to follow.
        waitUntil("main screen", 10, () -> shadowOf(logo).peekNextStartedActivity() != null);
        Auth_Portal_FragmentActivity portal = follow(logo, Auth_Portal_FragmentActivity.class);
        show("主界面 账号安全", portal.getWindow().getDecorView());
        TabHost tabs = portal.findViewById(android.R.id.tabhost);
        // Index 2 is the tab saved below as "主界面 更多".
        tabs.setCurrentTab(2);
        runFor(0.5);
        show("主界面 更多", portal.getWindow().getDecorView());
    }

    private void show(String name, View root) throws IOException {
        // Lets pending work run first, so the printed text and the picture show the settled
        // screen.
        runFor(0.3);
        System.out.println("===== " + name + " =====");
        System.out.print(textOf(root));
        // A window that was never laid out has width 0, and Bitmap.createBitmap refuses a zero
        // size. Such a window is measured within 1080×1920 and laid out at its measured size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the fourth call with "主界面 更多" writes 04-主界面-更多.png. The two digits keep the
        // files in order up to 99.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name.replace(' ', '-')));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }
}
