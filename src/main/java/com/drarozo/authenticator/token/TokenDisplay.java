/*
 * Drives a six-digit security-code display. A daemon single-thread scheduler ticks every 200 ms
 * and derives the second within a 30-second window from the local clock plus the server offset. It
 * regenerates the code through GenerateToken.calc at the start of each window or when a forced
 * refresh is pending. A main-looper Handler then swaps the digit drawables and updates the wave
 * view. Views, context and token are static, so getInstance must bind the views before start or
 * reset, and start loads keys and offset before it schedules ticks.
 */
package com.drarozo.authenticator.token;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.drarozo.authenticator.GenerateToken;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.data.DigitImages;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.project.MicWaveView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 显示六位数的Token
 *
 * 六个位置的数字显示通过ImageView <br>
 */
public class TokenDisplay {
    /* 初始值为200；刷新时间间隔200毫秒 */
    private static int initialDelay = 200;
    private static int period = 200;
    /* token显示的每一位 */
    private static ImageView digitView1;
    private static ImageView digitView2;
    private static ImageView digitView3;
    private static ImageView digitView4;
    private static ImageView digitView5;
    private static ImageView digitView6;
    private static Context context;
    /**
     * Written on the scheduler thread and read by the main-thread handler and by getToken;
     * volatile so readers see the latest padded value.
     */
    private static volatile String token = "";
    /* 声波图 */
    private static MicWaveView waveView;
    private static TokenDisplay instance;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    private ScheduledFuture<?> future = null;
    private ResultInfo info;
    /**
     * The last second-in-window seen. It starts at 0, so a first tick at second 0 counts as no
     * change. After start, no code is produced until the next window begins unless forceRefresh is
     * 1.
     */
    private long lastStep = 0;
    private long timeOffset = 0;
    private String publicKey;
    private String privateKey;
    private DataManager authManager = null;
    /**
     * Set from any thread through setForceRefresh, then read and cleared on the scheduler thread.
     */
    private volatile int forceRefresh;

    /*
     * 处理消息，更新UI的handler
     */
    final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Reads the token field when the message is handled, not when it was sent, so it
                // always shows the latest code. "042913" selects IDS[0], IDS[4], IDS[2], IDS[9],
                // IDS[1], IDS[3].
                case 100: // token更新了
                    /* 安全码六位数字,根据每个数字显示对应的图片 */
                    digitView1.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[Integer.valueOf(token.substring(0, 1))]));
                    digitView2.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[Integer.valueOf(token.substring(1, 2))]));
                    digitView3.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[Integer.valueOf(token.substring(2, 3))]));
                    digitView4.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[Integer.valueOf(token.substring(3, 4))]));
                    digitView5.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[Integer.valueOf(token.substring(4, 5))]));
                    digitView6.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[Integer.valueOf(token.substring(5, 6))]));
                    break;
                // arg1 carries the second within the current window.
                case 200:
                    waveView.setDraw(msg.arg1);
                    break;
            }
            return true;
        }

    });

    private TokenDisplay() {
        authManager = DataManager.getInstance();
    }

    /**
     * 取消token定时刷新
     */

    private void cancelRefresh() {
        // cancel(true) also interrupts a tick that is running at that moment.
        if (future != null) {
            future.cancel(true);
            future = null;
        }
    }

    /**
     * 生成TokenDisplay的实例
     */
    public final static TokenDisplay getInstance(Context context, ImageView view1, ImageView view2,
                                                 ImageView view3, ImageView view4,
                                                 ImageView view5, ImageView view6,
                                                 MicWaveView view, String imei) {
        // 每次调用都更新视图
        TokenDisplay.context = context;
        TokenDisplay.digitView1 = view1;
        TokenDisplay.digitView2 = view2;
        TokenDisplay.digitView3 = view3;
        TokenDisplay.digitView4 = view4;
        TokenDisplay.digitView5 = view5;
        TokenDisplay.digitView6 = view6;
        TokenDisplay.waveView = view;
        // Context and views are replaced on every call, even when the instance already exists, so
        // calling again after the views are recreated redirects later updates to the new views.
        if (instance == null) {
            instance = new TokenDisplay();
        }
        return instance;
    }

    /**
     * 获得生成的Token
     *
     * @return 返回token
     */
    public final static String getToken() {
        return TokenDisplay.token;
    }

    /**
     * Cancels any earlier schedule first, so repeated start calls leave only one periodic task.
     * All ticks run on one daemon thread and never overlap.
     */
    private void scheduleRefresh() {
        // stop previous task
        cancelRefresh();

        // schedule next periodic task
        try {
            future = scheduler.scheduleAtFixedRate(new TokenRefreshTask(), initialDelay, period, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * start calls this before scheduling, so every tick uses the offset and keys captured at that
     * moment; picking up changed values takes another start.
     */
    private void loadInfo() {
        info = authManager.getStatusInfo();
        info.getToken();
        timeOffset = info.getLocalMissServerTime();
        // The status info keeps the public key as its secret and the private key as its seed.
        publicKey = info.getSecret();
        privateKey = info.getSeed();
    }

    /**
     * Stops ticking, then clears the wave and shows 0 in every digit, calling the views directly
     * rather than through the handler. The token field keeps the last code, so getToken still
     * returns it.
     */
    public void reset() {
        cancelRefresh();
        waveView.setDraw(0);
        digitView1.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[0]));
        digitView2.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[0]));
        digitView3.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[0]));
        digitView4.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[0]));
        digitView5.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[0]));
        digitView6.setImageDrawable(context.getResources().getDrawable(DigitImages.IDS[0]));
    }

    /**
     * 安全码重新生成
     */
    public final void setForceRefresh(int forceRefresh) {
        // A value of 1 requests a new code at the next tick where the second changes. The task
        // resets it to 0 when it generates, and other values have no effect.
        this.forceRefresh = forceRefresh;
    }

    /**
     * 启动计算服务
     */
    public void start() {
        loadInfo();
        scheduleRefresh();
    }

    class TokenRefreshTask implements Runnable {
        @Override
        public void run() {
            // 服务器时间， 不受本地时间影响
            int now = (int) (System.currentTimeMillis() / 1000 + timeOffset);
            // 30s时间间隔
            long step = now % 30;

            // With five ticks per second, work happens only when the second changes, and each
            // change sends that second to the wave view.
            if (lastStep != step) {
                lastStep = step;
                handler.sendMessage(handler.obtainMessage(200, (int) lastStep, 0));
                // update at the beginning of period
                if (0 == lastStep || 30 == lastStep || 1 == forceRefresh) {
                    // reset previous force state; a request made after the check above stays
                    forceRefresh = 0;
                    // A null result from calc leaves the previous token and the digits unchanged.
                    String newToken = GenerateToken.calc(publicKey, privateKey, now);
                    if (newToken != null) {
                        // 返回六位数的数字，显示格式需处理前方补零
                        // The code pads to six digits, so 42 becomes "000042"; the handler
                        // relies on exactly six digit characters to index DigitImages.IDS.
                        // Only the padded value is ever stored in the shared (volatile) token.
                        token = String.format("%06d", Integer.valueOf(newToken));
                        handler.sendEmptyMessage(100); // token changed
                    }
                }
            }
        }
    }

    /**
     * Daemon threads, so the scheduler's worker does not keep the JVM from exiting.
     */
    private final static class DaemonThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);

            return t;
        }
    }
}
