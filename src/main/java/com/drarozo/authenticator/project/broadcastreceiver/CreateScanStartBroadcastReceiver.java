/*
 * Receives a broadcast and posts a Runnable through a Handler tied to the main Looper, so the
 * queued work runs on the UI thread rather than inside onReceive's own call.
 */
package com.drarozo.authenticator.project.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * 广播接收者，接收开始扫描指令
 */
public class CreateScanStartBroadcastReceiver extends BroadcastReceiver {
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        this.handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }
}
